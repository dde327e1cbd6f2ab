package com.qualcomm.adrenobrowser.ui.menu;

import android.view.View;
import android.widget.RadioButton;

/**
 * Defines a primary menu icon container that can hide/show corresponding menus on menu bar.
 * 
 */
public class MenuBarIconModel {

    private int viewId;

    /**
     * Create a {@link MenuBarIconModel}
     * 
     * @param menuIconId
     *            The id of the icon view in the nav bar.
     */
    public MenuBarIconModel(final int menuIconId) {
        this.viewId = menuIconId;
    }

    /**
     * Returns the same value as getViewId; MenuBar uses it as its map key.
     */
    public int getIconId() {
        return this.viewId;
    }

    /**
     * Throws IllegalStateException rather than returning null when the id is absent. A view of
     * another type fails the cast instead.
     */
    public RadioButton findMenusIconContainer(final View navBarView)
    {
        RadioButton foundView = (RadioButton) navBarView.findViewById(this.viewId);
        if(foundView == null) {
            throw new IllegalStateException(String.format("Could not resolve icon view %s from navBar view.", viewId));
        }
        return foundView;
    }

    public int getViewId() {
        return viewId;
    }

    /**
     * Changing this after registration leaves MenuBar's maps under the old key.
     */
    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}
