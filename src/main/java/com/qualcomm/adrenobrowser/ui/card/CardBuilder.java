/*
 * Builds one Card lazily through defineCard and stands in for it until then, so a target, flipper
 * and controller can be set before the card exists. The first getCard wires the flipper and
 * controller into the new card, builds its view and then hands over any stored target. Focus calls
 * reach the card only when the focused flag changes, so repeated claims or releases are ignored.
 * shutdown shuts the card down and drops it, so a later getCard defines a new one.
 */
package com.qualcomm.adrenobrowser.ui.card;

import android.os.Bundle;
import android.view.View;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.ui.controller.CategoryController;
import com.qualcomm.adrenobrowser.ui.template.ILifecycle;

/**
 * Not all Cards are head to toe composites of other sub cards. These Cards are for
 * building Cards out of pieces (probably other Cards)
 */
public abstract class CardBuilder<T> implements ILifecycle {
    protected final GameBrowserActivity activity;

    private Card<T> card;
    private boolean focused = false;
    /**
     * Set while no card exists; getCard passes it on once and then clears it.
     */
    private T futureTarget;
    private DoubleSidedCard<?> flipper;
    /**
     * Read only when the card is built, so a controller set later does not reach a card that
     * already exists.
     */
    private CategoryController<?> categoryController;

    public CardBuilder(GameBrowserActivity context) {
        this.activity = context;
    }

    public void setCategoryController(CategoryController<?> controller) {
        categoryController = controller;
    }

    protected CategoryController<?> getCategoryController() {return categoryController; }

    public void shutdown() {
        if (card != null) {
            card.shutdownCard();
            card = null;
        }
    }

    /**
     * Null targets are ignored, so they never replace a stored or current target.
     */
    public void setTarget(T target) {
        if(target != null) {
            if (card != null) {
                card.setTargetObject(target);
            } else {
                futureTarget = target;
            }
        }
    }

    @Override @SuppressWarnings("unchecked")
    public void setTargetObject(Object target) {
        setTarget((T)target);
    }

    @Override
    public void onReleaseFocus(boolean isPausing) {
        if (card != null && focused) {
            card.handleReleaseFocus(isPausing);
            focused = false;
        }
    }

    @Override
    public void onClaimFocus() {
        // With no card yet the claim is dropped and focused stays false. The flag is set before
        // the call, so a nested claim during handleClaimFocus does nothing.
        if(card != null && !focused) {
            focused = true;
            card.handleClaimFocus();
        }
    }


    public void setFlipper(DoubleSidedCard<?> flipper) {
        this.flipper = flipper;
    }



    protected abstract Card<T> defineCard();

    //////////////////////////////////////////////// General Helper Methods ///////////////////////

    /**
     * Get the view for the card.
     */
    public View getView() {
        return getCard().getView();
    }


    @SuppressWarnings("unchecked")
    public Card<T> getCard() {
        if (card == null) {
            card = defineCard();
            card.setFlipper(flipper);
            card.setCategoryController(getCategoryController());
            card.getView();    // build the view before the target is handed over
            if (futureTarget != null) {
                card.setTargetObject(futureTarget);
                futureTarget = null;
            }
        }

        return card;
    }

    public void onMenuItemClicked(int menuItemId) {
        if (card != null) {
            card.onMenuItemClicked(menuItemId);
        }
    }

    /**
     * Unlike getView and the state methods, this and onMenuItemClicked never build the card.
     */
    public boolean hasMenu() {
        if (card != null) {
            return card.hasMenu();
        } else {
            return false;
        }
    }

    /////////////////////////////////////////////////// LifeCycle Helper Methods //////////////////////////

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        getCard().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        getCard().onSaveInstanceState(savedInstanceState);
    }
}
