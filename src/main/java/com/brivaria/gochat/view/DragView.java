/*
 * Implements a drag panel: the user drags it vertically by touch, and on release it animates fully
 * open or fully closed. setDragView must run first. It records the starting paddings and the
 * movement range, and attaches the touch listener. During a drag, ACTION_MOVE calls moveTo, which
 * repositions the panel and its "moving views" by rewriting their padding. On release, either
 * toggleDragView (for a click) or animateRelease (for a fling) plays TranslateAnimations toward
 * mAbsoluteMax or mAbsoluteMin, and the sign of the last finger step picks the direction. When the
 * animation ends, a posted moveTo commits the final padding. Visibility is published through the
 * key-value-observable mIsVisible; listeners and an optional mediator can veto or extend the
 * movement.
 */
package com.brivaria.gochat.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.kvo.BooleanObservable;
import com.brivaria.kvo.KeyValueObservable;
import com.brivaria.kvo.KeyValueObservingHelper;

import java.util.Observer;

/**
 * Observers register through addObserver using property names such as PROPERTY_IS_VISIBLE; the
 * only observable state shown here is mIsVisible.
 */
public class DragView extends FrameLayout implements KeyValueObservable {
    /**
     * Reached only through the private onStartMoving wrapper. That wrapper asks this listener only
     * when the move goes toward the top or the panel is not yet visible.
     */
    public interface OnStartMovingListener {
        /**
         * Triggered before starting to move the view. Returning false prevents the
         * movement of the view.
         */
        public boolean onStartMoving(boolean animate, boolean toTop);
    }

    /**
     * Fired from onReleaseTouch only while the panel is not yet dragged open; click is true when
     * the release qualified as a click rather than a fling.
     */
    public interface OnOpenListener {
        /**
         * Triggered when the user opens the drag view by touching it.
         */
        public void onOpen(boolean click);
    }

    private static String TAG = GtokApplication.getDebugTag(DragView.class);
    /**
     * Any long modulo 1 is 0, so the sampling test in ACTION_MOVE passes on every move event. This
     * value is also passed as diffTime to animateRelease, where it becomes the divisor of the
     * pixel step.
     */
    private static final int TIME_INTERVAL_TOUCH_CHECK = 1;
    public static final byte DRAG_MOVE_FROM_TOP = 1;
    public static final byte DRAG_MOVE_FROM_BOTTOM = 0;
    public static final byte DRAG_ORIENTATION_VERTICAL = 0;
    public static final byte DRAG_ORIENTATION_HORIZONTAL = 1;
    public static final int ANIM_DURATION_TRANSLATE = 400;
    public static final float MAX_SPEED_TRANSLATE_ANIM = 0.16666667F;
    private static final int ANIM_DURATION_BOUNCE = 150;
    /**
     * Overshoot applied to the first moving view before the bounce steps bring it back; the three
     * bounce steps in addBounceAnimation add up to exactly this many pixels.
     */
    private static final int BOUNCE_PX = 30;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * The click box is centred on the touch-down point, so the release must land strictly within
     * 50 px of it on each axis.
     */
    private static final int CLICK_TOUCH_AREA_X = 100;
    private static final int CLICK_TOUCH_AREA_Y = 100;
    private static final long CLICK_DETECTION_THRESHOLD = 400;
    /**
     * Used as the upper cap of the dimming alpha in setAlphaView and as the fade target in
     * animateAlpha.
     */
    private static final float MIN_ALPHA = 0.8F;

    /** KVO property names **/
    public static String PROPERTY_IS_VISIBLE = "mIsVisible";

    private byte mDragOrientation = DRAG_ORIENTATION_VERTICAL;
    private byte mMovingViewOrigin = DRAG_MOVE_FROM_TOP;
    private boolean mIsAnimating = false;
    /**
     * moveTo stores the most recent clamped padding of the first moving view here;
     * getTranslateAnims reads it to work out how far that view has already travelled.
     */
    private int mMovingViewLastPadding = -1;
    private int mMovingViewInitialPadding = -1;
    /**
     * Baseline padding for the current gesture. The value -1 tells moveTo to derive a fresh
     * baseline from the finger position on its next call.
     */
    private int mMovingViewLastInitialPadding = 0;
    /**
     * Padding given to the secondary moving views on the first moveTo of a gesture; later calls
     * add the scaled padding change to it.
     */
    private int mMovingViewSecondaryInitialPadding = 0;
    private int mDragViewPaddingTop = 0;
    private int mDragViewPaddingBottom = 0;
    private int mDragViewPaddingLeft = 0;
    private int mDragViewPaddingRight = 0;
    private int mDragViewLastPadding = 0;
    /**
     * Movement range of the drag: a release position is clamped into [mAbsoluteMin, mAbsoluteMax],
     * and a move is ignored when the finger's distance from its start falls outside it.
     */
    private int mAbsoluteMax;
    private int mAbsoluteMin;
    /**
     * Finger Y at the first moveTo of a gesture; -1 means no gesture is in progress.
     */
    private int mFirstTouchPos = -1;
    private int mLastTouchDownX = 0;
    private int mLastTouchDownY = 0;
    private long mLastTouchDownMillis = 0;
    /**
     * Multiplier applied to positions and padding changes for every moving view after the first,
     * so those views travel at a different rate.
     */
    private float mMovingFactor = 1.30f;
    private boolean mBounceUp = true;
    private boolean mBounceDown = true;
    private int mMinPadding = 0;
    /**
     * Heights of the bands at the top and bottom of the drag view that still accept a touch-down
     * while the panel is open; -1 in both disables the restriction.
     */
    private int mTouchableAreaBottomPx = 0;
    private int mTouchableAreaTopPx = 0;
    /**
     * Extra distance added to the closing animation of the first moving view when the panel has to
     * disappear, so it slides further past the closed position.
     */
    private int mVisiblePx = 0;
    private View mAlphaView;
    private OnOpenListener mOpenListener;
    private Activity mParentActivity;
    private View mDragView;
    private View[] mMovingViews;
    private int[] mMovingViewsPaddingDelta;
    private OnStartMovingListener mOnStartMovingListener;
    private DragViewMediator mMediator = null;
    private boolean mIsDragged = false;
    /**
     * Flipped to true when a drag or opening animation starts and back to false on close or reset;
     * observers registered for PROPERTY_IS_VISIBLE follow it.
     */
    private BooleanObservable mIsVisible = new BooleanObservable(false);

