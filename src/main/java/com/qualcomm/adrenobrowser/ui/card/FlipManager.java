package com.qualcomm.adrenobrowser.ui.card;

/**
 * Anything that can flip should implement this. Its most basic function is
 * to expose itself to events about the card being flipped.
 */
public interface FlipManager {
    /**
     * Lets listeners register for card flip events.
     */
    public void addFlipListener(FlipListener instance);

    public void removeFlipListener(FlipListener instance);

    public void fireCardFlipped();
}
