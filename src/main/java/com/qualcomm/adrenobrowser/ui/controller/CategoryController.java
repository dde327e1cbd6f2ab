package com.qualcomm.adrenobrowser.ui.controller;

import android.os.Bundle;
import android.util.Log;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.ui.card.Card;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;
import com.qualcomm.adrenobrowser.ui.card.CardSlider;
import com.qualcomm.adrenobrowser.ui.card.FlipListener;
import com.qualcomm.adrenobrowser.ui.menu.MenuBar;
import com.qualcomm.adrenobrowser.ui.menu.MenuBarIconModel;
import com.qualcomm.adrenobrowser.ui.menu.MenuItemListener;
import com.qualcomm.adrenobrowser.ui.menu.MenuView;
import com.qualcomm.adrenobrowser.ui.template.ILifecycle;

import java.util.List;

/**
 *		A CategoryController is responsible for managing a collection of CardBuilders and a MenuView for
 *		cards and menus that are associated with a particular category.
 */
public abstract class CategoryController<T> implements ILifecycle, MenuItemListener, FlipListener {
	
	/**
	 * Logging tag for card builder shutdown failures and menu clicks.
	 */
	private static final String 			TAG 				= CategoryController.class.getSimpleName();
	protected final GameBrowserActivity 			activity;
	/**
	 * Built lazily by prepCardBuilders, and null again after shutdown or redefineCardBuilders.
	 */
	private List<CardBuilder<?>>			cardBuilders;
	protected MenuView 						menuView;
	/**
	 * Must stay within cardBuilders. It is reset to 0 whenever the list is redefined.
	 */
	private int 							currentCardIndex 			= 0; // index into cardBuilders
	
	private final CardSlider				cardSlider;

	
    private boolean mActive;
    /**
     * Set by onClaimFocus. A paused release leaves it true, so a later release still releases the
     * card.
     */
    private boolean mFocused;

	
	//============================================================================[PUBLIC API TO CONTROLLED BY THIS CATEGORY]==========================
	public CategoryController(final GameBrowserActivity activity, final CardSlider cardSlider) {
		this.activity = activity;
		this.cardSlider = cardSlider;
	}
	
	/**
	 * Must return a non-empty list, because index 0 is used as the starting card.
	 */
	protected abstract List<CardBuilder<?>>  defineCardBuilders();  // need to override and define our individual cardBuilders
	

	/* opens or closes the menu */
	public void toggleMenu() {
		// Requires registerWithMenuBar to have run, since that is where menuView is created.
		this.menuView.toggleMenu();
	}

	/**
	 * Method to shutdown the controller for a game category. This will iterate through all of the card builders
	 * and shut each of them down.
	 */
	public void shutdown() {
		if(this.cardBuilders != null) {
			for(CardBuilder<?> cb : this.cardBuilders) {
				try {
					// Each builder is shut down separately, so one failure does not skip the rest.
					cb.shutdown();
				} catch(Exception e) {
					Log.e(TAG, "CardBuilder/Card failed to shutdown cleanly", e);
				}
			}
			// Any later call that needs a card will run defineCardBuilders again.
			this.cardBuilders = null;
		}
	}
	
	public abstract void registerWithMenuBar(MenuBar menuBar);
	public abstract MenuBarIconModel getMenuBarIconModel();

	public List<CardBuilder<?>> getCardBuilders() {
		// May be null before the first card access or after shutdown.
		return cardBuilders;
	}

	public CardSlider getCardSlider() {
		return cardSlider;
	}

	/**
	 * Get the CardBuilder that is current.
	 */
	protected CardBuilder<?> getCurrentCardBuilder() {
		prepCardBuilders();
		// Builds the list on first use, so callers never see an unbuilt list here.
		return cardBuilders.get(this.currentCardIndex);
	}
	
	protected void prepCardBuilders() {
		if(this.cardBuilders == null) {
			this.cardBuilders = defineCardBuilders();
			for(CardBuilder<?> builder : this.cardBuilders) {
				builder.setCategoryController(this);
			}
		}
	}
	
	/**
	 * Allows a category to redefine the card builders, also handling the
	 * change of the current card if necessary.
	 */
	protected void redefineCardBuilders() {
		// turn off listeners and release current card
		boolean focused = this.mFocused;
		if (focused) {
			// The old card must be released while the old list still exists. After the list is
			// nulled, getCurrentCard would build a new one.
			releaseCurrentCard(false);
		}
		
		// cause prepCardBuilders to redefine the card builders
		this.cardBuilders = null;
		// The new list may be shorter, so the old index could fall outside it.
		this.currentCardIndex = 0; // force back to start
		
		// reset the listeners and add the new card
		if (focused) {
			this.cardSlider.fadeViewIn(getCurrentCard().getView());
			focusCurrentCard();
		}
	}
	
