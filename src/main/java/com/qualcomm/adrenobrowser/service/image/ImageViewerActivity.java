package com.qualcomm.adrenobrowser.service.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Scroller;

import com.qualcomm.adrenobrowser.R;

/**
 * Full-screen viewer for one cached image named by the intent's data URL. It rotates the image to
 * suit the display and lets the user drag and fling to pan.
 */
public class ImageViewerActivity extends Activity implements View.OnClickListener {
  /**
   * The amount of time (250ms) between scrolls that triggers whether
   * scrolling should be smooth or not.
   */
  private static final int ANIMATED_SCROLL_GAP = 250; 
  private ImageView mView;
  String mUrl;
  /**
   * Size of the image as shown, in pixels. Swapped when the image is rotated, so layout and scroll
   * bounds use the rotated size.
   */
  int mW,mH;
  // True if smooth scrolling is enabled
  private boolean mSmoothScrollingEnabled;

  // Used to move to the destination point
  private Scroller mScroller;
  
  // Tracks the touch events.
  private VelocityTracker mVelocityTracker;

  // Time at which the last touch event happened
  private long mLastScroll;
  
  // Tracks touch events to see if they should not be forwarded to children.
  private boolean mIsBeingDragged;

  // Position of the last touch event
  private float mLastMotionY;
  private float mLastMotionX;
  
  // Keeps track of pointerId of where fling motion started
  private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
  
  // System configuration properties for touch events
  private int mMinimumVelocity;
  private int mMaximumVelocity;
  private int mTouchSlop;

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    ImageCache cache = new ImageCache(this);
    mUrl = intent.getDataString();
    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    setContentView(R.layout.image_viewer);

    mView = (ImageView) findViewById(R.id.image);
    // Only the disk cache is read, with no network fetch; a miss closes the viewer.
    Bitmap bmp = cache.get(mUrl);
    if (bmp == null) {
      // finish() returns normally, so the scroller setup below still runs.
      finish();
    } else {
      displayImage(bmp);
    }
    
