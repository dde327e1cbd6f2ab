/*
 * Keeps one menu view per nav-bar radio icon, both keyed by the icon's view id, and treats a
 * single pair as current: its icon is checked and its menu is shown. The first registered pair
 * becomes current. Later, an icon click or setCurrentMenuView swaps the current pair by unchecking
 * and hiding the old one, then checking and showing the new one. A click also disables the three
 * nav icons until categoryTransitionComplete re-enables them, and it reports the new id to the
 * listener. Touches and menu item clicks lower every raised menu.
 */
package com.qualcomm.adrenobrowser.ui.menu;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.ui.controller.ICategoryTransitionListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the MenuBar component.
 * The menu bar is the main navigation and consists of RadioButton icons
 * and the menu related to each menu bar icon.
 *
 */
public class MenuBar implements View.OnTouchListener, MenuItemListener, ICategoryTransitionListener {

    private static final String TAG = MenuBar.class.getSimpleName();
    /**
     * Both maps are keyed by the icon id, which MenuBarIconModel returns from getIconId and
     * getViewId alike, so a lookup by the clicked view's id finds the registered entry.
     */
    private final Map<Integer, MenuView> menuViews;
    private final Map<Integer, MenuBarIconModel> menuBarIconModels;
    private MenuBarIconModel currentMenuBarIconModel;
    private MenuView currentMenuView;
    private View navBarView;
    private IMenuBarListener iMenuBarListener;

    public MenuBar(final View navBarView) {
        this.menuViews = new HashMap<Integer, MenuView>();
        this.menuBarIconModels = new HashMap<Integer, MenuBarIconModel>();
        this.navBarView = navBarView;
    }

    public void setMenuBarListener(IMenuBarListener iMenuBarListener) {
        this.iMenuBarListener = iMenuBarListener;
    }

    public void addMenuConfiguration(MenuView menuView, MenuBarIconModel menuBarIconModel) {
        // Only the first registered pair becomes current; resetMenu(false) clears its raised flag
        // without switching the animator's displayed child.
        if (currentMenuBarIconModel == null) {
            currentMenuBarIconModel = menuBarIconModel;
            currentMenuView = menuView;
            currentMenuView.resetMenu(false);
            currentMenuView.showMenu();
            toggleCurrentMenuBarIcon(true);
        }

        menuBarIconModels.put(menuBarIconModel.getIconId(), menuBarIconModel);
        menuViews.put(menuBarIconModel.getIconId(), menuView);
        setupMenuModel(menuBarIconModel);
        menuView.addMenuClickListener(this);
    }

    private void setupMenuModel(MenuBarIconModel menuBarIconModel) {
        RadioButton iconView = menuBarIconModel.findMenusIconContainer(navBarView);
        iconView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clicking the icon that is already current does nothing, so the listener only
                // hears about real changes.
                if (currentMenuBarIconModel.getViewId() != v.getId()) {
                    //Menu item changed.
                    setRadioButtonsState(false);
                    changeToNewMenuBarIcon(v.getId());
                    notifyListener(v);
                }
            }

            private void notifyListener(View v) {
                if (iMenuBarListener != null) {
                    iMenuBarListener.onMenuBarChanged(v.getId());
                }
            }

        });
    }

    public void setCurrentMenuView(MenuBarIconModel updatedModel) {
        // Unlike an icon click, this path neither disables the icons nor notifies the listener.
        if (updatedModel != null && currentMenuBarIconModel.getViewId() != updatedModel.getViewId()) {
            //Menu item changed.
            changeToNewMenuBarIcon(updatedModel.getViewId());
        }
    }

    private void changeToNewMenuBarIcon(int updatedModelId) {
        // The old icon is unchecked and the old menu hidden before the current fields are
        // replaced, because the toggle helper and hideMenu act on whatever is current at the time.
        toggleCurrentMenuBarIcon(false);

        currentMenuBarIconModel = menuBarIconModels.get(updatedModelId);
        toggleCurrentMenuBarIcon(true);

        currentMenuView.hideMenu();
        currentMenuView = menuViews.get(currentMenuBarIconModel.getViewId());
        currentMenuView.resetMenu(false);
        currentMenuView.showMenu();
    }

    public boolean onTouch(final View v, final MotionEvent event) {
        // Returning true consumes the touch only when it lowered a raised menu; otherwise the
        // event passes on.
        return lowerAllMenus();
    }

    /**
     * Lowers all the menus.
     *
     * @return True if at least one of the menus was up, false otherwise.
     */
    public boolean lowerAllMenus() {
        boolean atLeastOneMenuWasUp = false;
        final Collection<MenuView> allMenus = this.menuViews.values();
        for (final MenuView menuView : allMenus) {
            // lowerMenuIfRaised sits before the ||, so it still runs on every menu after one has
            // been found raised, and the flag stays true once set. Example: raised, lowered,
            // lowered yields true.
            if (menuView.lowerMenuIfRaised() || atLeastOneMenuWasUp) {
                atLeastOneMenuWasUp = true;
            } else {
                atLeastOneMenuWasUp = false;
            }
        }
        return atLeastOneMenuWasUp;
    }

    private void toggleCurrentMenuBarIcon(boolean checked) {
        RadioButton iconView = currentMenuBarIconModel.findMenusIconContainer(navBarView);
        iconView.setChecked(checked);
    }

    public void onMenuItemClicked(final int menuId) {
        // Any item click closes all raised menus; the clicked menu id is not used here.
        lowerAllMenus();
    }

    public void onResume() {
        this.currentMenuView.showMenu();
    }

    public void show() {
        this.navBarView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        this.navBarView.setVisibility(View.GONE);
    }

    public void categoryTransitionComplete() {
        setRadioButtonsState(true);
    }

    private void setRadioButtonsState(boolean enabled) {
        // Exactly these three icon ids are toggled, whatever configurations were added.
        navBarView.findViewById(R.id.nav_icon_games).setEnabled(enabled);
        navBarView.findViewById(R.id.nav_icon_featured).setEnabled(enabled);
        navBarView.findViewById(R.id.nav_icon_news).setEnabled(enabled);
    }
}
