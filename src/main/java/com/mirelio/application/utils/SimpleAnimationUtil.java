/*
 * Cycles an ImageView through an array of drawable resources using a Handler bound to the
 * constructing thread's looper, and starts as soon as the object is built. The constructor stores
 * the frames and timings, then calls animateImageView. That method posts a Runnable that keeps
 * posting itself again. stopAnimation removes that Runnable from the same Handler, and isAnimated
 * reports the flag that both methods set.
 */
package com.mirelio.application.utils;

import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

public class SimpleAnimationUtil {

    private ImageView imageView;
    private int[] imageResources;
    private Handler animationHandler;
    private Runnable animationRunnable;
    private int looperMiliseconds, loopMiliseconds, resourcesToRemove;
    private boolean isAnimated = false;

    public SimpleAnimationUtil(ImageView imageView, int[] imageResources, int loopMiliseconds, int looperMiliseconds, int resourcesToRemove) {
        animationHandler = new Handler();
        this.imageView = imageView;
        this.imageResources = imageResources;
        this.loopMiliseconds = loopMiliseconds;
        this.looperMiliseconds = looperMiliseconds;
        this.resourcesToRemove = resourcesToRemove;
        animateImageView();

    }

    public void animateImageView() {
        isAnimated = true;
        animationRunnable = new Runnable() {

            int i = 0;

            @Override
            public void run() {
                // Only the first length minus resourcesToRemove frames are shown; e.g. 10 frames
                // with 2 removed shows indices 0 to 7.
                if (i < imageResources.length - resourcesToRemove) {
                    try {
                        imageView.setImageResource(imageResources[i]);
                    } catch (OutOfMemoryError e) {
                        Log.e("GDC", "Out of memory error while animating ImageView");
                    }
                }
                i++;
                // The counter goes one step past the last shown frame before wrapping, so that
                // frame stays up for two ticks: with 10 frames and 2 removed, i reaches 8 (no
                // image set), then 9, which resets it to 0.
                if (i >= imageResources.length - resourcesToRemove + 1) {
                    i = 0;
                }
                animationHandler.postDelayed(this, loopMiliseconds);
            }
        };
        // The first frame waits looperMiliseconds; each later frame follows after loopMiliseconds.
        animationHandler.postDelayed(animationRunnable, looperMiliseconds);
    }

    public Handler getAnimationHandler() {
        return animationHandler;
    }

    public Runnable getAnimationRunnable() {
        return animationRunnable;
    }

    public void stopAnimation() {
        isAnimated = false;
        // Removes pending posts of the Runnable most recently created by animateImageView.
        animationHandler.removeCallbacks(getAnimationRunnable());
    }

    public boolean isAnimated() {
        return isAnimated;
    }
}
