package com.qualcomm.adrenobrowser.ui.card;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.SimpleHandler;
import com.qualcomm.adrenobrowser.ui.controller.CategoryController;
import com.qualcomm.adrenobrowser.ui.template.ILifecycle;
import com.qualcomm.adrenobrowser.ui.view.FailureDialogHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * Cards contain all the functionality a Category has to implement. This class is meant to be
 * used in tandem with the CardBuilder class for the creation of composite cards.
 */
public abstract class Card<T> implements ILifecycle, FlipManager {
    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    protected final GameBrowserActivity activity;

    private CategoryController<?> categoryController;
    /**
     * False after every setTargetObject; handleClaimFocus sets it once firstFocusWithNewTarget has
     * run, so that hook runs once per target.
     */
    private boolean targetProcessed;
    private T cardTarget; // can't be final if it's being handled in ILifecycle

    private FailureDialogHandler failureDialog;
    private SimpleHandler<Boolean> failureDialogHandler;

    private boolean isShutdown = false;

    public Card(GameBrowserActivity context) {
        this.activity = context;
        // Assigned here because the final field is declared further down with the flip listener
        // methods.
        this.flipListeners = new HashSet<FlipListener>();
    }

    /**
     *  Shuts the card down once, dismissing any failure dialog. Override
     *  shutdown() if you need to change what gets executed.
     */
    public void shutdownCard() {
        // Makes shutdownCard idempotent: the dialog is dismissed and shutdown() runs at most once,
        // however often this is called.
        if (!isShutdown) {
            if (failureDialog != null) {
                failureDialog.dismissDialog();
                // Cleared so a later showFailureDialog call builds a fresh dialog and handler.
                failureDialog = null;
            }

            shutdown();
            isShutdown = true;
        }
    }

    /**
     * Override to perform any preparation prior to shutting down the card
     */
    protected void shutdown() {
        // noop
    }

    public void setCategoryController(CategoryController<?> controller) {
        categoryController = controller;
    }

    protected CategoryController<?> getCategoryController() { return categoryController; }

    /**
     * Call this method to pass the target along to the card.
     *
     * @param target The Category's target is any pollable-from class whose polling interface is
     *               matched by this Card's target type.
     */
    @SuppressWarnings("unchecked")  // Let ClassCastException propagate
    public void setTargetObject(Object target) {
        // T is erased, so this cast checks nothing here; a wrong type only fails where the value
        // is used as its concrete type.
        cardTarget = (T) target;
        // Reset before setTarget, so the next focus passes this target to firstFocusWithNewTarget.
        targetProcessed = false;
        setTarget(cardTarget);
    }

    /**
     * Override this to do any necessary work with setting the target object.
     */
    public void setTarget(T target) { /* noop */ }

    /**
     * Used for conveying calls to onClaimFocus and calling firstFocusWithNewTarget when the first
     * focus with a new target occurs.
     */
    public void handleClaimFocus() {
        // Also true on the very first focus, so firstFocusWithNewTarget receives null if no target
        // was ever set.
        if (!targetProcessed) {
            firstFocusWithNewTarget(cardTarget);
            targetProcessed = true;
        }

        onClaimFocus();
    }

    /**
     * This method allows us to support a new target when the card is already attached and
     * lets us know when we've flipped to the front side if no new target has been assigned.
     */
    protected void firstFocusWithNewTarget(T target) { /* noop */ }

    @Override
    public void onClaimFocus() { /* noop */ }

    /**
     * We separate out the call here so that we have a "low level" version
     * and a "high level" version. Specifically, we need to have a way for
     * the regular onReleaseFocus to work and also prep the back of the
     * card for not having focus.
     *
     * @param isPausing
     *          True iff the activity has paused
     */
    public void handleReleaseFocus(boolean isPausing) {
        // The release hook runs before the keyboard is hidden.
        onReleaseFocus(isPausing);
        hideKeyboard();
    }

    @Override
    public void onReleaseFocus(boolean isPausing) { /* noop */ }

    /////////////////////////////////////////////////  Flip Management  ///////////////////////////

    private DoubleSidedCard<?> flipper;

