/*
 * Plays a bundled splash video on launch and then hands off to MainActivity. onCreate applies the
 * stored language to the resources, picks the SD or HD raw video by screen density, starts
 * playback, and routes both video completion and the skip button to onSplashVideoEnd. That method
 * stops playback, starts MainActivity and finishes this activity; any exception while setting up
 * jumps straight to it. onPause and onResume pause and restart playback so the video follows the
 * activity's visibility.
 */
package com.mirelio.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;

import java.util.Locale;

public class SplashVideoActivity extends Activity {

    VideoView splashVideoContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_video_activity);
        // The layout was inflated before this locale change, so texts that must follow the stored
        // language are reloaded afterwards, as the skip button's label is below.
        setCurrentLocale();
        splashVideoContainer = (VideoView)findViewById(R.id.splash_video_container);
        try {
            // Density 1.0 keeps the SD resource; any greater value, such as 1.5 or 2.0, switches
            // to the HD one below.
            String videoSource = "android.resource://" + getPackageName() + "/" + R.raw.splash_video_sd;

            // If the device resolution is HD or higher, we will play the high-resolution splash video
            if(Utils.getScreenDensity(this) > 1.0f) {
                videoSource = "android.resource://" + getPackageName() + "/" + R.raw.splash_video_hd;
            }

            splashVideoContainer.setVideoURI(Uri.parse(videoSource));
            splashVideoContainer.start();
            // Right after start the player may still be preparing, so this check can be false and
            // leave the Z order unchanged.
            if( splashVideoContainer.isPlaying() ) {
                splashVideoContainer.setZOrderOnTop(false);
            }
            splashVideoContainer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onSplashVideoEnd();
                }
            });
            Button skipButton = (Button)findViewById(R.id.splash_video_skip);
            skipButton.setTypeface(LayoutUtils.getCookiesNewTypeface(this));
            skipButton.setText(getResources().getString(R.string.splash_video_skip_button));
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSplashVideoEnd();
                }
            });
        } catch(Exception e) {
            // Setup failures do not block the user: the error is logged and the app moves on to
            // MainActivity as if the video had ended.
            Log.e("SplashVideoActivity", "Error while playing splash video", e);
            onSplashVideoEnd();
        }
    }

    /**
     * Reached from completion, the skip button or the error path; each call starts MainActivity
     * and finishes this activity.
     */
    private void onSplashVideoEnd() {
        splashVideoContainer.stopPlayback();
        splashVideoContainer.setZOrderOnTop(true);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void setCurrentLocale()
    {
        // The language code from preferences becomes the locale written into the shared resource
        // configuration, which later getString calls then use.
        String language = Preferences.getLanguage(this);
        Locale locale = new Locale(language);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only when playing avoids acting on a player that has already stopped or not yet
        // started.
        if (splashVideoContainer.isPlaying()) {
            splashVideoContainer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the video when returning to the foreground, which also starts it if onCreate's
        // start did not take effect.
        if (!splashVideoContainer.isPlaying()) {
            splashVideoContainer.start();
        }
    }
}
