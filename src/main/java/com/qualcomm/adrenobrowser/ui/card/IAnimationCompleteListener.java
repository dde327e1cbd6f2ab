package com.qualcomm.adrenobrowser.ui.card;

/**
 * Implemented by anything that wants to know when a transition has ended.
 */
public interface IAnimationCompleteListener {
	/**
	 * Implement to notify a listener that the animation has completed.
	 */
	public void onAnimationComplete();
}
