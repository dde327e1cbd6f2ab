package com.qualcomm.adrenobrowser.ui.card;

/**
 * Keeps listeners that are told when an animation has ended.
 */
public interface IAnimationCompleteManager {
	/**
	 * Lets listeners register for the end of animations.
	 */
	public void addAnimationCompleteListener(IAnimationCompleteListener listener);
	public void fireAnimationComplete();
	public void removeAnimationCompleteListener(IAnimationCompleteListener listener);
}
