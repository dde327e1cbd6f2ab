package com.qualcomm.adrenobrowser.ui.menu;

/**
 * 
 * Defines a callback for menu element clicks.
 * 
 */
public interface MenuItemListener {

	/**
	 * Notifies the implementor that a menu item click occurred.
	 * 
	 * @param menuId
	 *            The view identifier for the menu item that was clicked.
	 */
	public void onMenuItemClicked(final int menuId);
}
