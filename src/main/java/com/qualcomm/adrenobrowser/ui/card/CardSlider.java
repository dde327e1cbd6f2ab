package com.qualcomm.adrenobrowser.ui.card;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Card Slider
 */
public class CardSlider implements IAnimationCompleteManager {

    /**
     * Unlike Card, this class is not a card; it cross-fades views inside a ViewAnimator.
     */
    private static final String TAG = CardSlider.class.getSimpleName();

    Context context;
    ViewAnimator animator;
    View currentView;
    View incomingView;

    Animation newFadeIn;
    Animation curOutFade;
    private Set<IAnimationCompleteListener> animationCompleteListeners;


    public CardSlider( Context context, ViewAnimator animator ) {
        this.context = context;
        this.animator = animator;

        // Makes the animator animate its first shown child as well.
        animator.setAnimateFirstView( true );

        newFadeIn = loadAnimation( R.anim.new_fade_in );
        curOutFade = loadAnimation( R.anim.cur_out_fade );
        // Only the incoming animation reports its end, giving one complete() per transition.
        newFadeIn.setAnimationListener( complete );

        animationCompleteListeners = new HashSet<IAnimationCompleteListener>();

        // Runs from the constructor, so subclass overrides run before subclass fields are
        // initialised.
        initCurrentView();
    }

    /** Called from the constructor */
    protected void initCurrentView() {
        currentView = animator.getCurrentView();
    }

    protected Context getContext() { return context; }

    protected Animation loadAnimation( int animId ) {
        return AnimationUtils.loadAnimation( getContext(), animId );
    }

    public void fadeViewIn( View newView ) {
        if( newView != currentView ) {
            // Finishes any running transition first, so currentView is up to date before the next
            // one starts.
            clearAllAnimations();
            animateIn( newView, newFadeIn, curOutFade );
        }
    }

    // For animateIn we don't keep the new view, just push it out there
    // Should not be called from outside this class, but needs to be
    // convenient for subclasses just not public
    protected void animateIn( View newView, Animation in, Animation out ) {
        animateIn( newView, in, out, false );
    }

    // If we want to wait in the animated in state, well we need someone to tell us this fact
    // and we can keep the new view
    protected void animateIn( View newView, Animation in, Animation out, boolean stick ) {
        // Null or the current view is ignored, and no transition starts.
        if( newView != currentView && newView != null ) {
            incomingView = newView;

            // Set the new view to its initial state which will be goofy until animation runs
            newView.setVisibility( View.INVISIBLE );
            // Hidden until showNext makes it the displayed child and runs the in-animation.
            animator.addView( newView );

            // With stick true, both views keep their end-of-animation state instead of snapping
            // back.
            in.setFillAfter( stick );
            out.setFillAfter( stick );

            animator.setInAnimation( in );
            animator.setOutAnimation( out );

            animator.showNext();
        }
    }

    /**
     * Promotes the incoming view to current, removes the outgoing one, then notifies listeners.
     */
    protected synchronized void complete() {
        // clear the animations once the transition is done
        animator.setInAnimation( null );
        animator.setOutAnimation( null );

        // Null when the animator had no child at construction.
        if( currentView != null ) {
            animator.removeView( currentView );
        }
        currentView = incomingView;
        incomingView = null;

        fireAnimationComplete();
    }

    private synchronized void clearAllAnimations() {
        // No-op when no transition is running.
        if( incomingView != null ) {
            // finish the running transition so the incoming view becomes current

            // Clearing a started fade ends it, and its listener has then completed the
            // transition already.
            incomingView.clearAnimation();

            if( incomingView != null ) {
                complete();
            }
        }
    }

    private void clearAnimation( View v ) {
        if( v != null ) {
            v.clearAnimation();
        }
    }

    protected Animation.AnimationListener complete = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart( Animation animation ) {
            // empty
        }

        @Override
        public void onAnimationRepeat( Animation animation ) {
            // empty
        }

        @Override
        public void onAnimationEnd( Animation animation ) {
            complete();
        }
    };

    @Override
    public void addAnimationCompleteListener( IAnimationCompleteListener listener ) {
        animationCompleteListeners.add( listener );
    }

    @Override
    public void fireAnimationComplete() {
        // Listeners must not add or remove listeners during onAnimationComplete; the HashSet would
        // throw while iterating.
        for( IAnimationCompleteListener listener : animationCompleteListeners ) {
            listener.onAnimationComplete();
        }
    }

    @Override
    public void removeAnimationCompleteListener( IAnimationCompleteListener listener ) {
        animationCompleteListeners.remove( listener );
    }

}
