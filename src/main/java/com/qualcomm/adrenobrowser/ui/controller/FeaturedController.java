/*
 * Supplies the featured category with one composite card builder, plus the menu view and nav icon
 * model it builds when registered with the menu bar. CategoriesController calls
 * registerWithMenuBar right after construction, and that must happen before the icon model is read
 * or the category takes focus.
 */
package com.qualcomm.adrenobrowser.ui.controller;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;
import com.qualcomm.adrenobrowser.ui.card.CardSlider;
import com.qualcomm.adrenobrowser.ui.games.FeaturedCompositeCardBuilder;
import com.qualcomm.adrenobrowser.ui.menu.MenuBar;
import com.qualcomm.adrenobrowser.ui.menu.MenuBarIconModel;
import com.qualcomm.adrenobrowser.ui.menu.MenuViewImpl;

import java.util.ArrayList;
import java.util.List;

/**
 *		Supply the menu and card builder needed to make the featured tab work.
 */
public class FeaturedController extends CategoryController<Object>  {

	/**
	 * Stays null until registerWithMenuBar runs.
	 */
	private MenuBarIconModel menuBarIconModel;
	
	public FeaturedController(final GameBrowserActivity activity, final CardSlider cardSlider) {
		super(activity, cardSlider);
	}
	
	@Override
	protected List<CardBuilder<?>> defineCardBuilders() {
		// Built anew on each call; the base class calls this again whenever its builder list has
		// been cleared, such as after shutdown.
		ArrayList<CardBuilder<?>> cardBuilders = new ArrayList<CardBuilder<?>>();
		FeaturedCompositeCardBuilder builder = new FeaturedCompositeCardBuilder(activity);
		cardBuilders.add(builder);		
		return cardBuilders;
	}

	@Override
	public MenuBarIconModel getMenuBarIconModel() {
		return this.menuBarIconModel;
	}
	
	@Override
	public void registerWithMenuBar(MenuBar menuBar) {
        this.menuView = new MenuViewImpl(activity, R.id.featured_menu_tab, R.layout.featured_menu, R.id.featured_menu_items);
        // Clicks then reach onMenuItemClicked, which passes them to the current card.
        this.menuView.addMenuClickListener(this);	
        this.menuBarIconModel = new MenuBarIconModel(R.id.nav_icon_featured);
        menuBar.addMenuConfiguration(menuView, this.menuBarIconModel);
	}

	
}