    // last position of the finger in move events
    private float mLastTouchX = -1;
    private float mLastTouchY = -1;

    // last values of the finger touch that has been considered valid to move the
    // view to
    private float mLastTouchFixedX = -1;
    private float mLastTouchFixedY = -1;

    /**
     * Last per-event finger step on each axis. Its sign decides the release direction: positive
     * opens toward mAbsoluteMax, negative closes toward mAbsoluteMin, and zero produces no
     * animation.
     */
    private float mLastTouchIntervalX = -1;
    private float mLastTouchIntervalY = -1;
    /**
     * Masked action of the last event seen by the touch listener; isBeingTouched combines it with
     * mActivePointerId.
     */
    private int mLastTouchAction = -1;
    /**
     * Starts at 0 rather than INVALID_POINTER_ID; until the first event, isBeingTouched stays
     * false only because mLastTouchAction is still -1.
     */
    private int mActivePointerId = 0;
    /**
     * Window Y of this layout, captured in onMeasure; the capture is retried on each measure while
     * the stored value is 0 or less.
     */
    private int mOffsetY = -1;

    public DragView(Context context) {
        super(context);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * In vertical mode the y passed in is the finger's distance from its reference point (see
     * ACTION_MOVE), not a raw coordinate; horizontal mode tests x against the same range.
     */
    private boolean outOfRange(float x, float y) {
        return (mDragOrientation == DRAG_ORIENTATION_VERTICAL && (y > mAbsoluteMax || y < mAbsoluteMin))
                || (mDragOrientation == DRAG_ORIENTATION_HORIZONTAL && (x > mAbsoluteMax || x < mAbsoluteMin));
    }

    /**
     * Both limits are strict. For a down at (200, 300) within 400 ms, an up at (240, 320) counts
     * as a click, but an up at (250, 320) does not, because 250 is not below 200 + 50.
     */
    private boolean isClick(int x, int y, int lastKnownX, int lastKnownY, long lastTouchDownMillis) {
        return ((System.currentTimeMillis() - lastTouchDownMillis) < CLICK_DETECTION_THRESHOLD)
                && (x > lastKnownX - CLICK_TOUCH_AREA_X / 2)
                && (x < lastKnownX + CLICK_TOUCH_AREA_X / 2)
                && (y > lastKnownY - CLICK_TOUCH_AREA_Y / 2)
                && (y < lastKnownY + CLICK_TOUCH_AREA_Y / 2);
    }

    /**
     * Returns true to mean "veto". That happens only when a listener is set, the move is toward
     * the top or the panel is not visible, and the listener answers false. Callers stop moving
     * when this is true.
     */
    private boolean onStartMoving(boolean animate, boolean toTop) {
        return mOnStartMovingListener != null && (toTop || !mIsVisible.get()) && !mOnStartMovingListener.onStartMoving(animate, toTop);
    }

    public void setMediator(DragViewMediator m) {
        mMediator = m;
    }

    private void toggleDragView() {
        toggleDragView(false);
    }

    /**
     * Ignored while an animation runs or a finger is down. An open panel gets a step of -1 and
     * animates from max to min; a closed panel gets +1 and animates from min to max, each with a
     * 100 ms diffTime. mIsDragged is set here before the animation ends, and onAnimationEnd sets
     * the same value again.
     */
    private void toggleDragView(boolean hide) {
        if (!mIsAnimating && !isBeingTouched()) {
            if (mIsDragged) {
                mLastTouchIntervalX = mLastTouchIntervalY = -1;
                animateRelease(mAbsoluteMax, mAbsoluteMax, ANIM_DURATION_TRANSLATE / 4, hide);
                mIsDragged = false;
            } else {
                mLastTouchIntervalX = mLastTouchIntervalY = 1;
                animateRelease(mAbsoluteMin, mAbsoluteMin, ANIM_DURATION_TRANSLATE / 4, false);
                mIsDragged = true;
            }
        }
    }

    /**
     * True only between a DOWN and the following UP or CANCEL, while the pointer was accepted by
     * ACTION_DOWN.
     */
    public boolean isBeingTouched() {
        return mActivePointerId != INVALID_POINTER_ID && (mLastTouchAction == MotionEvent.ACTION_DOWN || mLastTouchAction == MotionEvent.ACTION_MOVE);
    }

