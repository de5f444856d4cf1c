package com.gallalio.wheelview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.gallalio.wheelview.adapter.WheelAdapter;

/**
 * A wheel showing the adapter's drawables around a circle. The user turns it by dragging; when it is
 * released it snaps so that the nearest item sits at the selection point, the top of the wheel.
 * The listener hears the adapter position of the item at the selection point each time it changes.
 */
public class WheelView extends View {

    // Where the selected item sits, in degrees clockwise from 3 o'clock: the top of the wheel
    private static final float SELECTION_ANGLE = -90f;
    /**
     * Milliseconds the snap animation takes.
     */
    private static final long SNAP_DURATION = 200;
    /**
     * Size asked for when the parent leaves it free; onMeasure turns it into pixels.
     */
    private static final int DEFAULT_SIZE_DP = 200;
    // An item is at most this part of the wheel's radius
    private static final float MAX_ITEM_RADIUS_RATIO = 0.3f;

    /**
     * Callback for when the item at the selection point changes.
     */
    public interface OnWheelItemSelectListener {
        void onWheelItemSelected(WheelView parent, Drawable itemDrawable, int position);
    }

    private WheelAdapter mAdapter;
    private OnWheelItemSelectListener mOnWheelItemSelectListener;

    // How far the wheel has turned clockwise, in degrees, in [0, 360)
    private float mWheelAngle;
    /**
     * -1 while there is no item. The listener is only told of positions 0 and up.
     */
    private int mSelectedPosition = -1;

    /**
     * Distance a finger must move before a touch counts as a turn and not a tap.
     */
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private float mLastTouchAngle;
    private boolean mIsDragging;
    private ValueAnimator mSnapAnimator;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(WheelAdapter adapter) {
        cancelSnap();
        mAdapter = adapter;
        mWheelAngle = 0f;
        mSelectedPosition = -1;
        updateSelectedPosition();
        invalidate();
    }

