package com.qualcomm.adrenobrowser.ui.menu;

import android.view.View;

/**
 * Defines the operations provided by the concrete menu views (e.g. MenuViewImpl).
 * 
 */
public interface MenuView extends View.OnClickListener {

    /**
     * Add a {@link MenuItemListener} to be notified of click events that occur
     * on the Menu items.
     * 
     * @param menuListener
     *            Listener implementation to get a callback for clicks to Menu
     *            items.
     */
    void addMenuClickListener(MenuItemListener menuListener);

    /**
     * Shows the next action on the menu.
     */
    void showNext();

    /**
     * Removes the menuListener from the active Listeners if it exists, if it is
     * not present then nothing will occur.
     * 
     * @param menuListener
     *            The {@link MenuItemListener} to be removed.
     * @return The {@link MenuItemListener} removed if the MenuItemListener was
     *         present in the MenuView, null otherwise.
     */
    MenuItemListener removeMenuListener(MenuItemListener menuListener);

    /**
     * Hides the menu.
     */
    void hideMenu();

    /**
     * Lowers the menu.
     */
    void lowerMenu();

    /**
     * Raises the menu.
     */
    void raiseMenu();

    /**
     * Toggles the menu between raised and lowered.
     */
    void toggleMenu();

    /**
     * Shows the menu.
     */
    void showMenu();

	/**
	 * Lowers the menu if is raised.
	 *
	 * @return true if the menu was raised and, otherwise, false.
	 */
	boolean lowerMenuIfRaised();
    /**
     * Resets the menu to its lowered state.
     *
     * @param doAnim pass true to also switch the displayed child back to the
     *               closed menu.
     */
    void resetMenu(boolean doAnim);
}
