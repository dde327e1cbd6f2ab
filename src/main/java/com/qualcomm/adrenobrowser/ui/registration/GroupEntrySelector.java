/*
 * Shows one installed game as a selectable row with a display name, the game's icon in two image
 * slots, in and out tap buttons, and up and down arrows. setChosen swaps which tap button and
 * which icon slot are visible, and shows or removes the arrows. onClick turns taps into Listener
 * callbacks carrying the game, its row position and, for moves, the row's vertical offset inside
 * its parent. The child views are looked up once in onFinishInflate, so the row must come from a
 * layout holding those ids before setGame, setChosen or the setCanMove methods run.
 */
package com.qualcomm.adrenobrowser.ui.registration;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.games.InstalledGame;

public class GroupEntrySelector extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives the row's actions. out, up and down also get the position last passed to setGame,
     * and up and down get the pixel offset computed by getOffsetInParent.
     */
    public interface Listener {
        void in(InstalledGame game);
        void out(InstalledGame game, int position);
        void up(InstalledGame game, int position, int offset);
        void down(InstalledGame game, int position, int offset);
    }

    /**
     * One Rect shared by every row, used for both global rectangle reads in getOffsetInParent.
     */
    private static final Rect scratchRect = new Rect();
    private TextView mDisplayName;
    private Button mTapIn, mTapOut;
    private ImageView mImageIn, mImageOut;
    private InstalledGame mTarget;
    private int mPosition;
    /**
     * Starts false, so a fresh row counts as not chosen until setChosen is called. onClick uses it
     * to drop repeat taps on the same button.
     */
    private boolean mChosen;
    private ImageButton mRightImageUp;
    private ImageButton mRightImageDown;
    private Listener mListener;

    public GroupEntrySelector(Context context) {
        super(context);
    }

    public GroupEntrySelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GroupEntrySelector(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        mTapIn = (Button) this.findViewById(R.id.in_tap);
        mTapOut = (Button) this.findViewById(R.id.out_tap);
        mImageIn = (ImageView) this.findViewById(R.id.in_image);
        mImageOut = (ImageView) this.findViewById(R.id.out_image);
        mRightImageUp = (ImageButton) this.findViewById(R.id.right_image_up);
        mRightImageDown = (ImageButton) this.findViewById(R.id.right_image_down);
        mDisplayName = (TextView) this.findViewById(R.id.suggest_name);

        mTapIn.setOnClickListener(this);
        mTapOut.setOnClickListener(this);
        mRightImageUp.setOnClickListener(this);
        mRightImageUp.setFocusable(true);
        mRightImageDown.setOnClickListener(this);
        mRightImageDown.setFocusable(true);

        super.onFinishInflate();
    }

    /**
     * INVISIBLE keeps the arrow's space in the layout, unlike the GONE that setChosen(false)
     * applies, so hiding an arrow here does not shift the rest of the row.
     */
    public void setCanMoveUp(boolean can) {
        if (can) {
            mRightImageUp.setVisibility(View.VISIBLE);
        }
        else {
            mRightImageUp.setVisibility(View.INVISIBLE);
        }
    }

    public void setCanMoveDown(boolean can) {
        if (can) {
            mRightImageDown.setVisibility(View.VISIBLE);
        }
        else {
            mRightImageDown.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * game must be non-null because its name and icon are read at once. The same Drawable goes to
     * both image slots, and setChosen decides which slot is visible.
     */
    public void setGame(InstalledGame game, int position) {
        mTarget = game;
        mPosition = position;
        mDisplayName.setText(game.mName);
        Drawable icon = game.mIcon;
        mImageIn.setImageDrawable(icon);
        mImageOut.setImageDrawable(icon);
    }

    /**
     * Gives the row's top relative to the parent's content area: the row's global top minus the
     * parent's global top minus the parent's top padding, e.g. 340 - 100 - 8 = 232. The row's top
     * is copied into myTop before the shared Rect is overwritten with the parent's rectangle.
     */
    private int getOffsetInParent() {
        ViewGroup parent = (ViewGroup) getParent();
        this.getGlobalVisibleRect(scratchRect);
        int myTop = scratchRect.top;
        parent.getGlobalVisibleRect(scratchRect);
        int parentTop = scratchRect.top;
        int padding = parent.getPaddingTop();
        return myTop - parentTop - padding;
    }

    @Override
    public void onClick(View v) {
        // With no listener set every tap is ignored, and the chosen state is not toggled either.
        if (mListener != null) {
            switch (v.getId()) {
            case R.id.in_tap:
                // Only an unchosen row reacts, so a second tap on the in button does not call in
                // twice. The out case mirrors this for chosen rows.
                if (!mChosen) {
                    setChosen(true);
                    mListener.in(mTarget);
                }
                break;
            case R.id.out_tap:
                if (mChosen) {
                    setChosen(false);
                    mListener.out(mTarget, mPosition);
                }
                break;
            case R.id.right_image_up:
                mListener.up(mTarget, mPosition, getOffsetInParent());
                break;
            case R.id.right_image_down:
                mListener.down(mTarget, mPosition, getOffsetInParent());
                break;

            }
        }
    }

    public boolean isChosen() {
        return mChosen;
    }

    public InstalledGame getTarget() {
        return mTarget;
    }

    public void setChosen(boolean chosen) {
        mChosen = chosen;
        if (chosen) {
            mTapIn.setVisibility(View.INVISIBLE);
            mTapOut.setVisibility(View.VISIBLE);
            mImageIn.setVisibility(View.VISIBLE);
            mImageOut.setVisibility(View.INVISIBLE);
            mRightImageUp.setVisibility(View.VISIBLE);
            mRightImageDown.setVisibility(View.VISIBLE);
        }
        else {
            mTapIn.setVisibility(View.VISIBLE);
            mTapOut.setVisibility(View.INVISIBLE);
            mImageIn.setVisibility(View.INVISIBLE);
            mImageOut.setVisibility(View.VISIBLE);
            mRightImageUp.setVisibility(View.GONE);
            mRightImageDown.setVisibility(View.GONE);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
