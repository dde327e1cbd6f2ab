package com.qualcomm.adrenobrowser.ui.template;

import android.os.Bundle;

/**
 * Interface for classes with lifecycle methods
 * called by the Host.
 *
 */
public interface ILifecycle {

    /**
     * Called when this Tile gains focus.
     */
    void onClaimFocus();

    /**
     * Called when focus is removed from this Tile.
     * @param pausing Indicates the Host is pausing.
     */
    void onReleaseFocus(boolean pausing);

    /**
     * Called to save any current Tile persistent state.
     * @param outState The Bundle to store the Tile's persistent state in.
     */
    void onSaveInstanceState(Bundle outState);

    /**
     * Called to restore any
     * Tile persistent state.
     * @param savedInstanceState The persistent state saved previously during
     * a @see onSaveInstanceState() call.
     */
    void onRestoreInstanceState(Bundle savedInstanceState);

    /**
     * Provides the target object for this Tile.
     * @param target The target object.
     */
    void setTargetObject(Object target);

}
