/*
 * Hosts the main child-facing screen: it picks a child profile, shows the bookshelf or profile
 * fragment in one content area, plays looping background music and menu sound effects, and puts
 * parent features behind a child-mode code dialog. Work is handed to MireLioService through
 * intents that carry an action name, and results come back as bus events to the @Subscribe
 * methods, which are registered only between onResume and onPause. Shared state lives mostly in
 * Preferences (current child id, child mode, payment expiration, content group access). The
 * profileChanged, fromProfileView and actionCode flags link a dialog's outcome back to the action
 * that opened it. On first login onCreate hands off to WelcomeActivity and returns before any
 * audio is set up.
 */
package com.mirelio.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.appboy.Appboy;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.mirelio.application.bookshelf.BookshelfFragment;
import com.mirelio.application.childprofile.ChildCreateProfileFragment;
import com.mirelio.application.childprofile.ChildProfileFragment;
import com.mirelio.application.dialogs.ChildModeDialog;
import com.mirelio.application.dialogs.ChildSelectorDialog;
import com.mirelio.application.dialogs.TrialDialog;
import com.mirelio.application.events.BookStartDownloading;
import com.mirelio.application.events.ChildCreateErrorEvent;
import com.mirelio.application.events.ChildDeletedEvent;
import com.mirelio.application.events.ChildModeCodeEvent;
import com.mirelio.application.events.ChildProfileCreatedEvent;
import com.mirelio.application.events.ChildProfileLoadFailedEvent;
import com.mirelio.application.events.ChildProfileLoadedEvent;
import com.mirelio.application.events.ChildUpdatedEvent;
import com.mirelio.application.events.ContentGroupErrorEvent;
import com.mirelio.application.events.ContentGroupSuccessEvent;
import com.mirelio.application.events.CurrentChildChangedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.FetchedUserDataSuccessEvent;
import com.mirelio.application.events.LoginSuccessEvent;
import com.mirelio.application.events.PaymentHistoryEvent;
import com.mirelio.application.events.PaymentHistoryFailureEvent;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.parent.zone.ParentZoneDialogFragment;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.services.SNSReceiveService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.ChildProfileAvatar;
import com.mirelio.application.utils.FlurryHelper;
import com.mirelio.application.utils.Foreground;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.PaymentUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.StringsKeyCrashFix;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.welcome.WelcomeActivity;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookForbiddenException;
import jp.co.prirevia.manabook.api.error.ManabookUnauthorizedException;
import jp.co.prirevia.manabook.api.models.Payment;
import jp.co.prirevia.manabook.api.models.User;

public class MainActivity extends AppCompatActivity implements Foreground.Listener {

    public static final String TAG = "MainActivity";
    /**
     * Username that marks the add-child entry in a CurrentChildChangedEvent, and the actionCode
     * value that remembers that request while the child-mode code dialog is open.
     */
    private static final String ACTION_ADD_CHILD = "add_new_user";
    /**
     * Static and public, so it is shared across instances and readable from other classes. When
     * set, the next ChildModeCodeEvent is handled as a profile-view action (add child or delete
     * child) instead of a child-mode toggle, and it is reset to false once that event is handled.
     */
    public static boolean fromProfileView = false;
    /**
     * Child to delete once the parent code is confirmed. It is passed to executeDeleteChild on a
     * valid code and cleared to null on an invalid one.
     */
    public static User profileTodelete = null;
    /**
     * Static so that playParentSound can be static. It is only assigned in onCreate after the
     * first-login early return, so playParentSound needs a prior full onCreate.
     */
    private static SoundPool soundEffectsSoundPool;
    private static int parentSound;
    @BindView(R.id.title) TextView mTitle;
    @BindView(R.id.menu_library_button) ImageView mLibraryButton;
    @BindView(R.id.menu_profile_button) ImageView mMenuProfileButton;
    @BindView(R.id.menu_sound_button) ImageView mMenuSoundButton;
    private EventBus mBus;
    private boolean hasAnActiveSubscription = false;
    /**
     * The user's sound on/off choice, not the player's state; startBackgroundMusic and onPause
     * both check it alongside MediaPlayer.isPlaying.
     */
    private boolean isPlaying = true;
    /**
     * Null until the first ChildProfileLoadedEvent; menuLibraryClick does nothing while it is
     * null.
     */
    private ChildProfile profile;
    private int soundButtonClick;
    MediaPlayer backgroundMusic;
    int[] menuSounds;

