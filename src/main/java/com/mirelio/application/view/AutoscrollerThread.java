/*
 * Background thread that scrolls a subtitle TextView downward while a MediaPlayer plays. Each loop
 * sleeps, longer when the view is at the top, then posts one scroll step to the UI thread. It then
 * waits on the view's monitor until that step notifies it, so one step runs per loop. An interrupt
 * during the sleep or the wait sets a local stop flag that ends the loop, after which the thread
 * notifies waiters on itself.
 */
package com.mirelio.application.view;

import android.media.MediaPlayer;
import android.text.Layout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class AutoscrollerThread extends Thread {

    private final TextView subtitleView;
    private final MediaPlayer voiceMediaPlayer;
    /**
     * Fractional pixel accumulator: whole pixels are scrolled and the remainder is carried to the
     * next step.
     */
    private float scrollCount = 0;
    private static final int TIME_BEFORE_SCROLLING = 1000;
    private static final int TIME_AFTER_SCROLLING = 1000;
    private static final int UPDATE_INTERVAL = 100;

    public AutoscrollerThread(TextView subtitleView, MediaPlayer voiceMediaPlayer) {
        super("Autoscroll Thread");
        if(subtitleView == null || voiceMediaPlayer == null) {
            throw new NullPointerException("Please do not give me null!");
        }
        this.subtitleView = subtitleView;
        this.voiceMediaPlayer = voiceMediaPlayer;
    }

    @Override
    public void run() {
        long sleepTime;
        final AtomicBoolean stop = new AtomicBoolean(false);

        while (!stop.get() && !isInterrupted()) {
            final int scrollY = subtitleView.getScrollY();
            // At or near the top, it waits a full second before scrolling starts; otherwise the
            // short interval sets the scroll rate.
            if (scrollY <= 1) {
                sleepTime = TIME_BEFORE_SCROLLING;
            } else {
                sleepTime = UPDATE_INTERVAL;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
                synchronized (this) {
                    stop.set(true);
                }
            }

            // Stays true until the UI step finishes, so the wait below is skipped if the step
            // already ran before this thread takes the view's monitor.
            final AtomicBoolean scrolled = new AtomicBoolean(true);
            //Scroll in UI thread and notify the Autoscroller thread.
            subtitleView.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (AutoscrollerThread.this) {

                        final Layout subtitleLayout = subtitleView.getLayout();

                        if (stop.get() == false && voiceMediaPlayer.isPlaying() && subtitleLayout != null) {

                            final int lineTopOfLastLine = subtitleLayout.getLineTop(subtitleView.getLineCount());
                            final int visibleHeight = subtitleView.getHeight() - subtitleView.getPaddingBottom() - subtitleView.getPaddingTop();
                            final int totalScrollingPixels = lineTopOfLastLine - visibleHeight;
                            final int totalScrollTime = (TIME_BEFORE_SCROLLING + TIME_AFTER_SCROLLING) + (totalScrollingPixels * UPDATE_INTERVAL); //Time in ms
                            // Example: with 500 px of content and 300 px visible,
                            // totalScrollingPixels is 200. Total time is 2000 + 200*100 = 22000,
                            // and with an 11000 ms duration each step adds 22000/11000 + 1 = 3 px.
                            final float pixelPerLoop = (((float)totalScrollTime) / voiceMediaPlayer.getDuration()) + 1;
                            scrollCount += pixelPerLoop;

                            // The first step from the top moves to y=2, so later loops use the
                            // short interval, and it resets the accumulator. Further steps stop
                            // once totalScrollingPixels is reached.
                            if (scrollY <= 1) {
                                //Autoscroll after waiting since 0 position.
                                subtitleView.scrollTo(0, 2);
                                scrollCount = 0;
                            } else if (scrollY < totalScrollingPixels) {
                                subtitleView.scrollBy(0, (int) scrollCount);
                                scrollCount -= (int)scrollCount;
                            }
                        }
                        // Notifies even when nothing scrolled, such as when the player is paused
                        // or there is no layout, so the worker is released after every posted
                        // step.
                        synchronized (subtitleView) {
                            subtitleView.notifyAll(); //wakes the Autoscroller thread waiting on the view
                            scrolled.set(false);
                        }
                        return;
                    }
                }
            });

            if (!stop.get()) {
                synchronized (subtitleView) {
                    try {
                        if (scrolled.get()) {
                            subtitleView.wait();
                        }
                    } catch (InterruptedException ex) {
                        synchronized (this) {
                            stop.set(true);
                        }
                    }
                }
            }
        }

        // Wakes any thread waiting on this object for the autoscroller to end.
        synchronized (this) {
            this.notifyAll();
        }
    }
}
