/*
 * Shows a front side and any number of back sides, each a CardBuilder, in one FrameLayout whose
 * contents a FlipperPresenter swaps. getView creates the holder and registers the front.
 * flipToBack and flipToFront release focus on the outgoing side, register the target side with the
 * presenter, flip to it by view id, give it focus, and then notify flip listeners and the
 * activity. Every side's view needs a positive id. Controller changes, focus releases and shutdown
 * reach the front and every back.
 */
package com.qualcomm.adrenobrowser.ui.card;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.ui.controller.CategoryController;

import java.util.ArrayList;

/**
 * Creates a card with two sides: a front and a back
 */
public class DoubleSidedCard<T> extends Card<T> {
    private static final String TAG = DoubleSidedCard.class.getSimpleName();

    // Front Side Info
    private int frontId;
    private CardBuilder<T> front;

    // Back Side Info
    private FlipperPresenter flipper;

    /**
     * Backs in the order addBack received them; flipToBack's childIndex indexes this list, so for
     * DoubleSidedCard(activity, front, a, b) index 1 is b.
     */
    private ArrayList<CardBuilder<?>> backs;
    /**
     * The side that has focus now; a flip releases it before replacing it, and menu calls go to
     * it.
     */
    private CardBuilder<?> currentCard = null;

    /**
     * True while a back is showing; focus changes use it to report the back to the activity again
     * or to clear it.
     */
    private boolean mFlipped;

    // ids of the views already placed
    private final ArrayList<Integer> placedCards = new ArrayList<Integer>();
    /**
     * Created by the first getView; getFlipper builds the presenter on it, so getView has to run
     * before any flip.
     */
    private FrameLayout viewHolder;

    public DoubleSidedCard(CardBuilder<T> front, GameBrowserActivity activity) {
        super(activity);
        this.front = front;
        this.front.setFlipper(this);
        this.front.setCategoryController(getCategoryController());
    }

    public DoubleSidedCard(GameBrowserActivity activity,
                           CardBuilder<T> front,
                           CardBuilder<?>... backs) {
        this(front, activity);

        for (CardBuilder<?> back : backs) {
            addBack(back);
        }
    }

    /**
     * Each side is shut down in its own try block, so a side that throws is logged and the rest
     * are still shut down.
     */
    @Override
    public void shutdown() {

        if (front != null) {
            try {
                front.shutdown();
            } catch (Exception e) {
                Log.e(TAG, "CardBuilder/Card (front) failed to shutdown cleanly", e);
            }
            front = null;
        }

        if (backs != null) {
            for (CardBuilder<?> back : backs) {
                try {
                    back.shutdown();
                } catch (Exception e) {
                    Log.e(TAG, "CardBuilder/Card (back) failed to shutdown cleanly", e);
                }
            }
            backs = null;
        }
    }


    public void addBack(CardBuilder<?> back) {
        if (backs == null) {
            backs = new ArrayList<CardBuilder<?>>();
        }
        backs.add(back);
        // The back gets this card as its flipper, so the card it builds can call flipToBack or
        // flipToFront here.
        back.setFlipper(this);
        back.setCategoryController(getCategoryController());
    }

    /**
     * Also passes the controller to the front and every back; each builder hands it to its card
     * only when that card is built.
     */
    @Override
    public void setCategoryController(CategoryController<?> controller) {
        super.setCategoryController(controller);
        front.setCategoryController(controller);

        if (backs != null) {
            for (CardBuilder<?> cb : backs) {
                cb.setCategoryController(controller);
            }
        }

    }

    private void validateView(int cardId) {
        // A view without an id reports View.NO_ID, which is -1, so it fails here.
        if (cardId <= 0) {
            Log.e(TAG, "DoubleSidedCard's views MUST have an ID");

            throw new IllegalArgumentException(activity.getString(R.string.error_needs_id));
        }
    }

    //////////////////////////////////////////////// Flip Side handling //////////////////////