    ManabookCache mCache;

    int currentDrawerSelectedPos = 0;

    /**
     * Starts true so that the first loaded profile opens the library. While it stays false,
     * showFragment will not replace a fragment of the same class.
     */
    private boolean profileChanged = true;

    /**
     * Set by an unauthorized API error so that the next LoginSuccessEvent reopens the child
     * selector.
     */
    private boolean isUserUnauthorized = false;

    private String actionCode = "";

    private boolean showChildModeDialog = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        ButterKnife.bind(this);
        // Seeds the flag from the stored account state; onPaymentHistoryLoaded later recomputes
        // it.
        hasAnActiveSubscription = Preferences.getAccountState(getApplicationContext());

        FacebookSdk.sdkInitialize(this);
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("OpenMainActivity");
        }

        googleAdwords();

        mBus = EventBus.getInstance();

        Utils.loadStoredLanguage(this);

        initMenuAudios();

        App.get().setCurrentActivity(this);

        // The cache and the Foreground listener are set up before the first-login branch, so
        // onDestroy can still release both when onCreate returns early.
        mCache = ManabookCache.getCache(this, "kidintdb");
        Foreground.get(this).addListener(this);

        // Also forcing child mode ON here
        Preferences.setChildMode(this, true);

        if (Preferences.isFirstLogin(this)) {
            // Picks exactly one language filter to match the stored language on first login. Any
            // language other than es, en or pt leaves the filters unchanged.
            if (Preferences.getLanguage(this).toString().equals("es")) {
                Preferences.setFilterShowSpanish(this, true);
                Preferences.setFilterShowEnglish(this, false);
                Preferences.setFilterShowPortuguese(this, false);
            } else if (Preferences.getLanguage(this).toString().equals("en")) {
                Preferences.setFilterShowSpanish(this, false);
                Preferences.setFilterShowEnglish(this, true);
                Preferences.setFilterShowPortuguese(this, false);
            } else if (Preferences.getLanguage(this).toString().equals("pt")) {
                Preferences.setFilterShowSpanish(this, false);
                Preferences.setFilterShowEnglish(this, false);
                Preferences.setFilterShowPortuguese(this, true);
            }
            // CLEAR_TASK plus finish() makes the welcome flow replace this screen. The return
            // skips the rest of onCreate, including the music player and the SoundPool.
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            Preferences.setLaunchedApp(this, true);
            return;
        }

        if (Preferences.isFirstHelpShown(this)) {
            Preferences.removeFirstHelpShown(this);
        }

        executeGetUserFirstNameAndEmail();
        executeGetCategories();
        configManabookNotifications();

        showChildSelectDialog(true);

        // The string-key check runs only when a current child id is stored and non-empty.
        if (Preferences.getCurrentChildId(this) != null && !Preferences.getCurrentChildId(this).toString().equals("")) {
            StringsKeyCrashFix.checkDatabaseStringsKeys(this);
        }

        //Initialize background music player
        backgroundMusic = new MediaPlayer();

        try {
            AssetFileDescriptor descriptor = getResources().openRawResourceFd(R.raw.main_background_music);

            // A raw resource sits inside the APK, so the player needs the descriptor's start
            // offset and declared length, not only the file descriptor. prepare() is synchronous,
            // so the player is ready to start by onResume.
            backgroundMusic.setDataSource(descriptor.getFileDescriptor(),descriptor.getStartOffset(),descriptor.getDeclaredLength());
            backgroundMusic.prepare();
            backgroundMusic.setLooping(true);

        } catch (IOException e) {
            e.printStackTrace();
        }

        AppsFlyerLib.getInstance().startTracking(getApplication(), getString(R.string.appsflyer_dev_key));
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
        AppsFlyerLib.getInstance().setCustomerUserId(Preferences.getUserEmail(this));
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        // SoundPool.Builder needs API 21; older devices use the constructor. Both allow 2
        // simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();

            soundEffectsSoundPool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(audioAttributes)
                    .build();

        } else {
            soundEffectsSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 1);
        }

        // Relies on initMenuAudios having filled menuSounds earlier in onCreate: index 2 is the
        // sound-toggle click and index 1 the parent sound.
        soundButtonClick = soundEffectsSoundPool.load(this, menuSounds[2], 1);
        parentSound = soundEffectsSoundPool.load(this, menuSounds[1], 1);

        hideActionBar();
        setUpView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bus events are only received from here until onPause unregisters, so service results
        // that arrive while paused do not reach these handlers.
        mBus.register(this);

        AppEventsLogger.activateApp(this);

        // Online, the content-group check starts a chain that ends in a payment-history refresh.
        // Offline, only the stored expiration date is checked, and a past date brings up the
        // payment or trial dialog.
        if (Utils.hasInternet(this)) {
            executeGetContenGroup();
        } else {
            if (Preferences.getPaymentExpirationDate(getApplicationContext()).before(new Date())) {
                showPaymentDialogMethod();
            }
        }

        executeLoadCurrentChildProfile();

        startBackgroundMusic();
    }

    @Override
    public void onPause() {
        super.onPause();

        mBus.unregister(this);

        AppEventsLogger.deactivateApp(this);

        // Pauses only if music is actually playing and sound is enabled; startBackgroundMusic in
        // onResume resumes it under the same flag.
        if (backgroundMusic.isPlaying() && isPlaying) {
            stopBackgroundMusic();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override public void onNewIntent(Intent intent) {
        // Only replaces the stored intent; the app-link target URL is read from the intent in
        // onCreate alone.
        setIntent(intent);
    }

    @Override public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        ManabookCache.closeCache(mCache);
        Foreground.get(this).removeListener(this);
    }

    @Override public void onBecameForeground() {
        // application just became foregrounded
    }

    @Override public void onBecameBackground() {
        // application just became backgrounded
    }

    public void googleAdwords() {
        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID",
            "YOUR_ADWORDS_CONVERSION_LABEL", "0.00", false);
    }

    public void configManabookNotifications() {
        Intent intent = new Intent(this, SNSReceiveService.class);
        startService(intent);
    }

    public void startBackgroundMusic() {
        // Does nothing while muted or already playing, so repeated onResume calls never restart
        // the track.
        if (!backgroundMusic.isPlaying() && isPlaying) {
            backgroundMusic.start();
        }
    }

    public void stopBackgroundMusic() {
        backgroundMusic.pause();
    }

    void hideActionBar() {
        getSupportActionBar().hide();
    }

    void setUpView() {
        mTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(this));
    }

    /**
     * Plays once (loop 0) at 0.9 volume on both channels, priority 1, normal rate.
     */
    public static void playParentSound() { soundEffectsSoundPool.play(parentSound, 0.9f, 0.9f, 1, 0, 1f); }

    @OnClick (R.id.menu_library_button)
    public void menuLibraryClick() {
        if (profile == null) {
            // the child's profile has not loaded yet; loadProfile opens the library once a chosen child's has
            return;
        }
        FlurryHelper.logMenuEvent(this, "library");
        mTitle.setText(getResources().getString(R.string.menu_drawer_store));
        mLibraryButton.setImageResource(R.drawable.ic_menu_library_open);
        BookshelfFragment fragment = new BookshelfFragment();
        Bundle bundle = new Bundle();
        // The bookshelf gets the loaded child's id under the "CHILD_ID" argument.
        bundle.putString("CHILD_ID", profile.getId());
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    @OnClick(R.id.menu_profile_button)
    public void menuProfileClick() {
        FlurryHelper.logMenuEvent(this, "profile");
        mTitle.setText(getResources().getString(R.string.menu_drawer_profile));
        mLibraryButton.setImageResource(R.drawable.ic_menu_library_closed);
        showFragment(new ChildProfileFragment());
    }

    @OnClick(R.id.menu_config_button)
    public void menuConfigClick() {
        // In child mode the parent sound plays and the code dialog opens. Once a valid code has
        // turned child mode off, onChildModeCodeValid calls this again, which reaches the
        // parent-zone branch.
        if (Preferences.isChildMode(this)) {
            playParentSound();
            showChildModeDialog(true);

        } else {
            FlurryHelper.logMenuEvent(this, "settings");
            FragmentManager manager = getSupportFragmentManager();
            // Child mode is switched back on as soon as the parent zone dialog is shown, so
            // leaving it returns to child mode.
            ParentZoneDialogFragment askForChildMode = new ParentZoneDialogFragment();
            askForChildMode.show(manager, ParentZoneDialogFragment.class.getSimpleName());
            setChildMode(true);
        }
    }

    @OnClick(R.id.menu_sound_button)
    public void menuSoundClick() {
        // The click sound plays on every press, whichever way the toggle goes.
        isPlaying = !isPlaying;

        soundEffectsSoundPool.play(soundButtonClick, 0.9f, 0.9f, 1, 0, 1f);

        if (!isPlaying) {
            stopBackgroundMusic();
            mMenuSoundButton.setImageResource(R.drawable.icon_sound_off);
        } else {
            startBackgroundMusic();
            mMenuSoundButton.setImageResource(R.drawable.icon_sound);
        }
    }

    private void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        String newFragmentName = fragment.getClass().getSimpleName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The transaction is begun but dropped when a fragment of the same class is already
        // attached and the profile has not changed. After a child switch, the same class is
        // replaced anyway.
        if (fragmentManager.findFragmentByTag(newFragmentName) != null && !profileChanged) {
            return;
        }

        // commitAllowingStateLoss lets the replace go through even after the state has been saved,
        // e.g. when a bus event arrives late. It is skipped while finishing.
        if (!isFinishing()) {
            fragmentTransaction.replace(R.id.activity_main_content, fragment, newFragmentName);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Subscribe public void loadProfile(ChildProfileLoadedEvent event) {

        Log.d(TAG, "PROFILE LOADED, name: " + event.getChildProfile().getName());
        this.profile = event.getChildProfile();

        ChildProfileAvatar avatarHelper = new ChildProfileAvatar();
        // The avatar helper returns a full resource name, so getIdentifier is called with null
        // type and package.
        mMenuProfileButton.setImageResource(getResources().getIdentifier(
                avatarHelper.getCorrectMenuProfilePictureFromMenu(profile.getCurrentAvatarId()), null, null)
        );

        // Opens the library only on the first load or after a child switch, then clears the flag
        // so later reloads from onResume keep the current fragment.
        if (profileChanged) {
            menuLibraryClick();
            profileChanged = false;
        }
    }

    @Subscribe public void loadProfileFailed(ChildProfileLoadFailedEvent event) {
        App.get().dismissLoadingDialog();
        Log.e(TAG, "Load profile failed", event.getCause());
    }

    @Subscribe
    public void onChildDeletedEvent(ChildDeletedEvent event) {
        App.get().dismissLoadingDialog();

        User user = event.getUser();
        String currentChildId = Preferences.getCurrentChildId(this);

        List<User> children = mCache.getChildren();
        if (children.size() == 0) {
            return;
        }

        // When the deleted child was the current one, the first cached child becomes current. For
        // example, deleting current child A with cache [B, C] makes B current.
        if (Preferences.getCurrentChildId(MainActivity.this) != null
                && !Preferences.getCurrentChildId(MainActivity.this).toString().equals("")
                && currentChildId.equals(user.getId())) {
            Preferences.setCurrentChildId(MainActivity.this, children.get(0).getId());
        }
    }

    @Subscribe public void onChildUpdatedEvent(ChildUpdatedEvent event) {

    }

    @Subscribe
    public void onChildProfileCreatedEvent(ChildProfileCreatedEvent event) {
        Log.d(TAG, "  onChildProfileCreatedEvent fired!");
        App.get().dismissLoadingDialog();
        // Makes the new child current and reloads; the loaded event then sets profile, and the
        // library opens only if profileChanged is still true.
        Preferences.setCurrentChildId(this, event.getProfile().getId());
        executeLoadCurrentChildProfile();
    }

    @Subscribe
    public void onChildCreateErrorEvent(ChildCreateErrorEvent event) {
        App.get().dismissLoadingDialog();
        Toast.makeText(this, getString(R.string.error_tryagain) , Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void onCurrentChildChangedEvent(CurrentChildChangedEvent event) {
        // The add-child pseudo entry needs the parent code in child mode. The flags set here let
        // onChildModeCodeValid know, once the code is checked, that it should open the create
        // form.
        if (event.getUser().getUsername().equals(ACTION_ADD_CHILD)) {
            if (Preferences.isChildMode(this)) {
                soundEffectsSoundPool.play(parentSound, 0.9f, 0.9f, 1, 0, 1f);
                showChildModeDialog(false);
                fromProfileView = true;
                actionCode = ACTION_ADD_CHILD;
            } else {
                showCreateNewChildFragment();
            }

        } else if (!event.getUser().getId().equals(Preferences.getCurrentChildId(this))) {
            Log.d(TAG, "Current child changed");
            Preferences.setCurrentChildId(this, event.getUser().getId());
            executeLoadCurrentChildProfile();
        }

        profileChanged = true;
    }

    @Subscribe public void onFetchedUserData(FetchedUserDataSuccessEvent event) {

    }

    public void setChildMode(boolean value) {
        Preferences.setChildMode(this, value);
    }

    public void toggleChildMode() {
        final boolean isChildMode = Preferences.isChildMode(this);
        setChildMode(!isChildMode);
    }

    private void initMenuAudios () {
        // Index 0 and index 1 name the same sound; onCreate loads indexes 1 and 2.
        menuSounds = new int[] {R.raw.parent_sound, R.raw.parent_sound, R.raw.new_mirelio_sound_on_off_button};
    }

    @Subscribe
    public void onChildModeCodeValid(ChildModeCodeEvent event) {
        // Three paths: the add-child request, a delete request (fromProfileView set without the
        // add-child code), and the plain child-mode toggle.
        if (fromProfileView) {
            if (actionCode.equals(ACTION_ADD_CHILD)) {
                if (event.wasValid()) {
                    showCreateNewChildFragment();
                }
                // actionCode is cleared whether or not the code was valid, so a wrong code cancels
                // the add-child request.
                actionCode = "";

            } else {
                if (event.wasValid()) {
                    if (!Utils.hasInternet(this)) {
                        App.showFormErrorDialog(R.string.error_network_failure_subtitle, this);
                    } else {
                        App.get().showLoadingDialog(this);
                        // Child mode is set on before the delete request is sent to the service.
                        Preferences.setChildMode(this, true);
                        executeDeleteChild(profileTodelete);
                    }
                } else {
                    profileTodelete = null;
                }
            }
            fromProfileView = false;

        } else {
            if (event.wasValid()) {
                // A valid code flips child mode, and if the dialog came from the config button,
                // menuConfigClick now opens the parent zone. Payment state is refreshed whether
                // the code was valid or not.
                toggleChildMode();
                if (event.isFromParentZone()) {
                    menuConfigClick();
                }
            }
            if (Utils.hasInternet(this)) {
                executeGetPaymentHistory();
            } else {
                if (Preferences.getPaymentExpirationDate(getApplicationContext()).before(new Date())) {
                    showPaymentDialogMethod();
                }
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "ActivityResult on MainActivity");

        // Only request code 65500 is handled as a purchase result; it returns without calling
        // super. Any other request goes to super and sets showChildModeDialog, which
        // onResumeFragments resets.
        if (requestCode == 65500) {

            if (resultCode == Activity.RESULT_OK) {
                processResult(data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "User has canceled purchase");
            } else {
                Log.w(TAG, "Purchase result with unknown result code " + resultCode);
            }

            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        showChildModeDialog = true;
    }

    void processResult(Intent data) {
        // A missing RESPONSE_CODE extra reads as 0 and takes the success path.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

        if (responseCode != 0) {
            Log.w(TAG, "Purchase failed with response code " + responseCode);
            PaymentUtils.hidePaymentDialog(this);

        } else {
            String googleReceipt = data.getStringExtra("INAPP_PURCHASE_DATA");
            String googleReceiptSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.d(TAG, "google response: " + googleReceipt);
            Log.d(TAG, "google signature: " + googleReceiptSignature);
            // The purchase data and its signature are passed to the service as the "response" and
            // "signature" extras.
            executeGetPayment(googleReceipt, googleReceiptSignature);
        }
    }

    @Subscribe public void onManabookException(ManabookException exception) {

        App.get().dismissLoadingDialog();

        // Unauthorized only sets a flag, handled on the next login success. Forbidden shows the
        // payment or trial dialog. Any other error is just logged. The loading dialog is dismissed
        // in all cases.
        if (exception instanceof ManabookUnauthorizedException) {
                Log.d(TAG, "Unauthorized, please login first");
                isUserUnauthorized = true;

        } else if (exception instanceof ManabookForbiddenException) {
                Log.d(TAG, "Forbidden, please subscribe first");
                showPaymentDialogMethod();

        } else {
                Log.e(TAG, "Unexpected error", exception);
        }
    }

    @Subscribe
    public void onLoginSuccess(LoginSuccessEvent event) {
        if (isUserUnauthorized) {
            showChildSelectDialog(true);
            isUserUnauthorized = false;
        }
    }

    @Subscribe
    public void onContentGroupSuccess(ContentGroupSuccessEvent event) {
        // Success and error both store the access result and then fetch payment history.
        // onPaymentHistoryLoaded reads this stored flag when there is no active payment.
        Preferences.setContentGroupAccess(this, true);
        executeGetPaymentHistory();
    }

    @Subscribe
    public void onContentGroupError(ContentGroupErrorEvent event) {
        Preferences.setContentGroupAccess(this, false);
        executeGetPaymentHistory();
    }

    @Subscribe public void onPaymentHistoryLoaded(PaymentHistoryEvent event) {
        // Null when no active payment is found; the flag below depends on both the list size and
        // this result.
        Payment payment = PaymentUtils.getLastPaymentActivePayment(event.getPayments());

        if (event.getPayments().size() <= 0) {
            hasAnActiveSubscription = false;
        } else {
            Log.d(TAG, "Success getting payment history.");
            if (payment == null) {
                hasAnActiveSubscription = false;
            } else {
                if (payment.getExpiration() != null) {
                    // In both branches the payment's expiration is written to Preferences.
                    // Whenever a non-null payment is found, this block ends with the flag true and
                    // saved.
                    if(payment.getExpiration().after(Preferences.getPaymentExpirationDate(getApplicationContext()))) {
                        Preferences.setPaymentExpirationDate(getApplicationContext(), payment.getExpiration());
                    } else {
                        Preferences.setPaymentExpirationDate(getApplicationContext(), payment.getExpiration());
                        hasAnActiveSubscription = false;
                    }
                } else {
                    // A payment with no expiration is stored as Date(Long.MAX_VALUE), the latest
                    // possible date, so later "before now" checks never see it as expired.
                    if (Preferences.getPaymentExpirationDate(getApplicationContext()).before(new Date(Long.MAX_VALUE))) {
                        Preferences.setPaymentExpirationDate(getApplicationContext(), new Date(Long.MAX_VALUE));
                    }
                }

                hasAnActiveSubscription = true;
                Preferences.saveAccountState(getApplicationContext(), hasAnActiveSubscription);
            }
        }

        if (hasAnActiveSubscription) {
            Log.d(TAG, "Is subscription active?: " + hasAnActiveSubscription);
            // The flag is true here only if a non-null payment was found above, so
            // payment.getExpiration() is safe to call.
            if (event.getPaymentCount() == 1 && payment.getExpiration() != null) {
                Log.d(TAG, "User has only one payment.");
                Date now = new Date();

                // Milliseconds become hours, are cast to int, then divided by 24 with integer
                // division, rounding toward zero. For example, 36 hours left gives 1 day.
                int daysLeftInSubscription = (int) ((((Payment) event.getPayments().get(0)).getExpiration().getTime() - now.getTime()) / 1000 / 60 / 60) / 24;

                // The early return keeps the trial dialog from being followed by anything else in
                // this handler. Once the dialog has been shown, a one-payment user just falls
                // through.
                if (!Preferences.hasShownTrialDialog(this)) {
                    Log.d(TAG, "User has not seen Trial Dialog. Showing.");
                    showTrialDialog(Preferences.getFirstName(this), daysLeftInSubscription);
                    return;
                }
            }
            Log.d(TAG, "Showing Child selector.");

        } else {
            // With no active payment, content-group access sets the expiration to the date from
            // Utils.getOneWeekDate and marks the subscription active in memory only, without
            // saveAccountState. Without access, the payment or trial dialog appears.
            if (Preferences.getContentGroupAccess(this)) {
                Preferences.setPaymentExpirationDate(this, Utils.getOneWeekDate());
                hasAnActiveSubscription = true;
            } else {
                showPaymentDialogMethod();
            }
        }
    }

    public void showPaymentDialogMethod() {
        // Child mode gets the trial dialog for children; parent mode gets the full payment dialog.
        if (Preferences.isChildMode(this)) {
            PaymentUtils.showTrialChildDialog(this);
        } else {
            PaymentUtils.showPaymentDialog(this);
        }
    }

    @Subscribe public void onErrorGettingPaymentHistory(PaymentHistoryFailureEvent event) {
        Log.d(TAG, "Success on error!");
    }

    private void showTrialDialog (String user, int daysLeft) {
        FragmentManager fm = getSupportFragmentManager();
        TrialDialog trial = (TrialDialog) fm.findFragmentByTag(TrialDialog.TAG);

        // Looked up by tag so repeated payment events do not stack dialogs. Nothing is shown while
        // finishing.
        if (trial == null && !isFinishing()) {
            trial = TrialDialog.newInstance(user, daysLeft);
            trial.show(fm, TrialDialog.TAG);
        }
    }

    private void showChildSelectDialog (boolean isCanceable) {
        FragmentManager fm = getSupportFragmentManager();
        ChildSelectorDialog dialog = (ChildSelectorDialog) fm.findFragmentByTag(ChildSelectorDialog.TAG);

        // isCanceable is passed to the dialog; both shown callers pass true.
        if (dialog == null && !isFinishing()) {
            dialog = ChildSelectorDialog.newInstance(isCanceable);
            dialog.show(fm, ChildSelectorDialog.TAG);
        }
    }

    private void showChildModeDialog (boolean fromParentZone){
        String fragmentName = ChildModeDialog.class.getSimpleName();
        FragmentManager manager = getSupportFragmentManager();
        DialogFragment dialogFragment = (DialogFragment) manager.findFragmentByTag(fragmentName);

        // Any open code dialog is dismissed first, so the new one always carries the current
        // fromParentZone value.
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
        ChildModeDialog childModeDialog = new ChildModeDialog();
        childModeDialog.setFromParentZone(fromParentZone);
        childModeDialog.show(manager, fragmentName);
    }

    private void showCreateNewChildFragment () {
        // The child-count limit is checked before network access; either failure shows an error
        // dialog and opens no form.
        if (mCache.getChildren().size() >= Preferences.getUserMaxChildren(this)) {
            App.showFormErrorDialog(R.string.childselector_error_maxchildrenamount_subtitle, this);
            return;
        }
        if (!Utils.hasInternet(this)) {
            App.showFormErrorDialog(R.string.error_network_failure_subtitle, this);
            return;
        }

        DialogFragment manageDialog = new ChildCreateProfileFragment();
        manageDialog.show(getSupportFragmentManager(), ChildCreateProfileFragment.class.getSimpleName());
    }

    @Subscribe public void bookDownloading(BookStartDownloading event) {

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (showChildModeDialog) {
            showChildModeDialog = false;
        }
    }

    @Override protected void onStop() {
        super.onStop();
        Appboy.getInstance(this).closeSession(this);
    }


    // INTENT SERVICE METHODS

    /**
     * Get the Name and email of the MireLio user that's logged is.
     */
    private void executeGetUserFirstNameAndEmail() {
        // Each execute method starts MireLioService with an action name, and results come back
        // asynchronously as bus events handled by this activity's @Subscribe methods.
        Intent callServiceIntent=new Intent(this, MireLioService.class);
        callServiceIntent.setAction("getUserFirstNameAndEmail");
        this.startService(callServiceIntent);
    }

    /**
     * Get the categories and filters available.
     */
    private void executeGetCategories() {
        Intent callServiceIntent=new Intent(this, MireLioService.class);
        callServiceIntent.setAction("getCategories");
        this.startService(callServiceIntent);
    }

    /**
     * Check the content group access of the user.
     */
    private void executeGetContenGroup(){
        Intent callServiceIntent=new Intent(this, MireLioService.class);
        callServiceIntent.setAction("getContentGroup");
        this.startService(callServiceIntent);
    }

    /**
     * Load the Current Child Profile used stored on Cache.
     */
    private void executeLoadCurrentChildProfile() {
        Intent callServiceIntent=new Intent(this, MireLioService.class);
        callServiceIntent.setAction("loadCurrentChildProfile");
        this.startService(callServiceIntent);
    }

    /**
     * Deletes the Child Profile provided as extra
     */
    private void executeDeleteChild(User deletedUser) {
        Intent callServiceIntent=new Intent(this, MireLioService.class);
        callServiceIntent.setAction("deleteChild");
        // The child is passed as the "child" extra; with a null profileTodelete the extra is null.
        callServiceIntent.putExtra("child", deletedUser);
        this.startService(callServiceIntent);
    }

    /**
     * Get's the Payment History of the MireLio user that's logged in.
     */
    private void executeGetPaymentHistory() {
        Intent callServiceIntent=new Intent(this, MireLioService.class);
        callServiceIntent.setAction("getPaymentHistory");
        this.startService(callServiceIntent);
    }

    /**
     * Sends Google Receipt response and signature so a payment is made
     */
    private void executeGetPayment(String googleReceipt, String googleSignature) {
        Intent callServiceIntent=new Intent(this, MireLioService.class);
        // The service receives the receipt under "response" and the signature under "signature".
        callServiceIntent.setAction("payment");
        callServiceIntent.putExtra("response", googleReceipt);
        callServiceIntent.putExtra("signature", googleSignature);
        this.startService(callServiceIntent);
    }
}