	protected Card<?> getCurrentCard() {
		return getCurrentCardBuilder().getCard();
	}

	// no-op, override as needed
	public void setTarget(T targetObject) {}
	
	/**
	 * Called to build for the specified target object
	 * 
	 * @param targetObject - what we are going to display, depends on the category implementation
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setTargetObject(final Object targetObject) {
		// Unchecked cast: a target of the wrong type surfaces only where the subclass uses it as
		// T.
		setTarget((T)targetObject);
	}

	/**
	 * Lifecycle callback for when the category gets focus.
	 */
	@Override
    public void onClaimFocus() {
    	// Adds the flip listener and sets the menu's show/hide state from the current builder
    	// before the menu is reset.
    	focusCurrentCard();
        this.menuView.resetMenu(true);
        mFocused = true;
        mActive = true;
    }

	@Override
    public void onReleaseFocus(boolean paused) {
        // Releasing without a prior claim does nothing, so listeners are never removed twice.
        if (mFocused) {
            releaseCurrentCard(paused);
            this.menuView.resetMenu(false);
            
            // when only pausing, stay focused
			mActive = false;
            if (!paused) {
                mFocused = false;
            }
        }
    }
	
	/**
	 * Delegate for flinging left.
	 */
	public void flingToLeft() {
	}

	/**
	 * Delegate for flinging right.
	 */
	public void flingToRight() {
	}


	/* make this category current. Add the current card to the Card slider        */
	public void makeCurrent() {
		this.cardSlider.fadeViewIn(getCurrentCard().getView());
	}

	//======================[SETTING CARDS]==========================================
	public void fadeCardIn(final CardBuilder<?> cardBuilder, final Object target) {
		// Null and the already-current builder are ignored. The builder must be one of this
		// category's own builders, or setCurrentCardBuilder throws after the old card has already
		// been released.
		if (cardBuilder != null && cardBuilder != getCurrentCardBuilder()) {
			releaseCurrentCard(false);
			// The target is handed over before the card is fetched, so the view shown is built for
			// it.
			cardBuilder.setTargetObject(target);
			setCurrentCardBuilder(cardBuilder);
			this.cardSlider.fadeViewIn(getCurrentCard().getView());
			focusCurrentCard();
		}
	}
	
	public void fadeCardIn(final CardBuilder<?> cardBuilder) {
		fadeCardIn(cardBuilder, null);
	}
	
	private void setCurrentCardBuilder(final CardBuilder<?> cardBuilder) {
		for(int i = 0 ; i < this.cardBuilders.size() ; i++) {
			// Matches by identity, not equals().
			if(this.cardBuilders.get(i) == cardBuilder) {
				currentCardIndex = i;
				return;
			}
		}
		throw new IllegalArgumentException(activity.getString(R.string.error_card_not_found));
	}
	
	public void removeCard() {
	}
	
	private void releaseCurrentCard(boolean pause) {
		// Mirrors focusCurrentCard. The flip listener must be removed before another card becomes
		// current.
		getCurrentCard().removeFlipListener(this);
		getCurrentCardBuilder().onReleaseFocus(pause);
	}
	
	private void focusCurrentCard() {
		getCurrentCard().addFlipListener(this);
		getCurrentCardBuilder().onClaimFocus();
		setMenuState();
	}
	
	//===========================================================================[MENU CONTROLS & DETAILS]===============================
	/**
	 * User clicked a menu item
	 * 
	 * @param itemResId - resource id for the menu item
	 */
	@Override
	public void onMenuItemClicked(final int itemResId) {
		Log.d(TAG, getCurrentCard() + "  " + itemResId);
		getCurrentCard().onMenuItemClicked(itemResId);
	}
	
	private void setMenuState() {
		// menuView is null until registerWithMenuBar, so the menu state is skipped before then.
		if(this.menuView != null) {
			if(getCurrentCardBuilder().hasMenu()) {
				this.menuView.showMenu();	
			} else {
				this.menuView.hideMenu();	
			}
		}
	}
	//============================================================================[CATEGORY CONTROLLER API DELEGATES]==========================
	@Override
	public void onCardFlipped() {
		// A flip can change whether the visible side has a menu.
		setMenuState();
	}
	
	// get the parent controller
		public CategoriesController getCategoriesController() {
			return activity.getCategoriesController();
		}
		
		//===========================================================================[SAVE STATE/RESTORE]===============================
	@Override
	public void onRestoreInstanceState(final Bundle inState) {
		// make sure we don't skip over building them initially
		prepCardBuilders();

		for(CardBuilder<?> cb : this.cardBuilders) {
			cb.onRestoreInstanceState(inState);
		}
	}
		
		
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// delegate to our CardBuilders; before they are built there is nothing to save
		if(this.cardBuilders != null) {
			for(CardBuilder<?> cb : this.cardBuilders) {
				cb.onSaveInstanceState(outState);
			}
		}
	}
}
