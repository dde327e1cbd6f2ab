/*
 * Supplies the news category with one news card builder and, when registered, its menu view and
 * nav icon model. As with the other two controllers, the order is construct, then
 * registerWithMenuBar, then card building on first use of the current card.
 */
package com.qualcomm.adrenobrowser.ui.controller;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;
import com.qualcomm.adrenobrowser.ui.card.CardSlider;
import com.qualcomm.adrenobrowser.ui.menu.MenuBar;
import com.qualcomm.adrenobrowser.ui.menu.MenuBarIconModel;
import com.qualcomm.adrenobrowser.ui.menu.MenuViewImpl;
import com.qualcomm.adrenobrowser.ui.news.NewsCardBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 *		Supply the Menu and card builder for news
 *	
 */
public class NewsController extends CategoryController<Object> {
	
	private static final String 	TAG 		= NewsController.class.getSimpleName();

	/**
	 * Null before registerWithMenuBar; read by CategoriesController when this category is made
	 * current.
	 */
	private MenuBarIconModel menuBarIconModel;
	

	public NewsController(GameBrowserActivity activity, CardSlider cardSlider) {
		super(activity, cardSlider);
	
	}
	
	@Override
	protected List<CardBuilder<?>> defineCardBuilders() {
		List<CardBuilder<?>> cardBuilders = new ArrayList<CardBuilder<?>>();
		
		// Built anew each time the base class finds its builder list cleared, such as after
		// shutdown or redefineCardBuilders.
		NewsCardBuilder ncb = new NewsCardBuilder(activity);
		cardBuilders.add(ncb);
		return cardBuilders;
	}
	
	@Override
	public MenuBarIconModel getMenuBarIconModel() {
		return this.menuBarIconModel;
	}
	
	@Override
	public void registerWithMenuBar(MenuBar menuBar) {
        this.menuView = new MenuViewImpl(activity, R.id.news_menu_tab, R.layout.news_menu, R.id.news_menu_items);
        this.menuView.addMenuClickListener(this);
        // The icon id matches the nav_icon_news case that CategoriesController.onMenuBarChanged
        // maps to this controller.
        this.menuBarIconModel = new MenuBarIconModel(R.id.nav_icon_news);
        menuBar.addMenuConfiguration(menuView, this.menuBarIconModel);
	}
	
}
