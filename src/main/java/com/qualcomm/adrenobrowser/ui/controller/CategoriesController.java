package com.qualcomm.adrenobrowser.ui.controller;

import android.os.Bundle;
import android.util.Log;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.ui.card.CardSlider;
import com.qualcomm.adrenobrowser.ui.card.IAnimationCompleteListener;
import com.qualcomm.adrenobrowser.ui.menu.IMenuBarListener;
import com.qualcomm.adrenobrowser.ui.menu.MenuBar;
import com.qualcomm.adrenobrowser.ui.template.ILifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *		Controller class that manages the categories which are visible in the menu
 *		system. 
 *		When the user selects a menu item it is delegated to this class which then 
 *		looks up the actual category and delegates further.
 */
public class CategoriesController implements ILifecycle, IMenuBarListener, ICategoryTransitionManager, IAnimationCompleteListener {

	/**
	 * Logging tag; also the prefix of CATEGORY_TAG, the saved-state key.
	 */
	private static final String 	TAG 						= CategoriesController.class.getSimpleName();

	
	// events that this object can generate
	private final Set<ICategoryTransitionListener> categoryTransitionListeners;
	
	// index into the category controllers
	private static final int		MYGAMES_CARD				= 0;
    /**
     * These codes are the setTarget keys and the values stored in saved state. They are not
     * positions in the categories list, which is filled featured, mygames, news.
     */
    private static final int        NEWS_CARD					= 1;
    private static final int        FEATURED_CARD				= 2;
		     
	    
	// Card controllers
	private 		GamesController							mygamesController;  		// category for my games
    private         FeaturedController                  	featuredController;         // category for featured
    private 		NewsController							newsController;				// category for news
    
    // Controllers for the different categories
    private List<CategoryController<?>>  					categories;					// holds the category objects
	/**
	 * Null until the first setTarget or menu change. Once set, it can never be set back to null,
	 * because setCurrentController rejects null.
	 */
	private CategoryController<?>							currentController;
	
	// views
	private final CardSlider								cardSlider;
	private final MenuBar 									menuBar;
	private final GameBrowserActivity 						activity;
	
	// persistent storage key name for current category
    private static final String		 						CATEGORY_TAG 				= TAG + ":category";

    /**
     * False until start(). Until then changeCategory only records the chosen controller and does
     * not touch cards, focus or the menu bar.
     */
    boolean													setup						= false;
	
    
    
	//===========================================================================[CATEGORY CONTROLLER HANDLING]===============================
 	
    /**
     * CTOR.
     * 
     * @param activity - GBA
     * @param cardSlider - container for showing cards (cards can flip) when you select or swipe on a menu item
     * @param menuBar - navigation menu
     */
	public CategoriesController(final GameBrowserActivity activity, final CardSlider cardSlider, final MenuBar menuBar) {
		this.cardSlider 			= cardSlider;
		this.activity				= activity;
		this.menuBar				= menuBar;
		this.categoryTransitionListeners = new HashSet<ICategoryTransitionListener>();
		
		// The menu bar can call onMenuBarChanged from here on, so the controllers must exist
		// before any menu event arrives.
		menuBar.setMenuBarListener(this);
		
		// Create all the category controllers
        setupCategoryControllers();
	}

    public void shutdown() {
		menuBar.hide();  
    	releaseCategories();
    }
    
	// create all the category controllers
	private void setupCategoryControllers() {
		// Each registerWithMenuBar call below creates that controller's menuView and icon model.
		// Until it runs, getMenuBarIconModel returns null and toggleMenu has no menu to act on.
		this.categories = new ArrayList<CategoryController<?>>();
		
		this.featuredController	= new FeaturedController(this.activity,this.cardSlider);
		this.featuredController.registerWithMenuBar(this.menuBar);
		this.categories.add(this.featuredController);

        this.mygamesController = new GamesController(this.activity,this.cardSlider);
        this.mygamesController.registerWithMenuBar(this.menuBar);
        this.categories.add(mygamesController);

		this.newsController = new NewsController(this.activity,this.cardSlider);
		this.newsController.registerWithMenuBar(this.menuBar);
		this.categories.add(newsController);

	}
	
