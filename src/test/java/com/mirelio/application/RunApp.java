package com.mirelio.application;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do (README: mvn -B test -Dtest=RunApp): the local backend runs,
 * the launcher opens SplashVideoActivity, the intro video plays to its end, and each activity the
 * app then starts is shown, with its name and the text on it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws Exception {
        System.out.println("Backend: " + Host.backend().getEndpoint());
        Host.install();
        Activity activity = Host.launch(SplashVideoActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        show(activity);
        VideoView video = (VideoView) activity.findViewById(R.id.splash_video_container);
        // Fires the video's completion listener by hand, as playback reaching its end would, so
        // the app moves past the splash screen at once.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Host.pump();
        // Each activity the app started in turn is pumped before it is shown, so its text is in
        // place; the loop ends when no activity is left.
        while ((activity = Host.nextActivity()) != null) {
            Host.pump();
            show(activity);
        }
        Host.close();
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + Host.visibleText(activity));
        // Only dialogs still showing are printed, since dismissed ones stay in the shown list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("   dialog: " + Host.visibleText(dialog.getWindow().getDecorView()));
            }
        }
    }
}
