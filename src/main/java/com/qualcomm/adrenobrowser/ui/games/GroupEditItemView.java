/*
 * Shows one game row in the group editor, which can move between the group list and the other list
 * by a tap on its button or by a sideways swipe. A swipe past a small threshold grabs the row and
 * starts a looping transform that follows the finger. It also inflates a partner row from the
 * opposite list's layout, whose own transform reads this row's offset and stays one row width
 * away. Lifting the finger decides whether the move completes, both rows then run a 300 ms finish,
 * and the end of this row's finish reports the final membership to the card. A tap instead flips
 * to the second child, and the move ends when the animator's out animation finishes.
 */
package com.qualcomm.adrenobrowser.ui.games;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.games.InstalledGame;

public class GroupEditItemView extends ViewAnimator implements View.OnClickListener, Animation.AnimationListener
{
    @SuppressWarnings("unused")
    public static final String TAG = GroupEditItemView.class.getSimpleName();

    /**
     * Card that coordinates moves; setCard must run before any tap or swipe, since both call into
     * it.
     */
    private GroupEditCardSplit mCard;

    private InstalledGame mGame;
    /**
     * True when the row is in the group list; it sets which swipe direction grabs, where a
     * finished row slides to, and on which side the partner trails.
     */
    boolean mInGroup;
    
    private ImageView mIcon;
    private TextView mTitle;
    private Button mButton;

    /**
     * Sideways travel in pixels, measured toward the other list, that must be passed before the
     * row is grabbed.
     */
    private static final int X_GRAB_THRESHOLD = 12;
    private float mFirstTouchX;
    
    // master/slave view for animation
    boolean mGrabbed;
    private GroupEditItemView mSlaveView;
    /**
     * Set only on a partner row; while it is grabbed, its offset is recomputed from this master's
     * offset on each frame.
     */
    GroupEditItemView mMasterView;
    /**
     * Finger offset in pixels from the down position; the velocity below is the change between the
     * last two move events, not a rate over time.
     */
    float mOffsetX;
    float mVelocityX;

    /**
     * Set by a tap or by release; on the master it becomes the add flag that onAnimationEnd
     * reports.
     */
    private boolean mTransitioning;

    private final GrabAnimation mGrabAnimation = new GrabAnimation();
    
    public GroupEditItemView(Context context) 
    {
        super(context);
    }
    
    public GroupEditItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate ()
    {
        super.onFinishInflate();
        
        if(isInEditMode())
            return;

        mIcon = (ImageView) findViewById(R.id.group_edit_item_icon);
        mTitle = (TextView) findViewById(R.id.group_edit_item_title);
        mButton = (Button) findViewById(R.id.group_edit_item_button);
        mButton.setOnClickListener(this);
        mGrabAnimation.setAnimationListener(this);
        // Expects the layout to give this animator an out animation, because its end is what
        // closes a tap-started move.
        getOutAnimation().setAnimationListener(this);
    }
    
    protected InstalledGame getGame ()
    {
        return mGame;
    }
    
    /**
     * Rebinds a row that may be recycled, so the move state is reset and the first child is shown
     * with no leftover animation.
     */
    protected void setGame (InstalledGame game, boolean inMyGames)
    {
        mTransitioning = false;
        mInGroup = inMyGames;

        mGame = game;
        mIcon.setImageDrawable(game.mIcon);
        mTitle.setText(game.mName);
        setDisplayedChild(0);
        getChildAt(0).clearAnimation();
    }
    
    private class GrabAnimation extends Animation
    {
        private boolean finishingIn;
        private boolean finishingOut;
        
        /**
         * Turns follow mode into a single 300 ms run: bounceBack slides the row back to zero
         * offset, otherwise it slides a full width off toward the other list.
         */
        public void finish(boolean bounceBack)
        {
            if(bounceBack)
                finishingIn = true;
            else
                finishingOut = true;
            setDuration(300);
            setRepeatCount(0);
        }
        
        /**
         * Follow mode: infinite repeats of zero length, so the transform is recomputed on every
         * frame from the live offset.
         */
        public void prepare()
        {
            finishingIn = false;
            finishingOut = false;
            setRepeatCount(Animation.INFINITE);
            setDuration(0);
        }
        
        /* so...we have more than one animation that we need to run and we only have one
         * ViewAnimator.  This basically takes care of all of the crud of starting/ending
         * animations based on the previous mGrabbed state of the object.
         */
        @Override
        protected void applyTransformation (float interpolatedTime,
                Transformation t)
        {
            if(finishingIn)
            {
                t.getMatrix().postTranslate(mOffsetX*(1 - interpolatedTime), 0);
            }
            else if(finishingOut)
            {
                // dest is the remaining distance, so the row ends a full width off screen: with
                // width 400 and offset 150 in the group list, dest is -550 and the row ends at
                // -400.
                float dest;
                if(mInGroup)
                    dest = -getWidth() - mOffsetX;
                else
                    dest = getWidth() - mOffsetX;
                
                t.getMatrix().postTranslate(mOffsetX + dest*interpolatedTime, 0);
            }
            else if (!mGrabbed)
            {
                t.getMatrix().reset();
            }
            else
            {
                // A partner trails one width behind the master: a master offset of 120 and a width
                // of 400 give -280 for a partner in the group list, or 520 otherwise.
                if(mMasterView != null)
                {
                    if(mInGroup)
                        mOffsetX = mMasterView.mOffsetX - getWidth();
                    else
                        mOffsetX = mMasterView.mOffsetX + getWidth();
                }
                t.getMatrix().postTranslate(mOffsetX, 0);
            } 
        }
    }
    
