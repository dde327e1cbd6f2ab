/*
 * Callback that CategoriesController notifies when a category card animation completes.
 */
package com.qualcomm.adrenobrowser.ui.controller;

public interface ICategoryTransitionListener {
	public void categoryTransitionComplete();
}
