package com.mirelio.application.welcome;

import android.app.Fragment;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.WelcomeActivitySetTitleEvent;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.welcome.signin.HelpFragment;
import com.mirelio.application.welcome.signin.PassHelpFragment;
import com.mirelio.application.welcome.signin.SignInFragment;
import com.mirelio.application.welcome.signup.AccountFragment;
import com.mirelio.application.welcome.signup.AgeFragment;
import com.mirelio.application.welcome.signup.CountryFragment;
import com.mirelio.application.welcome.signup.LanguageFragment;
import com.mirelio.application.welcome.signup.MenuFragment;
import com.mirelio.application.welcome.signup.ProfileFragment;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.Date;
import java.util.Stack;

import jp.co.prirevia.manabook.api.models.User;

/**
 * Welcome activity, shown on the first launch: it opens on the menu and hosts the sign in and
 * sign up fragments. The fragments reach it through its static members: they switch screens with
 * {@link #replaceFragment(Fragment)}, keep the sign up data in the static fields and use the shared
 * players and control buttons.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = WelcomeActivity.class.getSimpleName();

    // Screens
    public static SignInFragment signInFragment;
    public static HelpFragment helpFragment;
    public static PassHelpFragment passHelpFragment;
    public static LanguageFragment languageFragment;
    public static CountryFragment countryFragment;
    public static AgeFragment ageFragment;
    public static ProfileFragment profileFragment;
    public static AccountFragment accountFragment;

    // Screens visited before the current one, the last one on top; the back button returns to it
    public static Stack<Fragment> fragmentsNavigation = new Stack<>();

    // Sounds
    public static MediaPlayer backgroundMediaPlayer;
    public static MediaPlayer generalTapPlayer;
    public static boolean isMusicEnabled;

    // Control buttons on top
    public static ImageView loginBackButton;
    public static ImageView loginSoundButton;

    // Sign up data, filled screen by screen and sent by the account screen
    public static String language;
    public static String country;
    public static int age;
    public static Date birthDate;
    public static String name;
    public static int avatar;
    public static User.Gender gender;

    private static WelcomeActivity currentActivity;
    private static MenuFragment menuFragment;
    private static Fragment currentFragment;
    private static View blackTransparency;

    private EventBus mBus;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        currentActivity = this;

        loginBackButton = (ImageView) findViewById(R.id.welcome_back_button);
        loginSoundButton = (ImageView) findViewById(R.id.welcome_sound_button);
        blackTransparency = findViewById(R.id.welcome_black_transparency);
        mTitle = (TextView) findViewById(R.id.welcome_title);

        mTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(this));
        loginBackButton.setOnClickListener(this);
        loginSoundButton.setOnClickListener(this);

        // The title is set by the fragments while they are created, so listen from now on
        mBus = EventBus.getInstance();
        mBus.register(this);

        Fragment restoredFragment = getFragmentManager().findFragmentById(R.id.welcome_fragment_container);
        if (savedInstanceState != null && menuFragment != null && restoredFragment != null) {
            // Recreated (e.g. rotated): the fragment manager has restored the screen that was showing,
            // keep the navigation and the players
            currentFragment = restoredFragment;
            if (!(currentFragment instanceof MenuFragment)) {
                hideControlButtons(false);
                setBlackTransparency();
            }
            if (backgroundMediaPlayer == null) {
                initPlayers();
            }
            updateSoundButton();
        } else {
            createFragments();
            resetSignUpData();
            releasePlayers();
            initPlayers();
            isMusicEnabled = false;
            currentFragment = null;
            showFragment(menuFragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isMusicEnabled && !backgroundMediaPlayer.isPlaying()) {
            playBackgroundMusic();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Keep isMusicEnabled, so the music comes back with the activity
        if (backgroundMediaPlayer.isPlaying()) {
            backgroundMediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mBus.unregister(this);

        // A newer welcome activity may already have taken over the static members
        if (currentActivity == this) {
            if (!isChangingConfigurations()) {
                releasePlayers();
                fragmentsNavigation.clear();
                currentFragment = null;
            }
            currentActivity = null;
            loginBackButton = null;
            loginSoundButton = null;
            blackTransparency = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (fragmentsNavigation.isEmpty()) {
            super.onBackPressed();
        } else {
            goBack();
        }
    }

    @Override
    public void onClick(View v) {
        generalTapPlayer.start();

        switch (v.getId()) {
            case R.id.welcome_back_button:
                goBack();
                break;
            case R.id.welcome_sound_button:
                isMusicEnabled = !isMusicEnabled;
                if (isMusicEnabled) {
                    playBackgroundMusic();
                } else {
                    pauseBackgroundMusic();
                }
                break;
        }
    }

    @Subscribe
    public void onSetTitle(WelcomeActivitySetTitleEvent event) {
        mTitle.setText(event.getTitle());
    }

    /**
     * Shows the given screen. The current screen goes on the navigation stack, so the back button returns
     * to it; a screen already on the stack is returned to, and the screens after it are forgotten.
     */
    public static void replaceFragment(Fragment fragment) {
        if (currentActivity == null || fragment == currentFragment) {
            return;
        }

        int index = fragmentsNavigation.indexOf(fragment);
        if (index >= 0) {
            while (fragmentsNavigation.size() > index) {
                fragmentsNavigation.pop();
            }
        } else if (currentFragment != null) {
            fragmentsNavigation.push(currentFragment);
        }

        showFragment(fragment);
    }

    /**
     * Hides the back and sound buttons (on the menu) or shows them (on the other screens).
     */
    public static void hideControlButtons(boolean hide) {
        if (loginBackButton == null) {
            return;
        }
        int visibility = hide ? View.INVISIBLE : View.VISIBLE;
        loginBackButton.setVisibility(visibility);
        loginSoundButton.setVisibility(visibility);
    }

    /**
     * Dims the background behind the sign in and sign up screens.
     */
    public static void setBlackTransparency() {
        if (blackTransparency != null) {
            blackTransparency.setVisibility(View.VISIBLE);
        }
    }

    public static void playBackgroundMusic() {
        if (backgroundMediaPlayer == null) {
            return;
        }
        try {
            backgroundMediaPlayer.start();
        } catch (IllegalStateException e) {
            // The sign in and sign up screens stop the player: it has to be prepared again
            Log.w(TAG, "Background music stopped, preparing it again");
            try {
                backgroundMediaPlayer.prepare();
                backgroundMediaPlayer.start();
            } catch (IOException | IllegalStateException ex) {
                Log.e(TAG, "Cannot play the background music", ex);
            }
        }
        updateSoundButton();
    }

    private static void pauseBackgroundMusic() {
        if (backgroundMediaPlayer != null && backgroundMediaPlayer.isPlaying()) {
            backgroundMediaPlayer.pause();
        }
        updateSoundButton();
    }

    private static void updateSoundButton() {
        if (loginSoundButton != null) {
            loginSoundButton.setImageResource(isMusicEnabled ? R.drawable.icon_sound : R.drawable.icon_sound_off);
        }
    }

    private static void showFragment(Fragment fragment) {
        currentFragment = fragment;

        // The menu is shown on the plain background
        if (fragment instanceof MenuFragment && blackTransparency != null) {
            blackTransparency.setVisibility(View.GONE);
        }

        if (!currentActivity.isFinishing()) {
            currentActivity.getFragmentManager().beginTransaction()
                    .replace(R.id.welcome_fragment_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    private void goBack() {
        if (!fragmentsNavigation.isEmpty()) {
            showFragment(fragmentsNavigation.pop());
        }
    }

    private void createFragments() {
        menuFragment = new MenuFragment();
        signInFragment = new SignInFragment();
        helpFragment = new HelpFragment();
        passHelpFragment = new PassHelpFragment();
        languageFragment = new LanguageFragment();
        countryFragment = new CountryFragment();
        ageFragment = new AgeFragment();
        profileFragment = new ProfileFragment();
        accountFragment = new AccountFragment();
        fragmentsNavigation.clear();
    }

    private void resetSignUpData() {
        language = null;
        country = null;
        age = 0;
        birthDate = null;
        name = null;
        avatar = 0;
        gender = null;
    }

    private void initPlayers() {
        backgroundMediaPlayer = createPlayer(R.raw.main_background_music);
        backgroundMediaPlayer.setLooping(true);
        generalTapPlayer = createPlayer(R.raw.new_mirelio_sound_on_off_button);
    }

    private MediaPlayer createPlayer(int rawResId) {
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor descriptor = getResources().openRawResourceFd(rawResId);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getDeclaredLength());
            descriptor.close();
            player.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Cannot load sound " + rawResId, e);
        }
        return player;
    }

    private static void releasePlayers() {
        if (backgroundMediaPlayer != null) {
            backgroundMediaPlayer.release();
            backgroundMediaPlayer = null;
        }
        if (generalTapPlayer != null) {
            generalTapPlayer.release();
            generalTapPlayer = null;
        }
    }
}
