package com.mirelio.application.utils;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * A frame animation that reports when it has played all its frames once.
 */
public abstract class MirelioAnimationDrawable extends AnimationDrawable {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            onAnimationFinish();
        }
    };

    /**
     * Copies the frames, their durations and the one-shot setting of the given animation.
     */
    public MirelioAnimationDrawable(AnimationDrawable source) {
        for (int i = 0; i < source.getNumberOfFrames(); i++) {
            addFrame(source.getFrame(i), source.getDuration(i));
        }
        setOneShot(source.isOneShot());
    }

    @Override
    public void start() {
        super.start();
        mHandler.removeCallbacks(mFinishRunnable);
        mHandler.postDelayed(mFinishRunnable, getFramesDuration());
    }

    @Override
    public void stop() {
        mHandler.removeCallbacks(mFinishRunnable);
        super.stop();
    }

    /**
     * Called on the main thread once all the frames have been shown.
     */
    public abstract void onAnimationFinish();

    private int getFramesDuration() {
        int duration = 0;
        for (int i = 0; i < getNumberOfFrames(); i++) {
            duration += getDuration(i);
        }
        return duration;
    }
}