    // Initialize the scrolling, fling properties
    mScroller = new Scroller(this);
    final ViewConfiguration vc = ViewConfiguration.get(this);
    mTouchSlop = vc.getScaledTouchSlop();
    mMinimumVelocity = vc.getScaledMinimumFlingVelocity();
    mMaximumVelocity = vc.getScaledMaximumFlingVelocity();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(0, R.anim.cur_out_fade);
  }
  
  void displayImage(Bitmap bmp) {
    mW = bmp.getWidth();
    mH = bmp.getHeight();
    float rotate = 0f;
    int iScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
    int iScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
    
    // only rotate if the screen is physically oriented in the opposite
    // direction of the screen shot and if the screen shot is larger than
    // the viewing area in its long dimension
    if (mW < mH && iScreenWidth > iScreenHeight) {
      // A portrait image on a landscape screen is turned -90 degrees, but only when it is taller
      // than the screen.
      if (mH > iScreenHeight) rotate = -90f;
    } else if (mW > mH && iScreenWidth < iScreenHeight) {
      if (mW > iScreenWidth) rotate = 90f;
    }
    if (rotate != 0f) {
      int swap = mH; mH = mW; mW = swap;
      Matrix mtx = new Matrix();
      // Rotating about (s/2, s/2), where s is the shorter side, keeps the result at the origin.
      // For example, an 800x480 image turned 90 degrees about (240, 240) covers 0..480 by 0..800.
      float center = 0.5f * Math.min(mW, mH);
      mtx.setRotate(rotate, center, center);
      mView.setImageMatrix(mtx);
    }
    mView.setImageBitmap(bmp);
    ViewGroup.LayoutParams params = mView.getLayoutParams();
    // The view is sized to the whole image, so scrolling can reveal the parts beyond the screen.
    params.width = mW;
    params.height = mH;
    mView.setLayoutParams(params);
    ImageButton close = (ImageButton) findViewById(R.id.button_close);
    close.setVisibility(View.VISIBLE);
    close.setOnClickListener(this);
  }
  
  private boolean canScroll() {
    return mW > mView.getWidth() || mH > mView.getHeight();
  }
  
  /**
   * Intercept touch events via dispatchTouchEvent.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // intercept non-start events after motion handling has started
    final int action = ev.getAction();
    // Once a drag is under way, moves go straight to onTouchEvent instead of through the view
    // hierarchy.
    if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
      return onTouchEvent(ev);
    }

    // set up touch state
    switch (action & MotionEvent.ACTION_MASK) {
    case MotionEvent.ACTION_DOWN: {
      mLastMotionX = ev.getX();
      mLastMotionY = ev.getY();
      mActivePointerId = ev.getPointerId(0);

      // A touch while the scroller is still running counts as a drag at once.
      mIsBeingDragged = !mScroller.isFinished();
      break;
    }

    case MotionEvent.ACTION_POINTER_DOWN: {
      break;
    }
    case MotionEvent.ACTION_MOVE:
      final int activePointerId = mActivePointerId;
      if (activePointerId != MotionEvent.INVALID_POINTER_ID) {

        final int pointerIndex = ev.findPointerIndex(activePointerId);
        // -1 means the tracked pointer is not present in this event.
        if (pointerIndex == -1) break;
        final float x = ev.getX(pointerIndex);
        final float y = ev.getY(pointerIndex);
        final int vdiffX = (int) Math.abs(x - mLastMotionX);
        final int vdiffY = (int) Math.abs(y - mLastMotionY);
        // A drag starts only beyond the touch slop, so taps are not treated as pans.
        final boolean xMoved = vdiffX > mTouchSlop;
        final boolean yMoved = vdiffY > mTouchSlop;
        if (xMoved || yMoved) {

          // start scrolling when the the gesture moves far enough away from
          // mLastMotion
          mIsBeingDragged = true;

          mLastMotionX = x;
          mLastMotionY = y;
        }
      }
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      mIsBeingDragged = false;
      mActivePointerId = MotionEvent.INVALID_POINTER_ID;
      break;
    case MotionEvent.ACTION_POINTER_UP:
      onSecondaryPointerUp(ev);
      break;
    }

    // forward events to onTouchEvent
    return super.dispatchTouchEvent(ev);
  }  
  
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Downs flagged as edge touches are left unhandled.
    if ((ev.getAction() == MotionEvent.ACTION_DOWN)
        && ev.getEdgeFlags() != 0) {
      // Don't handle edge touches immediately -- they may actually belong to
      // one of our descendants.
      return false;
    }

    if (mVelocityTracker == null) {
      mVelocityTracker = VelocityTracker.obtain();
    }
    mVelocityTracker.addMovement(ev);

    final int action = ev.getAction();

    switch (action & MotionEvent.ACTION_MASK) {
    case MotionEvent.ACTION_DOWN: {
      mIsBeingDragged = true;
      
      if (!mScroller.isFinished()) {
        mScroller.abortAnimation();
      }

      // Remember where the motion event started
      mLastMotionX = ev.getX();
      mLastMotionY = ev.getY();
      mActivePointerId = ev.getPointerId(0);
      break;
    }
    case MotionEvent.ACTION_MOVE: {
      if (!mIsBeingDragged) break;
      final int activePointerIndex = ev.findPointerIndex(mActivePointerId);
      if (activePointerIndex == -1) break;
      final float x = ev.getX(activePointerIndex);
      final float y = ev.getY(activePointerIndex);
      // Delta is last position minus current position, so the content moves along with the finger.
      int deltaX = (int) (mLastMotionX - x); 
      int deltaY = (int) (mLastMotionY - y);
      mLastMotionX = x;
      mLastMotionY = y;

      // Scroll to follow the motion event
      final int oldX = mView.getScrollX();
      final int oldY = mView.getScrollY();
      // clamp deltas
      if (oldX + deltaX < 0) {
        deltaX = 0 - oldX;
      }
      if (oldX + deltaX + mView.getWidth() > mW) {
        deltaX = mW - mView.getWidth() - oldX; 
      }
      if (oldY + deltaY < 0) {
        deltaY = 0 - oldY;
      }
      if (oldY + deltaY + mView.getHeight() > mH) {
        deltaY = mH - mView.getHeight() - oldY; 
      }
      mView.scrollBy(deltaX, deltaY);
      if (mView.getScrollX() != oldX + deltaX &&
          mView.getScrollY() != oldY + deltaY) {
        // cancel velocity if we've hit a 'wall'
        mVelocityTracker.clear();
      }
      break;
    }
    case MotionEvent.ACTION_UP:
      if (mIsBeingDragged) {
        final VelocityTracker velocityTracker = mVelocityTracker;
        // Velocity in pixels per second, since the unit is 1000 ms, capped at the system maximum
        // fling speed.
        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

        int initialVelocityX = (int) velocityTracker.getXVelocity();
        int initialVelocityY = (int) velocityTracker.getYVelocity();

        if ((Math.abs(initialVelocityX) > mMinimumVelocity || Math.abs(initialVelocityY) > mMinimumVelocity)) {
          // Negated because the scroll moves opposite to the finger's velocity.
          fling(-initialVelocityX, -initialVelocityY);
        }

        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
        mIsBeingDragged = false;

        if (mVelocityTracker != null) {
          mVelocityTracker.recycle();
          mVelocityTracker = null;
        }
      }
      break;
    case MotionEvent.ACTION_POINTER_DOWN:
      break;
    case MotionEvent.ACTION_POINTER_UP:
      onSecondaryPointerUp(ev);
      break;
    case MotionEvent.ACTION_CANCEL:
      if (mIsBeingDragged) {
        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
        mIsBeingDragged = false;

        if (mVelocityTracker != null) {
          mVelocityTracker.recycle();
          mVelocityTracker = null;
        }
      }
      break;
    }
    return true;
  }

  private void onSecondaryPointerUp(MotionEvent ev) {
    // Index of the pointer that went up, taken from the action's pointer-index bits.
    final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    final int pointerId = ev.getPointerId(pointerIndex);
    if (pointerId == mActivePointerId) {
      // This was our active pointer going up. Choose a new
      // active pointer and adjust accordingly.
      final int newPointerIndex = 
      (pointerIndex == 0) ? 1 : 0;
      mLastMotionX = ev.getX(newPointerIndex);
      mLastMotionY = ev.getY(newPointerIndex);
      mActivePointerId = ev.getPointerId(newPointerIndex);
      if (mVelocityTracker != null) {
        // Clearing the tracker stops the switch to another finger from being read as motion.
        mVelocityTracker.clear();
      }
    }
    
  }
  private void doScroll(int dx, int dy) {
    if (mSmoothScrollingEnabled) {
      smoothScrollBy(dx, dy);
    } else {
      mView.scrollBy(dx, dy);
    }    
  }
  private void smoothScrollBy(int dx, int dy) {
    if ((AnimationUtils.currentAnimationTimeMillis() - mLastScroll) > ANIMATED_SCROLL_GAP) {
      // Find out how far we can scroll in the x/y axis before we start the
      // scroll
      final int rightBound = mView.getWidth();
      final int bottomBound = mView.getHeight();
      final int maxX = Math.max(0, mW - rightBound);
      final int maxY = Math.max(0, mH - bottomBound);
      final int scrollX = mView.getScrollX();
      final int scrollY = mView.getScrollY();
      dx = Math.max(0, Math.min(scrollX + dx, maxX)) - scrollX;
      dy = Math.max(0, Math.min(scrollY + dy, maxY)) - scrollY;

      mScroller.startScroll(scrollX, scrollY, dx, dy);
      mView.invalidate();
    } else {
      if (!mScroller.isFinished()) {
        mScroller.abortAnimation();
      }
      mView.scrollBy(dx, dy);
    }
    mLastScroll = AnimationUtils.currentAnimationTimeMillis();    
  }
  private void fling(int velocityX, int velocityY) {
    mScroller.fling(mView.getScrollX(), mView.getScrollY(), velocityX, velocityY, 0, Math.max(0, mW - mView.getWidth()), 0, Math.max(0, mH - mView.getHeight()));
    mView.invalidate();
  }
  
  @Override
  public void onClick(View v) {
    finish();
    // Called after finish() so the exit uses the fade-out animation with no enter animation.
    overridePendingTransition(0, R.anim.cur_out_fade);

  }
}
