/*
 * Walks one welcome activity through its screens by clicks and typing, checking the title text,
 * whether the back button shows, and the shared static WelcomeActivity.backgroundMediaPlayer. The
 * steps run in a fixed order, and each step starts from the screen the previous one left.
 */
package com.mirelio.application.welcome;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mirelio.application.Host;
import com.mirelio.application.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Moving about the welcome screens: the back button, the music button and the screens' titles.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeNavigationTest extends Screens {

    /**
     * Everything runs in one test on one activity, so the music state and the current screen carry
     * over from step to step; moving or dropping an earlier click changes what the later asserts
     * see.
     */
    @Test
    public void backReturnsToThePreviousScreenTheSoundButtonTogglesTheMusicAndScreensSetTheirTitle() throws Exception {
        Activity welcome = start();
        TextView title = (TextView) welcome.findViewById(R.id.welcome_title);
        View back = welcome.findViewById(R.id.welcome_back_button);
        assertEquals("", title.getText().toString());
        assertFalse(back.isShown());

        click(welcome, R.id.main_start_button);
        assertTrue(WelcomeActivity.backgroundMediaPlayer.isPlaying());
        assertEquals(welcome.getString(R.string.newstart_general_signin), title.getText().toString());
        // Two presses show that the sound button toggles the music, first stopping it and then
        // starting it again, rather than only stopping it.
        click(welcome, R.id.welcome_sound_button);
        assertFalse(WelcomeActivity.backgroundMediaPlayer.isPlaying());
        click(welcome, R.id.welcome_sound_button);
        assertTrue(WelcomeActivity.backgroundMediaPlayer.isPlaying());

        // Language, then country "Chile", then next reaches the screen with age_skip. After that,
        // each back press retraces one step: age to country, country to language, language to the
        // main screen.
        click(welcome, R.id.language_english);
        type(welcome, R.id.country_find_country, "Chile");
        click(welcome, R.id.country_next_button);
        assertTrue(welcome.findViewById(R.id.age_skip).isShown());
        click(welcome, R.id.welcome_back_button);
        assertTrue(welcome.findViewById(R.id.country_next_button).isShown());
        click(welcome, R.id.welcome_back_button);
        assertTrue(welcome.findViewById(R.id.language_english).isShown());
        click(welcome, R.id.welcome_back_button);
        assertTrue(welcome.findViewById(R.id.main_start_button).isShown());
        assertEquals("", title.getText().toString());
        assertFalse(back.isShown());

        // A second path goes from sign-in to help to the password option. Two in-screen back
        // presses return to the sign-in entry screen, and then the system back (onBackPressed,
        // then Host.pump) takes it one step further, to the main screen.
        click(welcome, R.id.main_sign_in);
        click(welcome, R.id.signin_help);
        click(welcome, R.id.help_option_pass);
        click(welcome, R.id.welcome_back_button);
        click(welcome, R.id.welcome_back_button);
        assertTrue(welcome.findViewById(R.id.signin_enter_button).isShown());
        welcome.onBackPressed();
        Host.pump();
        assertTrue(welcome.findViewById(R.id.main_sign_in).isShown());
    }
}
