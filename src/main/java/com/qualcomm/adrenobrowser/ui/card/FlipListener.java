package com.qualcomm.adrenobrowser.ui.card;

/**
 * Implement this if you want to be alerted whenever its card is flipped
 */
public interface FlipListener {
    /**
     * Called after focus has moved to the side just shown.
     */
    public void onCardFlipped();
}
