/*
 * Callback through which the menu bar reports the view id of a newly selected icon.
 */
package com.qualcomm.adrenobrowser.ui.menu;

public interface IMenuBarListener {
    public void onMenuBarChanged(int menuBarIconViewId);
}