	/**
	 * Once we are done creating our category controllers we need to bring up the first category.
	 */
	public void onRegistrationComplete() {
		// Featured is the first category shown after registration, while start() defaults to my
		// games. Whichever runs first wins, because start() only picks a default when no
		// controller is current.
		this.updateMenuViewAndChangeCategory(this.featuredController);
	}

	
	/**
	 * Makes the requested category current.
	 * 
	 * @param targetObject - the category index as an Integer
	 */
	@Override
	public void setTargetObject(final Object targetObject) {
		// Anything that is not an Integer is ignored.
		if(targetObject instanceof Integer) {
			final int target = ((Integer)targetObject).intValue(); 
			setTarget(target);
		}
	}
	
	/**
	 * An unknown code matches no case and changes nothing.
	 */
	public void setTarget(final int target) {
		switch(target) {
		case MYGAMES_CARD:
            updateMenuViewAndChangeCategory(this.mygamesController);
			break;
		case FEATURED_CARD:
			updateMenuViewAndChangeCategory(this.featuredController);
			break;
		case NEWS_CARD:
			updateMenuViewAndChangeCategory(this.newsController);
			break;
		}
	}

	private void updateMenuViewAndChangeCategory(final CategoryController<?> controller) {
		// make sure the menu bar icon updates to the new state
		this.menuBar.setCurrentMenuView(controller.getMenuBarIconModel());
		// then change the main view
		changeCategory(controller);

	}
	
    //===========================================================================[LIFECYCLE MANAGEMENT]===============================
   
    public void start() {
    	// Runs only on the first start. setup is raised first, so the default category below goes
    	// through the full transition in changeCategory.
    	if(!setup) {
    		setup = true;
    		// set the default category if we don't already have one
    		if (this.currentController == null) {
    			setTarget(MYGAMES_CARD);
    		}
    		this.menuBar.show();
	    	this.currentController.makeCurrent();
    	}
        onClaimFocus();
   }

    /**
     * Give focus to the current category
     */
    @Override
    public void onClaimFocus() {
        // Requires a current controller. start() guarantees one before it calls this.
        this.currentController.onClaimFocus();
    }

    @Override
    public void onReleaseFocus(boolean paused) {
        // This may be called before any category was chosen, so null is tolerated here.
        if (this.currentController != null) {
                this.currentController.onReleaseFocus(paused);
        }
    }

    /**
     * Do the actual cleanup
     */
    private void releaseCategories() {
        // Each shutdown is isolated, so one failing category does not stop the others from being
        // released.
        shutdownCategory(this.mygamesController);
        this.mygamesController = null;
        shutdownCategory(this.newsController);
        this.newsController = null;
        shutdownCategory(this.featuredController);
        this.featuredController = null;
    }
    
    /**
     * Do the actual cleanup for a single category
     * @param category
     */
    private void shutdownCategory(CategoryController<?> category) {
        if (category != null) {
        	try {
        		category.shutdown();
        	} catch(Exception e) {
        		Log.e(TAG, "CategoryController failed to shutdown cleanly", e);
        	}
        }
    }
    

    //===========================================================================[MANAGE MENU BAR NAVIGATION TO NEW CATEGORY]===============================