    private void grab ()
    {
        mGrabbed = true;
        // each grab starts from rest, not from where the last gesture ended
        mOffsetX = 0;
        mVelocityX = 0;
        // Keeps the parent from intercepting the rest of the gesture, so its moves reach
        // onTouchEvent instead.
        getParent().requestDisallowInterceptTouchEvent(true);
        
        // animate
        mGrabAnimation.prepare();
        startAnimation(mGrabAnimation);
        
        // inflate the slave
        if(mInGroup)
        {
            // The partner comes from the opposite list's layout; its own onFinishInflate finds its
            // views, so they can be filled in at once.
            mSlaveView = (GroupEditItemView) inflate(getContext(), R.layout.group_edit_split_out_item, null);
        }
        else
        {
            mSlaveView = (GroupEditItemView) inflate(getContext(), R.layout.group_edit_split_in_item, null);
        }
        mSlaveView.mGame = mGame;
        mSlaveView.mIcon.setImageDrawable(mGame.mIcon);
        mSlaveView.mTitle.setText(mGame.mName);
        mSlaveView.mInGroup = !mInGroup;
        mSlaveView.mCard = mCard;
        mSlaveView.mGrabbed = true;
        mSlaveView.mMasterView = this;

        // set up the animation for the slave
        mSlaveView.mGrabAnimation.prepare();
        mSlaveView.startAnimation(mSlaveView.mGrabAnimation);

        if(mInGroup)
        {
            // The card always gets the group-side row first, whichever row is the master.
            mCard.beginSlavedTransition(this, mSlaveView);
        }
        else
        {
            mCard.beginSlavedTransition(mSlaveView, this);
        }
    }

    private void release (boolean add)
    {
        // The activity is asked to eat all touches while the finish runs.
        mTransitioning = add;
        ((GameBrowserActivity) getContext()).eatAllTouches(true);
        // On add the master slides off and the partner settles into place; otherwise the master
        // returns and the partner slides away.
        mGrabAnimation.finish(!add);
        mSlaveView.mGrabAnimation.finish(add);
    }

    @Override 
    public boolean onInterceptTouchEvent (MotionEvent ev)
    {
        switch(ev.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            mFirstTouchX = ev.getX();
            break;

        case MotionEvent.ACTION_MOVE:
            float travel = ev.getX() - mFirstTouchX;
            // Flipped for group rows, so positive travel always means toward the other list.
            if(mInGroup) travel  = -travel;
            if(travel > X_GRAB_THRESHOLD)
            {
                grab();
                return true;
            }
            break;
        }

        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        if(!mGrabbed)
        {
            // Before a grab, events other than moves are consumed and ignored; a move past the
            // threshold grabs and is then tracked as the first move.
            if(event.getAction() != MotionEvent.ACTION_MOVE)
                return true;
            float travel = event.getX() - mFirstTouchX;
            if(mInGroup) travel  = -travel;
            if(travel <= X_GRAB_THRESHOLD)
                return true;
            // grabbed now; this move is handled below
            grab();
        }
            
        boolean ret = false;
        
        switch (event.getAction())
        {
        case MotionEvent.ACTION_UP:
            ret = true;
            boolean add = true;
            // The move is dropped when the last movement or the final offset points back toward
            // the row's own list.
            if((mInGroup && mVelocityX > 0)
                    || (!mInGroup && mVelocityX < 0)
                    || (mInGroup && mOffsetX > 0)
                    || (!mInGroup && mOffsetX < 0))
            {
                add = false;
            }
            
            // A slow release must pass half the width: with width 400, offset 150 and velocity 1
            // the row bounces back, while a velocity of 5 or an offset of 250 lets it move.
            if((Math.abs(mVelocityX) < 2) && Math.abs(mOffsetX) < (0.5f*getWidth()))
                add = false;

            release(add);
            break;
        case MotionEvent.ACTION_CANCEL:
            ret = true;
            release(false);
            break;
        case MotionEvent.ACTION_MOVE:
            ret = true;
            float newOffsetX = event.getX() - mFirstTouchX;
            mVelocityX = newOffsetX - mOffsetX;
            mOffsetX = newOffsetX;
            break;
        }
        
        if(!ret)
            ret = super.onTouchEvent(event);
        return ret;
    }
    
    @Override
    public void onClick (View v)
    {
        if(mCard.canTransition())
        {
            mCard.beginSimpleTransition(this);
            mTransitioning = true;
            setDisplayedChild(1);
        }
    }

    public void setCard (GroupEditCardSplit card)
    {
        mCard = card;
    }
    
    @Override
    public void onAnimationEnd (Animation animation)
    {
        if(animation == mGrabAnimation)
        {
            if(mSlaveView != null)
            {
                // Only the master has a partner; mInGroup XOR the add flag is the final
                // membership, so an added non-group row reports true and a removed group row
                // reports false.
                mCard.endSlavedTransition(mInGroup ^ mTransitioning);
                mSlaveView = null;
                mTransitioning = false;
            }
            else
            {
                mMasterView = null;
            }
            mGrabbed = false;
            clearAnimation();
        }
        else
        {
            // Any other end comes from the out animation; setGame clears mTransitioning, so an out
            // animation caused by rebinding ends no transition.
            if(mTransitioning)
            {
                mCard.endSimpleTransition();
                mTransitioning = false;
            }
        }
    }

    @Override
    public void onAnimationRepeat (Animation animation) {}

    @Override
    public void onAnimationStart (Animation animation) {}
}
