package com.qualcomm.adrenobrowser.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class MenuViewImpl.
 * <p/>
 * In this implementation, this object is the View for the Menu.
 */
public class MenuViewImpl implements MenuView {

    /**
     * Logging.
     */
    private static final String TAG = MenuViewImpl.class.getSimpleName();

    /**
     * Android Context.
     */
    private Context context;

    /**
     * The registered {@link MenuItemListener}s.
     */
    private List<MenuItemListener> menuListeners = new ArrayList<MenuItemListener>();

    /**
     * The animator for the tabs.
     */
    private ViewAnimator menuTabAnimator;

    /**
     * Index in the {@link ViewAnimator} of the child view
     * containing the menu buttons.
     */
    private int openMenuIndexInAnimator;

    /**
     * The layout resource ID to be inflated into the tab
     * animator completing the menu view with the menu open.
     */
    private int openMenuLayoutId;

    /**
     * This is the ID of the plus menu button in the menu view.
     */
    private int plusImageViewId;

    /**
     * If this flag is set to true the menu is currently shown in the UI.
     */
    boolean menuShowing;

    /**
     * True if the menu is raised and false otherwise.
     */
    private boolean raised;

    /**
     * The id of the layout section whose children are the menu item buttons.
     */
    private int buttonLayoutSectionId;

    /**
     * Instantiates a new menu view impl.
     *
     * @param menuContext          the menu context
     * @param plusButtonId         the resource id of the plus button
     * @param plusLayoutId         the layout resource identifier
     * @param buttonLayoutSectionId the section in the layout to whose
     *                             buttons listeners are added automatically
     */
    public MenuViewImpl(final Context menuContext, final int plusButtonId, final int plusLayoutId,
                        final int buttonLayoutSectionId) {
        // The context must also be an Activity holding R.id.animator_menu, because buildMenu casts
        // it.
        if (menuContext == null) {
            throw new IllegalArgumentException("The activity parameter cannot be null.");
        }

        this.context = menuContext;
        this.plusImageViewId = plusButtonId;
        this.openMenuLayoutId = plusLayoutId;
        this.buttonLayoutSectionId = buttonLayoutSectionId;
        buildMenu();
    }

    /**
     * Inflates the open menu layout into the animator and wires up its listeners.
     */
    public void buildMenu() {
        menuTabAnimator = (ViewAnimator) ((Activity) this.context).findViewById(R.id.animator_menu);
        // Read before inflating, so it is the index the open layout is appended at. With one child
        // already in the animator, the open menu lands at index 1, and child 0 stays the closed
        // view.
        openMenuIndexInAnimator = menuTabAnimator.getChildCount();

        // Inflate the whole button layoutSection.
        View.inflate(context, openMenuLayoutId, menuTabAnimator);

        // Setup listeners and tags everywhere required.
        final ViewGroup plusButtonWithMenuView = (ViewGroup) menuTabAnimator.getChildAt(openMenuIndexInAnimator);
        // Only direct children of the button section get this object as click listener; nested
        // views do not.
        addMenuItemButtonListenersToAllMenuItems(plusButtonWithMenuView);

        //The plus button toggles the menu open and closed.
        final View.OnClickListener toggler = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleMenu();
            }
        };

        // The plus button must be inside the inflated layout, or this lookup is null.
        View plusImageView = plusButtonWithMenuView.findViewById(plusImageViewId);
        plusImageView.setOnClickListener(toggler);
    }

    /**
     * Resets the menu to its lowered state.
     * @param doAnim pass true to also switch the displayed child back to the
     * closed menu.
     */
    @Override
    public void resetMenu(boolean doAnim) {
        // With doAnim false only the flag is cleared, so the displayed child stays as it is.
        if(doAnim) {
            menuTabAnimator.setDisplayedChild(0);
        }
        raised = false;
    }

    /**
     * Add the button listener to each button of the section in the layoutSection.
     */
    void addMenuItemButtonListenersToAllMenuItems(final ViewGroup openMenuView) {
        final ViewGroup containingLayout = (ViewGroup) openMenuView.findViewById(buttonLayoutSectionId);
        for (int i = 0; i < containingLayout.getChildCount(); i++) {
            final View buttonLayout = containingLayout.getChildAt(i);
            buttonLayout.setOnClickListener(this);
        }
    }

    /**
     * @see MenuView#addMenuClickListener(MenuItemListener)
     */
    public void addMenuClickListener(final MenuItemListener menuListener) {
        // Duplicates are kept, so a listener added twice is called twice per click.
        this.menuListeners.add(menuListener);

    }

    /**
     * @see MenuView#showNext()
     */
    public void showNext() {
        throw new UnsupportedOperationException("Boo");
    }

    /**
     * @see MenuView#removeMenuListener(MenuItemListener)
     */
    public MenuItemListener removeMenuListener(final MenuItemListener menuListener) {
        // Removes only the first occurrence of a listener added more than once.
        if (this.menuListeners.remove(menuListener)) {
            return menuListener;
        }
        return null;
    }

    /**
     * @see MenuView#hideMenu()
     */
    public void hideMenu() {
        // INVISIBLE keeps the animator's space in the layout. The raised flag is untouched, so
        // showing again shows the same child.
        this.menuTabAnimator.setVisibility(View.INVISIBLE);
        this.menuShowing = false;
    }

    /**
     * @see MenuView#showMenu()
     */
    public void showMenu() {
        this.menuTabAnimator.setVisibility(View.VISIBLE);
        this.menuShowing = true;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(final View clickedView) {
        // Passes the id of the clicked direct child of the button section.
        for (final MenuItemListener menuListener : this.menuListeners) {
            menuListener.onMenuItemClicked(clickedView.getId());
        }
    }

    /**
     * @see MenuView#lowerMenu()
     */
    public void lowerMenu() {
        this.menuTabAnimator.setDisplayedChild(0);
        this.raised = false;
    }

    /**
     * @see MenuView#raiseMenu()
     */
    public void raiseMenu() {
        this.menuTabAnimator.setDisplayedChild(this.openMenuIndexInAnimator);
        this.raised = true;
    }

    /**
     * @see MenuView#toggleMenu()
     */
    public void toggleMenu() {
        // A hidden menu ignores plus clicks.
        if (this.menuShowing) {
            if (this.raised) {
                lowerMenu();
            } else {
                raiseMenu();
            }
            showMenu();
        }
    }

    /**
     * @see MenuView#lowerMenuIfRaised()
     */
    public boolean lowerMenuIfRaised() {
        boolean wasRaised;
        if (this.raised) {
            lowerMenu();
            wasRaised = true;
        } else {
            wasRaised = false;
        }
        return wasRaised;
    }

}