    /**
     * Must run before any touch, show or hide, since those read the fields set here. movingViews
     * must hold at least one view; index 0 is the primary view, whose padding drives the others.
     */
    public void setDragView(View slideView, View[] movingViews, View alphaView,
                            byte orientation, Activity a, int absoluteMin, int absoluteMax, int minPadding, byte movingViewOrigin,
                            float movingFactor,
                            boolean bounceUp, boolean bounceDown,
                            int touchableAreaTopPx, int touchableAreaBottomPx,
                            int visibilePx) {

        mDragView = slideView;
        // Only the drag view is null-checked; movingViews and the activity are used without checks
        // later.
        if (mDragView == null) {
            throw new IllegalArgumentException();
        }
        mVisiblePx = visibilePx;

        mDragViewPaddingBottom = mDragView.getPaddingBottom();
        mDragViewPaddingLeft = mDragView.getPaddingLeft();
        mDragViewPaddingRight = mDragView.getPaddingRight();
        mDragViewPaddingTop = mDragView.getPaddingTop();

        mAlphaView = alphaView;
        if (mAlphaView != null) {
            // The dimming view starts hidden, and tapping it closes the panel with an animation.
            mAlphaView.setVisibility(View.GONE);
            mAlphaView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hide(true);
                }
            });
        }

        mTouchableAreaBottomPx = touchableAreaBottomPx;
        mTouchableAreaTopPx = touchableAreaTopPx;

        // The primary view's padding on the side opposite its origin is the fully closed state;
        // moveTo never lets the padding exceed it.
        mMovingViewInitialPadding = movingViewOrigin == DRAG_MOVE_FROM_TOP
                ? movingViews[0].getPaddingBottom()
                : movingViews[0].getPaddingTop();

        mMovingViewsPaddingDelta = new int[movingViews.length];
        for (int i = 0; i < movingViews.length; i++) {
            // Offset of each view's padding relative to view 0. For example, 500 px for view 0 and
            // 120 px for view i gives 380; in FROM_BOTTOM mode moveTo subtracts this offset so
            // each view keeps its spacing.
            mMovingViewsPaddingDelta[i] = movingViewOrigin == DRAG_MOVE_FROM_TOP
                    ? movingViews[0].getPaddingBottom() - movingViews[i].getPaddingBottom()
                    : movingViews[0].getPaddingTop() - movingViews[i].getPaddingTop();
        }
        mMinPadding = minPadding;

        mMovingViews = movingViews;
        mMovingViewOrigin = movingViewOrigin;

        // Touches are tracked on the supplied drag view, not on this layout itself.
        mDragView.setOnTouchListener(new OnTouchDragViewListener());
        mDragOrientation = orientation;
        // The maximum can never exceed the primary view's starting padding less 30 px. For
        // example, absoluteMax 600 with padding 500 gives 470.
        mAbsoluteMax = Math.min(absoluteMax, mMovingViewInitialPadding) - 30;
        mAbsoluteMin = absoluteMin;

        mBounceUp = bounceUp;
        mBounceDown = bounceDown;

        mMovingFactor = movingFactor;

        mParentActivity = a;

        // Seeds the gesture baseline with the initial padding and publishes the not-visible state.
        resetValues();
    }

    public int getMaxPxMoving() {
        return mAbsoluteMax;
    }

    /**
     * Sets mMovingViewLastInitialPadding to the initial padding instead of -1, so the next moveTo
     * reuses that baseline rather than deriving one from the finger position.
     */
    private void resetValues() {
        mMovingViewLastInitialPadding = mMovingViewInitialPadding;
        mMovingViewLastPadding = mMovingViewInitialPadding;
        mMovingViewSecondaryInitialPadding = 0;
        mLastTouchDownX = 0;
        mLastTouchDownY = 0;
        mIsDragged = false;
        mLastTouchX = -1;
        mLastTouchY = -1;
        mLastTouchIntervalX = -1;
        mLastTouchIntervalY = -1;
        mFirstTouchPos = -1;
        mDragViewLastPadding = 0;
        mIsVisible.set(false);
    }

    /**
     * The -1 sentinels are set before moveTo so that the snap to mAbsoluteMin derives its baseline
     * from that position. resetValues then restores the normal baseline, and any running or filled
     * animations are cleared.
     */
    private void resetDragView() {
        mFirstTouchPos = -1;
        mMovingViewLastInitialPadding = -1;
        moveTo(mAbsoluteMin, mAbsoluteMin);

        resetValues();
        if (mAlphaView != null) {
            mAlphaView.setVisibility(View.GONE);
        }

        for (int i = 0; i < mMovingViews.length; i++) {
            mMovingViews[i].clearAnimation();
            if (i > 0) {
                // the first moving view was already moved to the min point, reset the padding
                // of all the others
                mMovingViews[i].setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Only the vertical branch does anything; a horizontal orientation leaves every view
     * untouched.
     */
    private void moveTo(float x, float y) {
        int[] parentLocation = new int[2];
        getLocationInWindow(parentLocation);

        x = x - parentLocation[0];

        if (mDragOrientation == DRAG_ORIENTATION_HORIZONTAL) {
        } else {
            // The first call of a gesture records where the finger started; later calls measure
            // their displacement from this point.
            if (mFirstTouchPos == -1) {
                mFirstTouchPos = (int) y;
            }

            int lastInitialPadding;
            int paddingRegularViews = -1;
            if (mMovingViewLastInitialPadding == -1) { // last = first
                // The baseline is chosen so that newPadding equals initial minus y on the first
                // call. For example, initial 500 and y 120 give 380. A later y of 170 yields 380 -
                // 50 = 330.
                lastInitialPadding = -(int) y + mMovingViewInitialPadding;
                // Secondary views start at the scaled finger position. With a factor of 1.3 and y
                // of 120 this is 156, which is kept as their base for the rest of the gesture.
                paddingRegularViews = (int) (mMovingFactor * y);
                mMovingViewSecondaryInitialPadding = paddingRegularViews;
            } else {
                lastInitialPadding = mMovingViewLastInitialPadding;
            }

            // Clamped into [mMinPadding, initial padding], so the primary view can neither pass
            // its closed padding nor shrink below the configured minimum.
            int newPadding = lastInitialPadding - ((int) y - mFirstTouchPos);
            if (newPadding < mMinPadding) {
                newPadding = mMinPadding;
            } else if (newPadding > mMovingViewInitialPadding) {
                newPadding = mMovingViewInitialPadding;
            }
            mMovingViewLastInitialPadding = lastInitialPadding;

            // The drag view follows the finger by taking y as its top padding; its other paddings
            // stay as captured in setDragView.
            mDragView.setPadding(mDragViewPaddingLeft, (int) y, mDragViewPaddingRight, mDragViewPaddingBottom);
            // adjust the padding of the first moving view
            mMovingViews[0].setPadding(0,
                    mMovingViewOrigin == DRAG_MOVE_FROM_BOTTOM ?
                            newPadding : 0,
                    0,
                    mMovingViewOrigin == DRAG_MOVE_FROM_TOP ?
                            newPadding : 0);
            // adjust the padding of the rest of the moving views
            if (paddingRegularViews == -1) {
                // Secondary views move by the scaled change of the primary padding. Continuing the
                // example: 156 + (380 - 330) * 1.3 = 221.
                paddingRegularViews = mMovingViewSecondaryInitialPadding + (int) ((mMovingViewLastInitialPadding - newPadding) * mMovingFactor);
            }
            for (int i = 1; i < mMovingViews.length; i++) {
                mMovingViews[i].setPadding(0,
                        mMovingViewOrigin == DRAG_MOVE_FROM_TOP ?
                                Math.max(0, paddingRegularViews) : 0,
                        0,
                        mMovingViewOrigin == DRAG_MOVE_FROM_BOTTOM ?
                                (newPadding - mMovingViewsPaddingDelta[i]) : 0);
            }
            mMovingViewLastPadding = newPadding;
            mDragViewLastPadding = (int) y;
        }
    }

    /**
     * Alpha is the fraction of the full padding range already travelled, capped at MIN_ALPHA. For
     * example, initial 500, minimum 100 and new 300 give 200/400 = 0.5. A new padding equal to the
     * initial one gives 0, which removes the view from layout.
     */
    private void setAlphaView(int newPadding) {
        if (mAlphaView != null) {
            float newAlpha = Math.min(
                    MIN_ALPHA,
                    Math.abs(mMovingViewInitialPadding - newPadding)
                            / (1f * Math.abs((mMovingViewInitialPadding - mMinPadding))));
            mAlphaView.setAlpha(newAlpha);
            if (newAlpha == 0) {
                mAlphaView.setVisibility(View.GONE);
            } else {
                mAlphaView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keeps trying until a positive window Y has been captured; once captured, the value is
        // not refreshed on later measures.
        if (mOffsetY <= 0) {
            int[] parentLocation = new int[2];
            getLocationInWindow(parentLocation);
            mOffsetY = parentLocation[1];
        }
    }

    /**
     * Without a mediator the panel never disappears on close unless hide is requested explicitly.
     */
    private boolean hasToDisappear() {
        return mMediator != null ?
                mMediator.hasToDisappear(this)
                : false;
    }

    private void setDisappearingViewsGone() {
        if (mMediator != null) {
            View[] disappearingViews = mMediator.getDisappearingViews(this);
            if (disappearingViews != null) {
                for (int i = 0; i < disappearingViews.length; i++) {
                    disappearingViews[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns true only when an animation actually started. It returns false when the step is
     * zero, when the primary view is already at its target, or when the start listener vetoes. A
     * zero diffTime falls back to 100 ms.
     */
    private boolean animateRelease(float x, float y, long diffTime, boolean hide) {
        long speed = diffTime != 0 ? diffTime : ANIM_DURATION_TRANSLATE / 4;
        final boolean disappear = hide || hasToDisappear();

        // clamp the release position to the allowed range
        Animation[] anims;
        if (mDragOrientation == DRAG_ORIENTATION_HORIZONTAL) {
            x = Math.max(mAbsoluteMin, Math.min(x, mAbsoluteMax));
            anims = getHorizontalAnims(x, mLastTouchIntervalX, speed, disappear);
        } else {
            y = Math.max(mAbsoluteMin, Math.min(y, mAbsoluteMax));
            anims = getVerticalAnims(y, mLastTouchIntervalY, speed, disappear);
        }
        final float interval = mDragOrientation == DRAG_ORIENTATION_HORIZONTAL
                ? mLastTouchIntervalX
                : mLastTouchIntervalY;

        // A zero step or an already-placed primary view yields nothing to play; the gesture
        // baseline is still cleared so the next drag starts fresh.
        if (anims == null || anims[0] == null) {
            mFirstTouchPos = -1;
            mMovingViewLastInitialPadding = -1;
            return false;
        }

        // begin the animation
        if (!onStartMoving(true, interval < 0)) {
            // The listener is attached to the primary view's animation only, so its end callback
            // marks the end of the whole movement.
            anims[0].setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (interval > 0) {
                        mIsVisible.set(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A Handler created here runs the posted work on the current thread's looper.
                    Handler h = new Handler();
                    // move to the estimated position at the end of the
                    // animation
                    final int toY = interval > 0 ?
                            mAbsoluteMax : mAbsoluteMin;
                    final int toX = interval > 0 ?
                            mAbsoluteMax : mAbsoluteMin;
                    // The filled animation only transforms the drawing. The posted runnable moves
                    // the real paddings to the end point, stores that padding as the next
                    // gesture's baseline and clears the animations. Only then does it release
                    // mIsAnimating, so touches stay ignored until the layout matches the picture.
                    h.post(new Runnable() {

                        @Override
                        public void run() {
                            moveTo(toX, toY);
                            mMovingViewLastInitialPadding = mMovingViewLastPadding;
                            mFirstTouchPos = -1;
                            for (int i = 0; i < mMovingViews.length; i++) {
                                mMovingViews[i].clearAnimation();
                            }
                            mIsAnimating = false;
                        }
                    });
                    // A step is never zero here, because a zero step returns before any listener
                    // is attached. Closing may also hide this layout and the primary view when
                    // disappearing was requested or demanded by the mediator.
                    if (interval < 0) {
                        mIsDragged = false;
                        if (disappear) {
                            setVisibility(View.GONE);
                            mMovingViews[0].setVisibility(View.GONE);
                        }
                        mIsVisible.set(false);
                        if (mAlphaView != null) {
                            mAlphaView.setVisibility(View.GONE);
                        }
                    } else if (interval > 0) {
                        mIsDragged = true;
                        if (mAlphaView != null) {
                            mAlphaView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            // Set before the animations start so the touch listener ignores every event during the
            // movement; the sentinels make the committing moveTo derive a fresh baseline.
            mIsAnimating = true;
            mFirstTouchPos = -1;
            mMovingViewLastInitialPadding = -1;
            for (int i = 0; i < anims.length; i++) {
                if (anims[i] != null) {
                    // Entries are null for secondary views that already sit at their target, so
                    // only the views that must travel are animated.
                    mMovingViews[i].startAnimation(anims[i]);
                }
            }
            setDisappearingViewsGone();
            return true;
        }
        return false;
    }

    /**
     * A view animation does not change the view's alpha property, so the end callback writes the
     * final alpha and visibility itself. Needs a non-null mAlphaView.
     */
    @SuppressWarnings("unused")
    private void animateAlpha(final float diffPx) {
        AlphaAnimation alphaAnim = new AlphaAnimation(mAlphaView.getAlpha(),
                diffPx >= 0 ? MIN_ALPHA : 0);
        alphaAnim.setDuration(5850);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (diffPx >= 0) {
                    mAlphaView.setVisibility(View.VISIBLE);
                    mAlphaView.setAlpha(MIN_ALPHA);
                } else {
                    mAlphaView.setVisibility(View.GONE);
                    mAlphaView.setAlpha(0);
                }
            }
        });
        mAlphaView.startAnimation(alphaAnim);
    }

    /**
     * Chooses the end point by the sign of the step: positive goes to max, negative to min with
     * the extra hide distance, and zero returns null.
     */
    private Animation[] getHorizontalAnims(float fromX, float diffPx, long diffTime,
                                           boolean hide) {
        if (diffPx > 0) {
            return getTranslateAnims(fromX, mAbsoluteMax,
                    0, 0, Math.abs((long) diffPx / diffTime), 0);
        } else if (diffPx < 0) {
            return getTranslateAnims(fromX, mAbsoluteMin, 0, 0,
                    Math.abs((long) diffPx / diffTime),
                    hide ? -mVisiblePx : 0);
        }
        return null;
    }

    /**
     * Vertical counterpart with the same sign rule; only a close toward mAbsoluteMin receives the
     * -mVisiblePx extra when hiding.
     */
    private Animation[] getVerticalAnims(float fromY, float diffPx, long diffTime,
                                         boolean hide) {
        if (diffPx > 0) {
            return getTranslateAnims(0, 0, fromY, mAbsoluteMax,
                    Math.abs((long) diffPx / diffTime), 0);
        } else if (diffPx < 0) {
            return getTranslateAnims(0, 0, fromY, mAbsoluteMin,
                    Math.abs((long) diffPx / diffTime),
                    hide ? -mVisiblePx : 0);
        }
        return null;
    }

    private Animation[] getTranslateAnims(float fromX, float toX,
                                          float fromY, float toY, long speed, int extraPx) {
        // Target of the primary view is the end position less what it has already moved. For
        // example, toY 470, initial 500 and last padding 330 give 470 - 170 = 300.
        int newPos = (int) toY - (mMovingViewInitialPadding - mMovingViewLastPadding);
        int[] movingViewLocation = new int[2];
        mMovingViews[0].getLocationInWindow(movingViewLocation);
        Animation newAnim = null;
        Animation[] anims = new Animation[mMovingViews.length];
        for (int i = 0; i < mMovingViews.length; i++) {
            mMovingViews[i].getLocationInWindow(movingViewLocation);
            if (i > 0) {
                // Secondary views target the scaled end position less their current top padding,
                // matching the scaling used in moveTo.
                newPos = (int) (mMovingFactor * toY) - mMovingViews[i].getPaddingTop();
            }
            if (newPos != (movingViewLocation[1])) {
                boolean isHardwareAccelerated =
                        GtokApplication.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                                && isHardwareAccelerated();
                // Bounce runs only with hardware acceleration, and only in the enabled direction:
                // down when fromY is below toY, up when fromY is above it.
                boolean hasToBounce = isHardwareAccelerated
                        && ((mBounceDown && fromY < toY)
                        || (mBounceUp && fromY > toY));
                if (i == 0 && hasToBounce) {
                    // The primary view overshoots its target by BOUNCE_PX in the direction of
                    // travel. For example, a target of 300 above the current spot becomes 270.
                    if (newPos < movingViewLocation[1] + mMovingViews[0].getPaddingBottom()) {
                        newPos -= BOUNCE_PX;
                    } else {
                        newPos += BOUNCE_PX;
                    }
                }
                if (mDragOrientation == DRAG_ORIENTATION_VERTICAL) {
                    newAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.ABSOLUTE, newPos + (i == 0 ? extraPx : 0));
                } else {
                    newAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.ABSOLUTE, newPos,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0);
                }
                // Horizontal calls pass fromY and toY as 0, so they get a zero duration and jump
                // immediately.
                if (Math.abs(fromY - toY) >= 1) {
                    newAnim.setDuration(ANIM_DURATION_TRANSLATE);
                } else {
                    newAnim.setDuration(0);
                }
                // Keeps the end transform after the animation finishes, until the posted runnable
                // in animateRelease clears it.
                newAnim.setFillAfter(true);
                newAnim.setInterpolator(mParentActivity, android.R.anim.accelerate_decelerate_interpolator);
                if (i == 0 && hasToBounce) {
                    AnimationSet anim = new AnimationSet(false);
                    anim.addAnimation(newAnim);
                    // Recomputed after the overshoot but always agrees with the first test. A
                    // target of 300 that moved to 270 is still above the reference, so the sign is
                    // 1 and the bounce returns the net 30 px.
                    int sign = newPos < movingViewLocation[1] + mMovingViews[0].getPaddingBottom() ? 1 : -1;
                    addBounceAnimation(mParentActivity, anim, sign);
                    anims[0] = anim;
                } else {
                    anims[i] = newAnim;
                }
            }
        }
        return anims;
    }

    /**
     * With hardware acceleration, slides from offsetTranslateY above to 30 px below over 400 ms,
     * then bounces up by a net 30 px to rest at offset 0. Otherwise it fades in over the same 400
     * ms.
     */
    public static Animation getAppearingBounceAnimation(Activity a, int offsetTranslateY, boolean isHardwareAccelerated) {
        AnimationSet anims = new AnimationSet(false);
        if (isHardwareAccelerated) {
            Animation initialTranslate = new TranslateAnimation(0, 0,
                    -offsetTranslateY, BOUNCE_PX);
            initialTranslate.setDuration(ANIM_DURATION_TRANSLATE);
            anims.addAnimation(initialTranslate);
            addBounceAnimation(a, anims, -1);
        } else {
            Animation alphaAnim = new AlphaAnimation(0, 1);
            alphaAnim.setDuration(ANIM_DURATION_TRANSLATE);
            anims.addAnimation(alphaAnim);
        }
        return anims;
    }

    /**
     * Three 150 ms steps start after the 400 ms translate, at 400, 550 and 700 ms. They move 45,
     * -22 and 7 px times sign, which nets to sign * 30 and cancels BOUNCE_PX.
     */
    private static void addBounceAnimation(Activity a, AnimationSet anim, int sign) {
        Animation initialBounce = new TranslateAnimation(0, 0,
                0, sign * 45);
        initialBounce.setDuration(ANIM_DURATION_BOUNCE);
        initialBounce.setStartOffset(ANIM_DURATION_TRANSLATE);
        initialBounce.setInterpolator(a, android.R.anim.accelerate_decelerate_interpolator);
        Animation secondBounce = new TranslateAnimation(0, 0,
                0, sign * -22);
        secondBounce.setDuration(ANIM_DURATION_BOUNCE);
        secondBounce.setStartOffset(ANIM_DURATION_TRANSLATE + ANIM_DURATION_BOUNCE);
        secondBounce.setInterpolator(a, android.R.anim.accelerate_decelerate_interpolator);
        Animation thirdBounce = new TranslateAnimation(0, 0,
                0, sign * 7);
        thirdBounce.setDuration(ANIM_DURATION_BOUNCE);
        thirdBounce.setStartOffset(ANIM_DURATION_TRANSLATE + 2 * ANIM_DURATION_BOUNCE);
        thirdBounce.setInterpolator(a, android.R.anim.accelerate_decelerate_interpolator);
        anim.addAnimation(initialBounce);
        anim.addAnimation(secondBounce);
        anim.addAnimation(thirdBounce);
    }

    /**
     * Consumes the gesture on the drag view and feeds positions into moveTo and onReleaseTouch; it
     * shares all tracking fields with the outer view.
     */
    private class OnTouchDragViewListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the event, so no other handler sees it while the panel is
            // animating.
            if (mIsAnimating) {
                // if animating, ignore touch events
                return true;
            }

            final int action = event.getAction();
            mLastTouchAction = action & MotionEvent.ACTION_MASK;
            int pointerIndex;

            switch (mLastTouchAction) {
                case MotionEvent.ACTION_DOWN: {
                    // On DOWN the first pointer becomes the tracked one; later events look it up
                    // by id so extra fingers do not hijack the drag.
                    final int pointerId = event.getPointerId(0);
                    mActivePointerId = pointerId;

                    if (mActivePointerId == INVALID_POINTER_ID) {
                        return false;
                    }

                    pointerIndex = event.findPointerIndex(mActivePointerId);
                    if (pointerIndex < 0) {
                        return true;
                    }

                    final int x = (int) event.getX(pointerIndex);
                    final int y = (int) event.getY(pointerIndex);
                    mLastTouchDownX = x;
                    mLastTouchDownY = y;
                    // While open, a touch-down strictly between the top band and the bottom band
                    // is refused. For example, with a height of 800 and bands of 100 px, y 400 is
                    // refused but y 50 or 750 is accepted. With both bands at -1 no touch is
                    // refused.
                    if (mIsDragged
                            && mLastTouchDownY < mDragView.getHeight()
                            - mTouchableAreaBottomPx && ((mTouchableAreaBottomPx != -1)
                            || (mTouchableAreaTopPx >= 0))
                            && mLastTouchDownY > mTouchableAreaTopPx && ((mTouchableAreaTopPx != -1)
                            || (mTouchableAreaBottomPx >= 0))) {
                        // if it is dragged and touch is outside of the touchable
                        // area, ignore it
                        mActivePointerId = INVALID_POINTER_ID;
                        // Invalidating the pointer makes the MOVE, UP and CANCEL cases skip the
                        // rest of this gesture.
                        return false;
                    }
                    mLastTouchDownMillis = System.currentTimeMillis();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (mActivePointerId == INVALID_POINTER_ID) {
                        break;
                    }
                    // The release runs while mLastTouchAction is still UP, so isBeingTouched is
                    // false and a click can toggle the panel.
                    onReleaseTouch(event, TIME_INTERVAL_TOUCH_CHECK);
                    mLastTouchDownMillis = 0;
                    mActivePointerId = INVALID_POINTER_ID;
                    return true;
                }
                case MotionEvent.ACTION_CANCEL: {
                    if (mActivePointerId == INVALID_POINTER_ID) {
                        break;
                    }
                    // A cancel with no recorded move is dropped instead of being treated as a
                    // click.
                    if (mLastTouchX != -1) {
                        onReleaseTouch(event, TIME_INTERVAL_TOUCH_CHECK);
                    }
                    mLastTouchDownMillis = 0;
                    mActivePointerId = INVALID_POINTER_ID;
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (mActivePointerId == INVALID_POINTER_ID) {
                        break;
                    }

                    // The active pointer id should reflect the pointer that's
                    // down. Therefore, only scroll if there is a valid active
                    // pointer id.
                    pointerIndex = event.findPointerIndex(mActivePointerId);
                    if (pointerIndex < 0) {
                        return true;
                    }

                    final float x = event.getX(pointerIndex);
                    float y = event.getY(pointerIndex);

                    // The step is recorded only after a previous move exists; mLastTouchX is -1
                    // after a reset, so the first move of a gesture only primes the position.
                    if (System.currentTimeMillis() % TIME_INTERVAL_TOUCH_CHECK == 0
                            && mLastTouchX > 0) {
                        if (x != mLastTouchX) {
                            mLastTouchIntervalX = x - mLastTouchX;
                        }
                        if (y != mLastTouchY) {
                            mLastTouchIntervalY = y - mLastTouchY;
                        }
                    }
                    mLastTouchX = x;
                    mLastTouchY = y;
                    // Compares against the last accepted Y, not the raw last Y, so a finger held
                    // still produces no moveTo calls.
                    if (Math.abs(mLastTouchFixedY - y) < 0.01) {
                        // if the user touches the view and the finger does not move, then do not
                        // perform useless calculations and ignore this move event
                        return true;
                    }
                    float diffMax = y;
                    float diffYPx = mLastTouchFixedY;
                    // Until moveTo records the gesture start, the current Y is the reference,
                    // which makes the distance 0.
                    int referencePoint = mFirstTouchPos == -1 ? (int) y : mFirstTouchPos;
                    if (referencePoint >= 0) {
                        // calculate where the finger is moving respect to the point where we
                        // started the touch, and where was the finger in the last move event respect
                        // to the point where we started the touch
                        diffMax = Math.abs(y - referencePoint);
                        diffYPx = Math.abs(mLastTouchFixedY - referencePoint);
                    }
                    // This keeps the view from stopping short when one event jumps past the limit.
                    // For example, with reference 100 and max 470, a last accepted Y of 500
                    // (distance 400) followed by Y 620 (distance 520) moving down becomes Y 570,
                    // landing exactly on max. Moving up snaps to mAbsoluteMin.
                    if (referencePoint >= 0 && diffMax > mAbsoluteMax && diffYPx < mAbsoluteMax) {
                        // if the distance of the finger is greater than the absolute max but it was less than
                        // the point when we started touching, calculate a fixed y value, so the view will move
                        // from where it is now until the max point
                        if (mLastTouchFixedY < y) {
                            diffMax = mAbsoluteMax;
                            y = mAbsoluteMax + referencePoint;
                        } else {
                            diffMax = mAbsoluteMax;
                            y = mAbsoluteMin;
                        }
                    }
                    mLastTouchFixedY = y;
                    mLastTouchFixedX = x;
                    // The accepted Y is stored even when the move is rejected here, so later
                    // events measure their steps from it.
                    if (outOfRange(x, diffMax)) {
                        return true;
                    }
                    // start moving the view to the y position of the finger
                    if (onStartMoving(false, false)) {
                        return true;
                    }
                    mIsVisible.set(true);
                    moveTo(x, y);
                    return true;
                }
            }

            return false;
        }

        /**
         * Decides between a fling and a click. A fling animates in the direction of the last step;
         * a click, or a release with no prior move, toggles the panel.
         */
        private void onReleaseTouch(MotionEvent ev, long timeInterval) {
            final int pointerIndex = ev.findPointerIndex(mActivePointerId);
            if (pointerIndex >= 0) {
                final float x = ev.getX(pointerIndex);
                float y = ev.getY(pointerIndex);

                // For example, a last move Y of 300 and a release Y of 320 give a step of 20, so
                // the panel opens. An unchanged Y keeps the step from the last move.
                if (mLastTouchY != y) {
                    // update the intervals only if the finger moved since the last move event
                    mLastTouchIntervalX = x - mLastTouchX;
                    mLastTouchIntervalY = y - mLastTouchY;
                }

                if (mLastTouchX != -1 && !isClick((int) x, (int) y, mLastTouchDownX,
                        mLastTouchDownY, mLastTouchDownMillis)) {
                    // not a click: animate the view in the direction of the last movement
                    if (!mIsDragged) {
                        reportOpen(false);
                    }
                    int[] parentLocation = new int[2];
                    getLocationInWindow(parentLocation);
                    // if the release position is out of the moving range, use the last move position
                    int padding = mMovingViewInitialPadding - (int) y;
                    if (padding < 0 || padding > mMovingViewInitialPadding) {
                        y = mLastTouchY;
                    }
                    // The tracked positions are cleared only when an animation started; after a
                    // veto or no-op they remain for the next event.
                    if (animateRelease(x, y, timeInterval, false)) {
                        mLastTouchX = mLastTouchY = -1;
                        mLastTouchIntervalX = mLastTouchIntervalY = -1;
                    }
                } else {
                    if (!mIsDragged) {
                        reportOpen(true);
                    }
                    toggleDragView();
                    mLastTouchX = mLastTouchY = -1;
                    mLastTouchIntervalX = mLastTouchIntervalY = -1;
                }
            }
        }
    }

    public boolean isDragged() {
        return mIsDragged;
    }

    public void hide(boolean animate) {
        hide(animate, false);
    }

    public void hide(boolean animate, boolean makeInvisible) {
        // An animated hide is skipped while a finger is down; a hide without animation always
        // snaps the panel closed through resetDragView.
        if (mIsDragged && (!isBeingTouched() || !animate)) {
            if (animate) {
                // makeInvisible becomes the hide flag of the release, so the panel slides past its
                // closed point by mVisiblePx and becomes GONE at the end.
                toggleDragView(makeInvisible);
            } else {
                resetDragView();
            }
        }
    }

    public void show() {
        if (!mIsDragged) {
            // Still subject to the guards in toggleDragView, so nothing happens while animating or
            // touched.
            toggleDragView();
        }
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    /**
     * Affects the clamp in moveTo and the alpha range in setAlphaView from the next call on.
     */
    public void setMinPadding(int newMinPadding) {
        mMinPadding = newMinPadding;
    }

    /**
     * Stored as given, without the cap by initial padding and 30 px subtraction that setDragView
     * applies.
     */
    public void setAbsoluteMax(int newMax) {
        mAbsoluteMax = newMax;
    }

    @Override
    public void setVisibility(int visibility) {
        // Checked because this can run before setDragView assigns the drag view; once assigned,
        // the drag view always mirrors this layout's visibility.
        if (mDragView != null) {
            mDragView.setVisibility(visibility);
        }
        super.setVisibility(visibility);
    }

    public void setOnStartMovingListener(OnStartMovingListener l) {
        mOnStartMovingListener = l;
    }

    @Override
    public void addObserver(Observer observer, String propertyName) {
        // Registration is keyed by DragView.class and the property name, for example
        // PROPERTY_IS_VISIBLE.
        KeyValueObservingHelper.addObserver(this, DragView.class, propertyName, observer);
    }

    @Override
    public void deleteObserver(Observer observer, String propertyName) {
        KeyValueObservingHelper.deleteObserver(this, DragView.class, propertyName, observer);
    }

    private void reportOpen(boolean click) {
        if (mOpenListener != null) {
            mOpenListener.onOpen(click);
        }
    }

    public void setOnOpenListener(OnOpenListener onOpenListener) {
        mOpenListener = onOpenListener;
    }
}
