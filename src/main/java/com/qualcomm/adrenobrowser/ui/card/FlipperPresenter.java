/*
 * Keeps one side of a card attached to a FrameLayout at a time and swaps in another side by view
 * id. The frame is either inflated from a layout on the first getView or passed in and set up at
 * once. flipTo looks the id up among the shown and inactive sides, shows the activity's nav bar
 * for the front and hides it otherwise, then swaps the sides. mCanFlip starts true and only
 * DisplayNextView's callbacks change it.
 */
package com.qualcomm.adrenobrowser.ui.card;

import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;

import java.util.ArrayList;

/**
 * FlipperPresenter handles the actual transitions between cards.
 */
public class FlipperPresenter {

    public static final int ROTATION_DURATION = 0;

    View currentSide;
    /**
     * Flipping to this side shows the nav bar; flipping to any other side hides it.
     */
    View frontSide;
    View nextSide;
    /**
     * Sides kept detached from the frame until flipTo attaches one.
     */
    ArrayList<View> inactiveSides = new ArrayList<View>();
    boolean mCanFlip = true;
    int layoutId;
    FrameLayout view;
    GameBrowserActivity activity;

    /**
     * The frame is inflated from layoutId on the first getView().
     */
    public FlipperPresenter(GameBrowserActivity activity, int layoutId) {
        this.activity = activity;
        this.layoutId = layoutId;
    }

    /**
     * An empty holder leaves currentSide null until the first addChild, which then attaches that
     * side.
     */
    public FlipperPresenter(GameBrowserActivity activity, FrameLayout viewHolder) {
        this.activity = activity;
        view = viewHolder;
        initializeView();
    }

    public FrameLayout getView() {
        if (view == null) {
            view = (FrameLayout) View.inflate(activity, layoutId, null);
            initializeView();
        }
        return view;
    }

    /**
     * For a frame with three children, child 0 is shown and becomes both current and front, while
     * children 1 and 2 are hidden, listed as inactive and detached.
     */
    private void initializeView() {
        //Set up child views, hiding all but the first
        for (int x = 0; x < view.getChildCount(); x++) {
            View child = view.getChildAt(x);
            if (x == 0) {
                currentSide = child;
                frontSide = child;
                currentSide.setVisibility(View.VISIBLE);
            } else {
                child.setVisibility(View.GONE);
                inactiveSides.add(child);
            }
        }

        //Remove all inactive components from the FrameLayout, as we're going to be adding and
        //removing later
        for (View inactive : inactiveSides) {
            // Detaching runs in its own loop because removing views inside the index loop would
            // shift the indexes it reads.
            view.removeView(inactive);
        }
    }

    /**
     * The current side is checked first, then the inactive ones in order; null means no registered
     * side has that id.
     */
    public View getChildById(int id) {
        if (currentSide.getId() == id) {
            return currentSide;
        } else {
            for (View inactive : inactiveSides) {
                if (inactive.getId() == id) {
                    return inactive;
                }
            }
        }
        return null;
    }

    public void addFront(View front) {
        addChild(front);
        frontSide = front;
    }

    public void addChild(View side) {
        // Only the first side registered is attached and shown; later ones are hidden and only
        // listed until flipTo.
        if (currentSide == null) {
            currentSide = side;
            view.addView(side);
            side.setVisibility(View.VISIBLE);
        } else {
            side.setVisibility(View.GONE);
            inactiveSides.add(side);
        }
    }

    public void flipTo(int newSideId) {
        // Flipping to the side already shown does nothing; an unknown id throws
        // IllegalArgumentException with the id in its message.
        if (newSideId != currentSide.getId()) {
            View nextSide = getChildById(newSideId);
            if (nextSide == null) {
                throw new IllegalArgumentException(activity.getString(R.string.error_view_not_found,
                        newSideId));
            }

            if (nextSide == frontSide) {
                activity.getNavBar().show();
                applyRotation(true, currentSide, nextSide);
            } else {
                activity.getNavBar().hide();
                applyRotation(false, currentSide, nextSide);
            }

            currentSide = nextSide;
        }
    }

    /**
     * False while a flip animation is running.
     */
    public boolean canFlip() {
        return mCanFlip;
    }

    /**
     * Swaps the shown side for the given one.
     */
    private void applyRotation(boolean directionA, View fromSide, View toSide) {
        // The swap is immediate: toSide is made visible and attached in place of fromSide, and the
        // inactive list is updated to match.
        toSide.setVisibility(View.VISIBLE);

        view.removeView(fromSide);
        view.addView(toSide);

        inactiveSides.add(fromSide);
        inactiveSides.remove(toSide);
    }

    /**
     * On start it blocks new flips; on end it hides the outgoing side and posts itself, and run
     * then detaches that side, lists it as inactive and allows flips again.
     */
    protected class DisplayNextView implements Animation.AnimationListener, Runnable {

        View fromSide;
        View toSide;
        private final boolean directionA;

        public DisplayNextView(boolean directionA, View fromSide, View toSide) {
            this.directionA = directionA;
            this.fromSide = fromSide;
            this.toSide = toSide;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            mCanFlip = false;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            fromSide.setVisibility(View.GONE);
            //Posted to the UI thread so this runs only after the last change was made.
            view.post(this);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void run() {
            view.removeView(fromSide);
            inactiveSides.add(fromSide);
            mCanFlip = true;
        }
    }

}