    /**
     * Delegate for changing the current category when a menu item is selected.
     * 
     * @param itemResId - resource id for the menu item, right now we have "news", "Featured" and "MyGames"
     */
    @Override
    public void onMenuBarChanged(final int itemResId) {
    	// Any id other than the three below leaves this null, and changeCategory does not accept
    	// null.
    	CategoryController<?> newSelection = null;
    	
		switch (itemResId) {
            case R.id.nav_icon_games:
            	// The focus event is tracked before the switch, even when the category is already
            	// current.
            	activity.m_GBTracker.TrackMyGamesFocus();
                newSelection = this.mygamesController;
                break;
            case R.id.nav_icon_featured:
            	activity.m_GBTracker.TrackFeaturedFocus();
                newSelection = this.featuredController;
                break;
            case R.id.nav_icon_news:
            	activity.m_GBTracker.TrackNewsFocus();
            	newSelection = this.newsController;
            	break;
			default:
				break;
        }		
		
		changeCategory(newSelection);
    }   
    
	/**
	 * Called when the user selects a different category
	 * 
	 * @param newSelection the newly selected category
	 */
	private void changeCategory(final CategoryController<?> newSelection) {
		// The old category releases its focus and removes its card before the new one is made
		// current and claims focus. This way only one category holds flip listeners at a time.
		if (this.currentController != newSelection) {
			if (this.setup) {
				if (this.currentController != null) {
					this.currentController.onReleaseFocus(false);
					this.currentController.removeCard();
				}
				this.menuBar.show();
				if (newSelection != null) {
					newSelection.makeCurrent();
					newSelection.onClaimFocus();
				}
			}
			setCurrentController(newSelection);
		} else {
			// The same category was reselected, so its card is faded in again in case the slider
			// shows another view.
			newSelection.makeCurrent(); // just in case we moved around with the CardSlider
		}
	}

	public void toggleMenu() {
		this.currentController.toggleMenu();
	}

	/**
	 * Rejects null with an exception whose message comes from a string resource.
	 */
	private void setCurrentController(final CategoryController<?> newSelection) {
		if(newSelection == null)
			throw new RuntimeException(activity.getString(R.string.error_category_null));
		this.currentController = newSelection;
	}
	
	//--------------------------------------------------------------------
	
	@Override
	public void addCategoryTransitionListener(final ICategoryTransitionListener listener) {
		// This is a set, so adding the same listener twice registers it once and it is notified
		// once.
		this.categoryTransitionListeners.add(listener);
	}
	
	@Override
	public void fireCategoryTransitionComplete() {
		// Iteration order is unspecified. A listener must not add or remove listeners during this
		// callback, because changing the set during iteration throws
		// ConcurrentModificationException.
		for(ICategoryTransitionListener listener : this.categoryTransitionListeners) {
			listener.categoryTransitionComplete();
		}
	}
	
	@Override
	public void removeCategoryTransitionListener(final ICategoryTransitionListener listener) {
		this.categoryTransitionListeners.remove(listener);
	}
	
	@Override
	public void onAnimationComplete() {
		// The end of a card slider animation is reported to listeners as the end of a category
		// transition.
		fireCategoryTransitionComplete();
	}
	
	//===========================================================================[SAVE STATE/RESTORE]===============================
	@Override
	public void onRestoreInstanceState(final Bundle inState) {
		// first restore this objects state
        int target = inState.getInt(CATEGORY_TAG, FEATURED_CARD);
        // This runs before delegation so that the restored category is the one that receives its
        // own state. A missing key falls back to featured.
        setTarget(target);
        
        // and then pass on to our currentController
        this.currentController.onRestoreInstanceState(inState);  
	}

	/**
	 * If the current controller matches none of the three fields, no key is written and restore
	 * falls back to featured. currentController must be non-null here.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// first save which category is current
		if (this.currentController == mygamesController)
			outState.putInt(CATEGORY_TAG, MYGAMES_CARD);
		else if (this.currentController == newsController)
			outState.putInt(CATEGORY_TAG, NEWS_CARD);
		else if (this.currentController == featuredController)
			outState.putInt(CATEGORY_TAG, FEATURED_CARD);
		
		// then delegate to the current category
		this.currentController.onSaveInstanceState(outState);
	}

	
	
}