    public void flipToBack(final int childIndex, Object target) {
        // The flip is skipped when the requested back is already current or the presenter says it
        // cannot flip.
        if (backNotAlreadyShowing(childIndex) && flipper.canFlip()) {
            mFlipped = true;

            if(currentCard != null) {
                currentCard.onReleaseFocus(false);
            }

            // getBack sets the target before the back's view is built, so a new card receives it
            // right after building its view; a null target leaves the back's target as it was.
            currentCard = getBack(childIndex, target);

            getFlipper().flipTo(currentCard.getView().getId());
            currentCard.onClaimFocus();
            fireCardFlipped();

            activity.backBecomesVisible(this);
        }
    }

    private boolean backNotAlreadyShowing(int childIndex) {
        CardBuilder<?> backToFlipTo = backs.get(childIndex);
        return currentCard != backToFlipTo;
    }

    @Override
    public void flipToFront(Object target) {
        front.setTargetObject(target);
        flipToFront();
    }

    @Override
    public boolean canFlip() {
        return flipper.canFlip();
    }

    @Override
    public void flipToFront() {
        if (flipper.canFlip()) {
            mFlipped = false;

            activity.backBecomesVisible(null);

            if(currentCard != null) {
                currentCard.onReleaseFocus(false);
            }

            currentCard = getFront();
            getFlipper().flipTo(frontId);
            currentCard.onClaimFocus();
            fireCardFlipped();
        }
    }

    @Override
    public View getView() {
        if (viewHolder == null) {
            viewHolder = new FrameLayout(activity);
            viewHolder.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

            // getInitialCard registers the side with the presenter, which needs viewHolder, so the
            // holder is created first. The side's view is then made visible because
            // initCardBuilder hides every view it places for the first time.
            currentCard = getInitialCard();
            currentCard.getView().setVisibility(View.VISIBLE);
        }

        return viewHolder;
    }

    /**
     * Return the first card builder used for this view. We redirect using
     * this method to guarantee child class polymorphism.
     */
    protected CardBuilder<?> getInitialCard() {
        return getFront();
    }

    @Override
    public void onReleaseFocus(boolean isPausing) {
        // A release that is a pause does not clear the back with the activity; onClaimFocus
        // reports it again while mFlipped is set.
        if (mFlipped && !isPausing) {
            activity.backBecomesVisible(null);
        }

        super.onReleaseFocus(isPausing);

        // Every side is released; CardBuilder ignores the call for sides without focus, so only
        // the focused side reacts.
        front.onReleaseFocus(isPausing);

        if (backs != null) {
            for(CardBuilder<?> back : backs) {
                back.onReleaseFocus(isPausing);
            }
        }
    }

    @Override
    public void onClaimFocus() {
        if( mFlipped ) {
            activity.backBecomesVisible( this );
        }

        if(currentCard != null) {
            currentCard.onClaimFocus();
        }

        super.onClaimFocus();
    }

    @Override
    public void setTarget(T target) {
        front.setTarget(target);
    }

    @Override
    public void onMenuItemClicked(int menuItemId) {
        Log.w(TAG, currentCard + "  " + menuItemId);
        currentCard.onMenuItemClicked(menuItemId);
    }

    public CardBuilder<T> getFront() {
        initCardBuilder(front);
        frontId = front.getView().getId();
        getFlipper().addFront(front.getView());
        return front;
    }

    public CardBuilder<?> getBack(int cardIndex, Object target) {
        CardBuilder<?> back = backs.get(cardIndex);

        back.setTargetObject(target);

        initCardBuilder(back);
        getFlipper().addChild(back.getView());

        return back;
    }

    protected boolean isFlipped() {
        return mFlipped;
    }

    private void initCardBuilder(CardBuilder<?> side) {
        View view = side.getView();
        int id = view.getId();

        // placedCards holds the ids already checked, so each view is validated and hidden only
        // once; the presenter makes it visible when it is shown.
        if (!placedCards.contains(id)) {
            validateView(id);
            placedCards.add(id);
            view.setVisibility(View.GONE);
        }
    }

    public FlipperPresenter getFlipper() {
        if (flipper == null) {
            flipper = new FlipperPresenter(activity, viewHolder);
        }

        return flipper;
    }

    @Override
    public boolean hasMenu() {
        return currentCard.hasMenu();
    }
}
