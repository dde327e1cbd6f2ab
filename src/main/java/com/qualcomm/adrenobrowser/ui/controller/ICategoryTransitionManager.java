/*
 * Registry of transition listeners; CategoriesController keeps them in a set, so adding one twice
 * registers it once.
 */
package com.qualcomm.adrenobrowser.ui.controller;

public interface ICategoryTransitionManager {
	public void addCategoryTransitionListener(final ICategoryTransitionListener listener);
	public void fireCategoryTransitionComplete();
	public void removeCategoryTransitionListener(final ICategoryTransitionListener listener);
}
