package com.mirelio.application.bookplayer.last.page;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mirelio.application.R;

import java.util.Random;

/**
 * Falling confetti overlay. Once {@link #startAnimation()} is called it keeps dropping pieces made
 * of the drawables given in {@link #setDrawables(int...)} from random positions at the top of the
 * view down to its bottom (optionally spinning) until {@link #stopAnimation()} is called, which
 * also clears the pieces still falling and hides the view.
 */
public class DropAnimationView extends FrameLayout {

    // A new piece starts falling every DROP_INTERVAL ms
    private static final int DROP_INTERVAL = 60;
    // Time a piece needs to cross the view, between MIN_FALL_DURATION and MAX_FALL_DURATION ms
    private static final int MIN_FALL_DURATION = 1500;
    private static final int MAX_FALL_DURATION = 3000;
    // Number of turns a spinning piece does while falling, at most
    private static final int MAX_TURNS = 3;
    // Smallest piece relative to the configured piece size
    private static final float MIN_SCALE = 0.6f;

    private final Random mRandom = new Random();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Activity mActivity;
    private int[] mDrawables = new int[0];
    private boolean mEnableRotationAnimation = false;
    private boolean mRunning = false;
    private int mPieceSize;

    private final Runnable mDropRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            if (mActivity != null && mActivity.isFinishing()) {
                stopAnimation();
                return;
            }
            dropPiece();
            mHandler.postDelayed(this, DROP_INTERVAL);
        }
    };

    public DropAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPieceSize = getResources().getDimensionPixelSize(R.dimen.drop_animation_piece_size);
        // Nothing is shown until the animation starts
        setVisibility(View.GONE);
    }

    /**
     * @param enable {@code true} to make every piece spin while it falls.
     */
    public void setEnableRotationAnimation(boolean enable) {
        mEnableRotationAnimation = enable;
    }

    /**
     * @param drawables the drawable resources the pieces are made of, one picked at random per piece.
     */
    public void setDrawables(int... drawables) {
        mDrawables = drawables != null ? drawables : new int[0];
    }

    /**
     * @param activity the activity hosting this view: its screen gives the size of the drop area
     *                 while the view is not measured yet, and the drops stop once it finishes.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Shows the view and starts dropping confetti until {@link #stopAnimation()}.
     */
    public void startAnimation() {
        if (mDrawables.length == 0) {
            return;
        }
        setVisibility(View.VISIBLE);
        if (!mRunning) {
            mRunning = true;
            mHandler.post(mDropRunnable);
        }
    }

    /**
     * Stops dropping, removes the pieces still falling and hides the view.
     */
    public void stopAnimation() {
        mRunning = false;
        mHandler.removeCallbacks(mDropRunnable);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).animate().cancel();
        }
        removeAllViews();
        setVisibility(View.GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        mRunning = false;
        mHandler.removeCallbacks(mDropRunnable);
        super.onDetachedFromWindow();
    }

    private void dropPiece() {
        int areaWidth = getWidth() > 0 ? getWidth() : getScreenMetrics().widthPixels;
        int areaHeight = getHeight() > 0 ? getHeight() : getScreenMetrics().heightPixels;

        int size = (int) (mPieceSize * (MIN_SCALE + mRandom.nextFloat() * (1f - MIN_SCALE)));
        final ImageView piece = new ImageView(getContext());
        piece.setImageDrawable(ContextCompat.getDrawable(getContext(),
                mDrawables[mRandom.nextInt(mDrawables.length)]));
        piece.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(piece, new LayoutParams(size, size, Gravity.TOP | Gravity.START));

        float startX = mRandom.nextInt(Math.max(1, areaWidth - size));
        // Light sideways drift, within one piece size
        float endX = startX + (mRandom.nextFloat() * 2f - 1f) * size;
        piece.setTranslationX(startX);
        piece.setTranslationY(-size);
        piece.setRotation(mRandom.nextInt(360));

        int duration = MIN_FALL_DURATION + mRandom.nextInt(MAX_FALL_DURATION - MIN_FALL_DURATION);
        ViewPropertyAnimator animator = piece.animate()
                .translationX(endX)
                .translationY(areaHeight)
                .setDuration(duration)
                .setInterpolator(new LinearInterpolator());
        if (mEnableRotationAnimation) {
            int turns = 1 + mRandom.nextInt(MAX_TURNS);
            animator.rotationBy((mRandom.nextBoolean() ? 360f : -360f) * turns);
        }
        animator.withEndAction(new Runnable() {
            @Override
            public void run() {
                removeView(piece);
            }
        });
        animator.start();
    }

    private DisplayMetrics getScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (mActivity != null) {
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics = getResources().getDisplayMetrics();
        }
        return metrics;
    }
}