    /**
     * The listener hears the item at the selection point at once, then each time it changes.
     */
    public void setOnWheelItemSelectedListener(OnWheelItemSelectListener listener) {
        mOnWheelItemSelectListener = listener;
        if (mSelectedPosition >= 0) {
            notifyItemSelected();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getItemCount();
        if (count == 0) {
            return;
        }

        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;
        float wheelRadius = Math.min(contentWidth, contentHeight) / 2f;

        // Items as large as their share of the circle allows without overlapping their neighbours;
        // a single item has the circle to itself
        double sin = count == 1 ? 1 : Math.sin(Math.PI / count);
        // Adjacent centres are 2(R-r)sin(pi/n) apart and must be at least 2r apart. For 12 items,
        // sin 15° = 0.259, so r = 0.206 of the radius; for 6 items the 0.3 cap wins over 1/3.
        float itemRadius = (float) Math.min(wheelRadius * MAX_ITEM_RADIUS_RATIO, wheelRadius * sin / (1 + sin));
        // Centres sit one item radius in from the edge, so no item pokes out of the wheel.
        float itemsCircleRadius = wheelRadius - itemRadius;
        float step = 360f / count;

        for (int position = 0; position < count; position++) {
            Drawable drawable = mAdapter.getDrawable(position);
            if (drawable == null) {
                continue;
            }
            // With the wheel at 0, item 0 is at the top and the others follow clockwise. Screen y
            // points down, so growing angles go clockwise.
            double angle = Math.toRadians(SELECTION_ANGLE + mWheelAngle + position * step);
            float itemX = centerX + (float) (itemsCircleRadius * Math.cos(angle));
            float itemY = centerY + (float) (itemsCircleRadius * Math.sin(angle));

            // Fit the drawable in the item's square, keeping its proportions
            float halfWidth = itemRadius;
            float halfHeight = itemRadius;
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables with no intrinsic size fill the whole square.
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                if (intrinsicWidth > intrinsicHeight) {
                    halfHeight = itemRadius * intrinsicHeight / intrinsicWidth;
                } else {
                    halfWidth = itemRadius * intrinsicWidth / intrinsicHeight;
                }
            }
            drawable.setBounds(Math.round(itemX - halfWidth), Math.round(itemY - halfHeight),
                    Math.round(itemX + halfWidth), Math.round(itemY + halfHeight));
            drawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The snap arithmetic divides by the item count, so an empty wheel takes no touches.
        if (!isEnabled() || getItemCount() == 0) {
            return super.onTouchEvent(event);
        }

        float touchAngle = getTouchAngle(event.getX(), event.getY());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running snap, so the finger picks the wheel up at its
                // current angle.
                cancelSnap();
                mDownX = event.getX();
                mDownY = event.getY();
                mLastTouchAngle = touchAngle;
                mIsDragging = false;
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps scrolling parents from taking over the gesture.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // Slop is measured from the down point, not from the previous move.
                if (!mIsDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging) {
                    // Only the change since the last event is added. mLastTouchAngle keeps moving
                    // inside the slop, so the wheel does not jump when the drag starts.
                    setWheelAngle(mWheelAngle + normalizeDelta(touchAngle - mLastTouchAngle));
                }
                mLastTouchAngle = touchAngle;
                return true;

            case MotionEvent.ACTION_UP:
                if (!mIsDragging) {
                    // A tap counts as a click, for listeners and accessibility.
                    performClick();
                }
                snapToNearestItem();
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps too, so the wheel never rests between items.
                snapToNearestItem();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator from turning a view that is no longer shown.
        cancelSnap();
        super.onDetachedFromWindow();
    }

    private int getItemCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    /**
     * Angle of a touch point around the wheel's center, in degrees clockwise from 3 o'clock.
     */
    private float getTouchAngle(float x, float y) {
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // atan2 gives (-180, 180]; y grows downward, so the angle grows clockwise.
        return (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
    }

    /**
     * Brings an angle difference into (-180, 180], so crossing the 180 degrees line does not spin the wheel.
     */
    private float normalizeDelta(float delta) {
        // Touch angles lie in (-180, 180], so each loop runs at most once.
        while (delta > 180f) {
            delta -= 360f;
        }
        while (delta <= -180f) {
            delta += 360f;
        }
        return delta;
    }

    private void setWheelAngle(float angle) {
        // Java's % keeps the sign: -30 % 360 is -30, which becomes 330.
        angle %= 360f;
        if (angle < 0) {
            angle += 360f;
        }
        mWheelAngle = angle;
        updateSelectedPosition();
        invalidate();
    }

    /**
     * How many item steps the wheel is from its start, rounded to the item nearest to the selection point:
     * that item's position before wrapping around the count, and the snap target in steps.
     */
    private int getNearestItemSteps() {
        float step = 360f / getItemCount();
        // Example: 4 items, step 90, angle 300. Round(-3.33) is -3, which wraps to position 1, the
        // item now 30° past the top.
        return Math.round(-mWheelAngle / step);
    }

    private void updateSelectedPosition() {
        int count = getItemCount();
        int position = -1;
        if (count > 0) {
            // The step count is negative for a wheel turned forward, so it is wrapped into [0,
            // count).
            position = getNearestItemSteps() % count;
            if (position < 0) {
                position += count;
            }
        }
        // The listener fires only on a change, not on every frame of a drag or snap.
        if (position != mSelectedPosition) {
            mSelectedPosition = position;
            if (position >= 0) {
                notifyItemSelected();
            }
        }
    }

    private void notifyItemSelected() {
        if (mOnWheelItemSelectListener != null) {
            mOnWheelItemSelectListener.onWheelItemSelected(this, mAdapter.getDrawable(mSelectedPosition), mSelectedPosition);
        }
    }

    private void snapToNearestItem() {
        mIsDragging = false;
        float step = 360f / getItemCount();
        // With angle 300 and step 90 the target is 270. Near the end of the circle it can be 360,
        // which setWheelAngle wraps to 0.
        float target = -getNearestItemSteps() * step;
        // Already on an item: nothing to animate.
        if (target == mWheelAngle) {
            return;
        }
        cancelSnap();
        mSnapAnimator = ValueAnimator.ofFloat(mWheelAngle, target);
        mSnapAnimator.setDuration(SNAP_DURATION);
        mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setWheelAngle((Float) animation.getAnimatedValue());
            }
        });
        mSnapAnimator.start();
    }

    private void cancelSnap() {
        if (mSnapAnimator != null) {
            mSnapAnimator.cancel();
            mSnapAnimator = null;
        }
    }
}