    public void flipToBack(int childIndex, Object target) {
        // setFlipper must have been called first; a standalone card cannot flip.
        if (flipper == null) {
            throw new IllegalStateException(activity.getString(R.string.error_cannot_flip));
        }

        flipper.flipToBack(childIndex, target);
    }

    public void flipToBack(int childIndex) {
        // A null target is passed on; CardBuilder ignores null targets, so the back keeps its
        // previous one.
        this.flipToBack(childIndex, null);
    }

    public void flipToFront() {
        if (flipper == null) {
            throw new IllegalStateException(activity.getString(R.string.error_cannot_flip));
        }

        flipper.flipToFront();
    }

    public boolean canFlip() {
        return flipper != null && flipper.canFlip();
    }

    public void flipToFront(Object target) {
        flipper.flipToFront(target);
    }

    public void setFlipper(DoubleSidedCard<?> flipper) {
        this.flipper = flipper;
    }


    ////////////////////////////////////////////////// General Card Helper Methods ///////////////////////////////////////

    public void onMenuItemClicked(int Id) {
        /* noop */
    }

    public abstract boolean hasMenu();

    /**
     * Attempt to hide the keyboard
     *
     * @see #getView()
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = getView();
        // getView may return null before the view is built; then there is no window token to hide
        // from.
        if (view != null) {
            // Flag 0 requests no special hide behaviour.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    ////////////////////////////////////////////////// Connection Failure Dialog Management //////////////////////////////

    public void showFailureDialog(Exception e) {
        showFailureDialog(e, false);
    }

    public void showFailureDialog(Exception e, boolean dismissActivity) {
        showFailureDialog(e.getMessage(), dismissActivity);
    }

    public void showFailureDialog(String message) {
        showFailureDialog(message, false);
    }

    public void showFailureDialog(String message, boolean dismissActivity) {
        // Builds the dialog on first use; the same dialog and handler then serve every failure
        // message until shutdownCard.
        createFailureDialogHandler();
        failureDialog.showDialog(message, failureDialogHandler, dismissActivity);
    }

    public void showFailureDialog(int messageId) {
        showFailureDialog(messageId, false);
    }

    public void showFailureDialog(int messageId, boolean dismissActivity) {
        createFailureDialogHandler();
        failureDialog.showDialog(messageId, failureDialogHandler, dismissActivity);
    }

    /**
     * Show generic connection failure. Does not display
     * cause for general failure to the user.
     */
    public void showConnectFailureDialog(boolean dismissActivity) {
        createFailureDialogHandler();
        failureDialog.showConnectFailureDialog(failureDialogHandler, dismissActivity);
    }

    /**
     * Lazily builds one dialog plus a callback that turns its result into
     * failureDialogDismissed().
     */
    private void createFailureDialogHandler() {
        if (failureDialog == null) {
            failureDialog = new FailureDialogHandler(activity);

            failureDialogHandler = new SimpleHandler<Boolean>() {
                @Override
                public void notified(Boolean data) {
                    // A null result counts as "activity not dismissed".
                    boolean isActivityDismissed = data == null ? false : data;

                    failureDialogDismissed(isActivityDismissed);
                }
            };
        }
    }

    protected void failureDialogDismissed(boolean isActivityDismissed) {
        // noop
    }


    /////////////////////////////////////////////////// LifeCycle Helper Methods //////////////////////////

    public abstract View getView();

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) { /* noop */ }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) { /* noop */ }


    ////////////////////////////////////////  Flip Management ///////////////////////////////////

    private final Set<FlipListener> flipListeners;

    @Override
    public void addFlipListener(FlipListener listener) {
        // Backed by a HashSet: adding the same listener twice has no effect, and the notification
        // order is unspecified.
        flipListeners.add(listener);
    }

    @Override
    public void fireCardFlipped() {
        // Listeners must not add or remove listeners inside onCardFlipped; changing the HashSet
        // while iterating throws ConcurrentModificationException.
        for (FlipListener listener : flipListeners) {
            listener.onCardFlipped();
        }
    }

    @Override
    public void removeFlipListener(FlipListener listener) {
        flipListeners.remove(listener);
    }

}
