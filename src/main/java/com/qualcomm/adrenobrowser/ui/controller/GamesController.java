/*
 * Supplies the my-games category with one group composite card builder and, on registration, its
 * menu view and nav icon model. The base class builds the list lazily through prepCardBuilders, so
 * defineCardBuilders runs on first use, not at construction.
 */
package com.qualcomm.adrenobrowser.ui.controller;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;
import com.qualcomm.adrenobrowser.ui.card.CardSlider;
import com.qualcomm.adrenobrowser.ui.games.GroupCompositeCardBuilder;
import com.qualcomm.adrenobrowser.ui.menu.MenuBar;
import com.qualcomm.adrenobrowser.ui.menu.MenuBarIconModel;
import com.qualcomm.adrenobrowser.ui.menu.MenuViewImpl;

import java.util.ArrayList;
import java.util.List;

/**
 *	Supply the menu and card builder for mygames
 *
 */
public class GamesController extends CategoryController<Object> {
	
	private static final String 	TAG 		= GamesController.class.getSimpleName();

	/**
	 * Null until registerWithMenuBar; CategoriesController reads it when switching to this
	 * category, so registration must come first.
	 */
	private MenuBarIconModel menuBarIconModel;

	public GamesController(final GameBrowserActivity activity, final CardSlider cardSlider) {
		super(activity, cardSlider);
	}
	
	@Override
	protected List<CardBuilder<?>> defineCardBuilders() {
		List<CardBuilder<?>> cardBuilders = new ArrayList<CardBuilder<?>>();
		GroupCompositeCardBuilder gccb = new GroupCompositeCardBuilder(activity);
		cardBuilders.add(gccb);
		return cardBuilders;
	}
	
	@Override
	public void registerWithMenuBar(MenuBar menuBar) {
        // Must be set before focus, since onClaimFocus calls menuView.resetMenu without a null
        // check.
        this.menuView = new MenuViewImpl(activity, R.id.mygames_menu_tab, R.layout.mygames_menu, R.id.mygames_menu_items);
        this.menuView.addMenuClickListener(this);
        // The icon id matches the nav_icon_games case that CategoriesController.onMenuBarChanged
        // maps to this controller.
        this.menuBarIconModel = new MenuBarIconModel(R.id.nav_icon_games);
        menuBar.addMenuConfiguration(menuView, this.menuBarIconModel);
	}
	
	@Override
	public MenuBarIconModel getMenuBarIconModel() {
		return this.menuBarIconModel;
	}
}
