/*
 * Runs an interactive picture-book reader. A CurlView shows the book's pages, a narration
 * MediaPlayer and a looping background-music MediaPlayer play for each page, and a karaoke or
 * autoscroll thread drives the subtitle TextView. onCreate loads the child and the book from the
 * cache and the intent, then afterViews wires the controls, builds the page adapter, jumps to
 * index 0 and parses each page's subtitle stream into a Phrase. Page turns are scheduled by
 * goToPage on a background task; the curl view's onIndexChange callback then reloads music,
 * narration and subtitles for the new index and reports the time spent on the page before it. The
 * voice, music, subtitle, autoplay, letter-case and recorded-voice settings, plus the current page
 * index, live in one private SharedPreferences namespace that is re-read on every check; reaching
 * the end stores a sentinel page, saves the profile, opens LastPageActivity and finishes.
 */
package com.mirelio.application.bookplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.appboy.Appboy;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.appsflyer.AppsFlyerLib;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.adapter.BookPageAdapter;
import com.mirelio.application.adapter.BookProfileRecyclerAdapter;
import com.mirelio.application.bookplayer.last.page.BookDataManager;
import com.mirelio.application.bookplayer.last.page.LastPageActivity;
import com.mirelio.application.events.BooksSyncEvent;
import com.mirelio.application.events.BookshelfLoadedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.karaoke.KaraokeThread;
import com.mirelio.application.karaoke.MirelioSrtParser;
import com.mirelio.application.karaoke.Phrase;
import com.mirelio.application.models.BookActivity;
import com.mirelio.application.models.Bookshelf;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.ChildResourceData;
import com.mirelio.application.utils.FactsHelper;
import com.mirelio.application.utils.FlurryHelper;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.view.AutoscrollerThread;
import com.nineoldandroids.animation.Animator;
import com.squareup.otto.Subscribe;

import fi.harism.curl.CurlView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Page;
import jp.co.prirevia.manabook.api.models.User;

public class BookPlayerActivity extends FragmentActivity implements CurlView.OnIndexChangeListener, CurlView.OnStartChangingPageListener {

    /**
     * SharedPreferences file name used by every preference helper in this class. Like the
     * uppercase key, it is package-visible, so other code in the package can open the same file.
     */
    static final String PREFERENCES_NAMESPACE = "BOOK_PLAYER";
    /**
     * Holds the 0-based adapter index of the page being read, or ON_LAST_PAGE once the end is
     * reached. startKaraoke, resumePlayer, the recording screen and the original/recorded voice
     * toggles all read it.
     */
    private static final String PREFERENCES_CURRENT_PAGE = "LAST_PAGE";
    /**
     * The voice, music, subtitle and autoplay keys store ENABLE or DISABLE as ints.
     * getIntPreference returns 0 for a missing key, and 0 equals ENABLE, so on a first run all
     * four settings read as on.
     */
    private static final String PREFERENCES_VOICE = "VOICE";
    private static final String PREFERENCES_BGM = "BGM";
    private static final String PREFERENCES_SUBTITLE = "SUBTITLE";
    private static final String PREFERENCES_AUTOPLAY = "AUTOPLAY";
    /**
     * Stored as a boolean, and every read in this class passes true as the default, so subtitles
     * start in capitals.
     */
    static final String PREFERENCES_UPPERCASE_MODE = "UPPCASE_MODE";
    /**
     * Boolean that chooses the child's own recording over the book narration; every read uses a
     * default of false.
     */
    private static final String PREFERENCES_RECORDED_VOICE = "RECORDED_VOICE";
    /**
     * Negative sentinel written to the current-page key by showLastPage, so it cannot clash with a
     * real page index. resumePlayer, startVoice and the flipper animation check for it, and
     * onDestroy resets it to 0.
     */
    private static final int ON_LAST_PAGE = -7;
    private static final String TAG = BookPlayerActivity.class.getSimpleName();
    /**
     * Minimum horizontal travel, in touch-coordinate pixels, between the start and end of a fling
     * before it counts as a page swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 50;
    private static final int ENABLE = 0;
    private static final int DISABLE = 1;
    /**
     * Holds the single page-flip effect; configuringSoundPool creates it with room for two
     * simultaneous streams.
     */
    private SoundPool soundEffectsSoundPool;
    private BookPageAdapter mAdapter;
    private EventBus mBus;
    private View.OnTouchListener gestureListener;
    private GestureDetector gestureDetector;
    /**
     * Sound ID returned by SoundPool.load for the page-flip clip, passed to play in
     * onStartChangeingPage.
     */
    private int pageFlip;
    private User mChild = null;
    /**
     * Pixel distance the play button slides left when the side menu opens and back when it closes.
     * setXTranslationSize chooses it from the screen size class and width.
     */
    private int xTranslationSize;
    @BindView(R.id.pause_button)
    ImageButton playPauseButton;
    @BindView(R.id.bookplayer_pause_clouds)
    ImageView pauseClouds;

    @BindView(R.id.book_viewer_menu)
    View bookPlayerMenuContainerView;
    @BindView(R.id.book_viewer_show_preferences)
    View bookPlayerShowMenuButton;
    @BindView(R.id.book_viewer_curl)
    CurlView bookPlayerCurlView;
    @BindView(R.id.book_viewer_subtitle)
    TextView bookPlayerSubtitlesContainer;
    @BindView(R.id.book_viewer_root)
    View bookPlayerRootView;
    @BindView(R.id.book_player_flipper)
    ViewAnimator mainFlipper;
    @BindView(R.id.music_volume_title)
    TextView musicVolumeTitle;
    @BindView(R.id.music_subtitles_title)
    TextView musicSubtitlesTitle;
    @BindView(R.id.book_player_menu_voice_check)
    Switch narrationCheck;
    @BindView(R.id.book_player_menu_voice_seek_bar)
    SeekBar narrationVolumeBar;
    @BindView(R.id.book_player_menu_story_check)
    Switch subtitlesCheck;
    @BindView(R.id.auto_play_title)
    TextView autoPlayTitle;
    @BindView(R.id.book_player_menu_autoplay_check)
    Switch autoPlayCheck;
    @BindView(R.id.book_player_menu_bgm_seek_bar)
    SeekBar musicVolumeBar;
    @BindView(R.id.book_player_menu_bgm_check)
    Switch musicCheck;
    @BindView(R.id.voice_title)
    TextView voiceTitle;
    @BindView(R.id.volume_title)
    TextView volumeTitle;
    @BindView(R.id.music_title)
    TextView musicTitle;
    @BindView(R.id.book_viewer_show_bookshelf)
    ImageButton backToLibrary;
    @BindView(R.id.menu_controls_container)
    LinearLayout menuControlsContainer;
    @BindView(R.id.menu_no_capital_letter)
    TextView noCapitalLetterButton;
    @BindView(R.id.menu_capital_letter)
    TextView capitalLetterButton;
    @BindView(R.id.menu_recorded_voice)
    TextView recordedVoiceButton;
    @BindView(R.id.menu_original_voice)
    TextView originalVoiceButton;
    @BindView(R.id.record_title)
    TextView recordTitle;
    /**
     * Pages of mBook in adapter order, so index i here is the same page the curl view shows at
     * index i.
     */
    private List<Page> bookPages;
    private BookDataManager bookDataManager;
    /**
     * Handler and runnable that hide the on-screen controls 1900 ms after a tap. The play button
     * and the menu button remove the pending runnable so the controls stay up.
     */
    private Handler playPauseButtonHandler;
    private Runnable playPauseButtonRunnable;
    private ManabookCache manabookCache;
    /**
     * 1-based number of the page on screen. onIndexChange sets it to index + 1, and code that
     * needs the index uses currentPage - 1.
     */
    private int currentPage = 1;
    private Bookshelf mBookshelf;
    /**
     * Passed to goToPage as the curl flag, so turns made while it is false (paused, menu open)
     * jump to the page without the curl animation. hideOptionsMenu and resuming via the play
     * button set it back to true.
     */
    private boolean goToNextPageActive = true;
    private boolean isUppercase;
    /**
     * Arms showLastPage so its work runs once. It is cleared when the last page is handled and
     * re-armed in onResume.
     */
    private boolean lastPageEvent = true;
    /**
     * True while the tap-revealed controls are visible. The next single tap hides them, and the
     * auto-hide runnable clears the flag.
     */
    private boolean hasTappedTheScreen = false;
    /**
     * Set by goToPage around the actual index change. goToPage itself, the menu button and the
     * play button's karaoke snapshot all hold back while it is true.
     */
    private boolean isChangingPage = false;
    private boolean isSideMenuShown = false;
    /**
     * Last known window focus. resumePlayer runs on a change from unfocused to focused, or from
     * onResume when focus is already held.
     */
    private boolean mHasFocus = false;
    /**
     * playing and playPauseButtonClicked are kept opposite by the play button and showOptionsMenu.
     * playPauseButtonClicked true means playback is paused and the next press resumes it. playing
     * decides whether a tap schedules the controls to auto-hide.
     */
    private boolean playing = true;
    private boolean playPauseButtonClicked = false;
    /**
     * Turns false if opening any page's subtitle attachment fails. No phrases are then parsed, and
     * narration drives the subtitles with the autoscroll thread instead of karaoke.
     */
    private boolean hasKaraoke = true;
    /**
     * Alternates between 0 and 1 so that only every other onStartChangeingPage call plays the flip
     * sound.
     */
    private int counter = 0;
    private KaraokeThread karaokeThread = null;
    /**
     * Millisecond timestamps. startPageTime resets on each index change and measures time on one
     * page; startReadingTime measures the whole session reported in onDestroy.
     */
    private long startPageTime = 0, startReadingTime = 0;
    private MediaPlayer musicMediaPlayer = null;
    private MediaPlayer voicePlayer = null;
    private Thread autoscrollThread = null;
    private ChildProfile mProfile;
    private boolean isPaused = false;
    /**
     * Set by the narration completion listener and cleared whenever setVoice prepares a new clip.
     * The play button reads it to decide whether resuming in autoplay should turn the page.
     */
    private boolean isVoiceFinished = false;
    /**
     * When true, the next resume through the play button skips the autoplay page turn once and
     * clears the flag.
     */
    private boolean subtitlesChanged = false;
    /**
     * One Phrase per page in page order, parsed in afterViews. startKaraoke indexes it by the
     * stored current page and falls back to an empty Phrase when the index is out of range.
     */
    private ArrayList<Phrase> phrases;
    Book mBook;
    /**
     * Snapshot of the karaoke thread's highlighted text, taken before pausing, opening the menu or
     * turning a page. It is put back into the subtitle view when narration or the original voice
     * is switched back on.
     */
    private SpannableString auxSpannableString;

    /**
     * Called from onCreate once the intent extra is read. With no book it shows an error toast and
     * finishes; otherwise it keeps the screen on for the whole reading session.
     */
    public void afterInject() {
        if (mBook == null) {
            Toast.makeText(this, getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
            finish();
        } else {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The set-up order matters. The book must be read before afterInject, the cache must be open
     * before the child, profile and questions are fetched, and afterViews runs last because it
     * uses all of them. A missing current child id, or a child absent from the cache, is treated
     * as fatal and throws IllegalStateException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_player_activity);
        ButterKnife.bind(this);

        final String childId = Preferences.getCurrentChildId(this);
        if (childId == null) {
            throw new java.lang.IllegalStateException("No current child selected!!");
        }

        // The book arrives as a Serializable extra under "book"; a missing extra leaves mBook
        // null.
        mBook = (Book) getIntent().getSerializableExtra("book");

        afterInject();
        if (mBook == null) {
            // afterInject has already called finish(), so returning here leaves the cache, bus and
            // players unset; onDestroy checks mBook for the same reason.
            return;
        }

        // Opens the "kidintdb" cache from which the child, profile, questions and page attachments
        // are read; onDestroy closes it.
        manabookCache = ManabookCache.getCache(getApplication(), "kidintdb");
        mBus = EventBus.getInstance();

        try {
            mChild = manabookCache.get(childId, User.class);
        } catch (ManabookNotFoundException e) {
            throw new java.lang.IllegalStateException("No child found with id " + childId);
        }

        // Reset last page
        setPreference(PREFERENCES_CURRENT_PAGE, 0);

        // Pause or resume the karaoke according to the voice setting
        if (isVoiceEnabled()) {
            // KaraokeThread.pause is a static flag, so it affects whichever karaoke thread is
            // running. Here it is set from the stored voice setting before any playback starts.
            KaraokeThread.pause = false;
        } else {
            if (karaokeThread != null) {
                KaraokeThread.pause = true;
            }
        }

        // Set default mode
        isUppercase = getBooleanPreference(PREFERENCES_UPPERCASE_MODE, true);

        // The flip sound must be loaded before the first page change, because onStartChangeingPage
        // plays it from this pool.
        configuringSoundPool();

        // The profile is kept for saveLastReadBook and saveActivities, which write it back into
        // the cache when the book ends.
        mProfile = manabookCache.get(mChild.getId(), ChildProfile.class);

        // Built from the book's questions. It is handed to LastPageActivity, and saveActivities
        // reads its activities.
        bookDataManager = new BookDataManager(manabookCache.getQuestions(mBook), mBook);

        afterViews();
    }

    /**
     * From Lollipop on, the pool is built with music-content, game-usage audio attributes; older
     * releases use the STREAM_MUSIC constructor. Both cap playback at two streams. load returns
     * the sound ID at once while decoding continues in the background.
     */
    public  void configuringSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();

            soundEffectsSoundPool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(attributes)
                    .build();
        } else {
            soundEffectsSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 1);// at most 2 simultaneous streams
        }
        pageFlip = soundEffectsSoundPool.load(this, R.raw.page_flip, 1);
    }

    /**
     * Wires the views after ButterKnife binding: the curl view, menu fonts, volume sliders, play
     * button, gesture handling, the flipper's animation hook and the toggle buttons. It then
     * builds the page adapter, shows index 0 without a curl, starts the session clocks and parses
     * the subtitle phrases.
     */
    public  void afterViews() {

        // Must run before the side menu can open, since showOptionsMenu and hideOptionsMenu shift
        // the play button by this amount.
        setXTranslationSize();

        bookPlayerCurlView.setBackgroundColor(0xffffff);
        // This activity receives both the index-change callback, which reloads media, and the
        // start-of-turn callback, which plays the flip sound.
        bookPlayerCurlView.setOnIndexChangeListener(this);
        bookPlayerCurlView.setOnStartChangingPageListener(this);

        bookPlayerCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
        // Keeps the curl view from curling past the last page; the end of the book is handled
        // through onLastPageReached and goToPage instead.
        bookPlayerCurlView.setAllowLastPageCurl(false);

        bookPlayerCurlView.setRenderLeftPage(true);

        // Touch input goes through the gesture detector on the root view
        bookPlayerCurlView.setEnabled(false);

        // Apply the custom typeface to the menu titles
        Typeface custom_font = LayoutUtils.getCookiesNewTypeface(this);
        // All six menu titles share the same custom typeface.
        voiceTitle.setTypeface(custom_font);
        volumeTitle.setTypeface(custom_font);
        musicTitle.setTypeface(custom_font);
        musicVolumeTitle.setTypeface(custom_font);
        musicSubtitlesTitle.setTypeface(custom_font);
        autoPlayTitle.setTypeface(custom_font);

        // Volumes are stored as floats from 0 to 1 and shown on the sliders as 0 to 100, so a
        // saved 0.75 becomes progress 75.
        final float bgmVolume = Preferences.getBgmVolume(this);
        final float voiceVolume = Preferences.getVoiceVolume(this);

        // Preload the volume sliders
        musicVolumeBar.setProgress((int) (bgmVolume * 100));
        narrationVolumeBar.setProgress((int) (voiceVolume * 100));

        // Logic for changing the music volume while dragging the seekbars
        musicVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Converts slider progress back to a 0..1 volume (progress 40 gives 0.4), saves it and
            // applies it to both channels. It is saved only while a music player exists, so
            // dragging before setBgm has created one neither saves nor applies anything.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (musicMediaPlayer != null) {
                    float volume = (float) progress / 100;
                    Preferences.setBgmVolume(BookPlayerActivity.this, volume);
                    musicMediaPlayer.setVolume(volume, volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });

        narrationVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Same conversion for narration. A slider move before setVoice has created a player is
            // neither saved nor applied.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (voicePlayer != null) {
                    float volume = (float) progress / 100;
                    Preferences.setVoiceVolume(BookPlayerActivity.this, volume);
                    voicePlayer.setVolume(volume, volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });

        // Setting the Play/Pause button listener features.

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            // Toggles between paused and playing. First it snapshots the karaoke highlight, unless
            // a page change is under way, so the text can be restored later. Resuming restores the
            // pause icon, may turn the page in autoplay, restarts narration, karaoke, music and
            // rendering, and closes the side menu. Pausing does the reverse without touching the
            // menu. Either way the pending auto-hide is cancelled so the controls stay visible.
            @Override
            public void onClick(View v) {
                isPaused = true;
                goToNextPageActive = false;
                synchronized (this) {
                    if (!isChangingPage) {
                        if (karaokeThread != null) {
                            auxSpannableString = karaokeThread.getWordToSpan();
                        }
                    }
                }
                // Resume playing when the book was paused
                if (playPauseButtonClicked) {
                    // Show the pause icon
                    playPauseButton.setBackgroundResource(R.drawable.bookplayer_button_pause_50);
                    // isPaused was set true at the top of the click; resuming clears it so swipes
                    // work again. goToNextPageActive becomes true before goToNextPage below reads
                    // it, so an autoplay turn here curls.
                    isPaused = false;
                    goToNextPageActive = true;
                    // (1) In autoplay mode, go to the next page if the voice has finished
                    // (unless the subtitles were just changed)
                    if (isAutoPlayEnabled()) {
                        if (subtitlesChanged) {
                            subtitlesChanged = false;
                        } else {
                            // If the narration clip ended while paused, autoplay turns the page at
                            // once on resume.
                            if (isVoiceFinished) {
                                goToNextPage(goToNextPageActive);
                            }
                        }
                    }
                    // (2) Resume the voice if enabled
                    if (isVoiceEnabled()) {
                        // startVoice itself returns early when the player is missing or already
                        // playing, or when the book is on its last page.
                        startVoice();
                    }
                    // (3) Resume the karaoke
                    KaraokeThread.pause = false;
                    // (4) Resume the background music if enabled
                    if (isBgmEnabled()) {
                        startBgm();
                    }
                    // (5) Resume rendering the page
                    bookPlayerCurlView.onResume();
                    // (6) If the side menu is shown, hide it
                    if (isSideMenuShown) {
                        hideOptionsMenu();
                    }
                    playPauseButtonClicked = false;
                    playing = true;
                } else {
                    // Pause branch: swaps in the play icon and stops narration, music, karaoke and
                    // curl rendering, leaving the menu state as it is.
                    playPauseButton.setBackgroundResource(R.drawable.bookplayer_button_play_50);// Show the play icon
                    if (isVoiceEnabled()) {
                        pauseVoice();
                    }
                    if (isBgmEnabled()) {
                        pauseBgm();
                    }
                    KaraokeThread.pause = true;
                    bookPlayerCurlView.onPause();
                    playPauseButtonClicked = true;
                    playing = false;
                }
                // Cancelling the pending hide keeps the controls on screen after a press.
                if (playPauseButtonHandler != null) {
                    playPauseButtonHandler.removeCallbacks(playPauseButtonRunnable);
                }
            }
        });

// Gesture detector handling swipes (page navigation) and single taps (show/hide the controls).
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true claims the down event. Because the root view's touch listener returns
            // the detector's result, this lets the later move and up events reach onFling and
            // onSingleTapUp.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // Compares the start and end x of the fling. Starting at x=300 and ending at x=200
            // travels 100 > 50 and turns forward; the mirror swipe turns back; shorter moves do
            // nothing. Swipes are ignored while paused, and the flag passed down decides whether
            // the turn curls. Errors from the turn are logged, and the fling is reported as
            // unhandled.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.d(TAG, "is changing page: " + isChangingPage);
               //The user swipe to the left ( next page)
                try {
                    if (!isPaused) {
                        if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE) {
                            goToNextPage(goToNextPageActive);
                        }

                        //The user swipe to the right (previous page)
                        else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE) {
                            goToPreviousPage(goToNextPageActive);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error during page flip", e);
                }

                return false;
            }

            // A tap shows the play button, its clouds, the bookshelf button and the menu button
            // above the page, or hides them if they are already shown. While playing, a hide is
            // scheduled 1900 ms later; while paused, the controls stay until the next tap.
            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
            //Single tap
                if (!hasTappedTheScreen) {
                    playPauseButton.setVisibility(View.VISIBLE);
                    pauseClouds.setVisibility(View.VISIBLE);
                    backToLibrary.setVisibility(View.VISIBLE);
                    bookPlayerShowMenuButton.setVisibility(View.VISIBLE);
                    bookPlayerShowMenuButton.setClickable(true);

                    playPauseButton.bringToFront();
                    pauseClouds.bringToFront();
                    backToLibrary.bringToFront();
                    bookPlayerShowMenuButton.bringToFront();

                    if (playing) {
                        playPauseButtonRunnable = new Runnable() {
                            @Override
                            public void run() {
                                playPauseButton.setVisibility(View.GONE);
                                pauseClouds.setVisibility(View.GONE);
                                backToLibrary.setVisibility(View.GONE);
                                bookPlayerShowMenuButton.setVisibility(View.GONE);
                                bookPlayerShowMenuButton.setClickable(false);

                                hasTappedTheScreen = false;
                            }
                        };

                        // A new Handler is created on the UI thread for each tap, so the hide
                        // runnable runs there and can touch the views.
                        playPauseButtonHandler = new Handler();
                        playPauseButtonHandler.postDelayed(playPauseButtonRunnable, 1900);
                    }

                    hasTappedTheScreen = true;
                } else {
                    playPauseButton.setVisibility(View.GONE);
                    pauseClouds.setVisibility(View.GONE);
                    backToLibrary.setVisibility(View.GONE);
                    bookPlayerShowMenuButton.setVisibility(View.GONE);
                    bookPlayerShowMenuButton.setClickable(false);

                    hasTappedTheScreen = false;
                }

                // Returns the base listener's result, which is false.
                return super.onSingleTapUp(ev);
            }
        });

        // One listener instance is kept so it can be detached (side menu, end of book) and
        // re-attached by hideOptionsMenu and resumePlayer.
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        bookPlayerRootView.setOnTouchListener(gestureListener);

        // When the flipper's in-animation starts while the stored page is the ON_LAST_PAGE
        // sentinel, the last page's reading time is reported and the read-book unlockable counter
        // goes up.
        mainFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (getIntPreference(PREFERENCES_CURRENT_PAGE) == ON_LAST_PAGE) {
                    // Time on the page is now minus startPageTime, in milliseconds, narrowed to
                    // int.
                    FactsHelper.sendPageFact(BookPlayerActivity.this, new Date(), bookPages.get(bookPages.size() - 1).getId(), (int) (System.currentTimeMillis() - startPageTime), mChild.getAuthToken());
                    ChildResourceData.getInstance().increaseUnlockable(ChildResourceData.BOOK_READ);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // Restore the toggle states for letter case and recorded voice
        if (isUppercase) {
            // Restores both segmented toggles from saved settings: capitals or not, and recorded
            // or original voice.
            setLeftCustomToggleButtonChecked(capitalLetterButton, noCapitalLetterButton);
        } else {
            setRightCustomToggleButtonChecked(noCapitalLetterButton, capitalLetterButton);
        }

        if (getBooleanPreference(PREFERENCES_RECORDED_VOICE, false)) {
            setRightCustomToggleButtonChecked(recordedVoiceButton, originalVoiceButton);
        } else {
            setLeftCustomToggleButtonChecked(originalVoiceButton, recordedVoiceButton);
        }

        // Build page adapter
        bookPages = mBook.getPages();
        // The adapter is the curl view's page provider. It is also used through getItem and
        // getCount to look up Page objects for narration and subtitles.
        mAdapter = new BookPageAdapter(this, bookPlayerCurlView, manabookCache, mBook);
        mAdapter.setData(bookPages);
        bookPlayerCurlView.setPageProvider(mAdapter);

        // Start at first page
        goToPage(0, false);
        // Hide the loading dialog previously launched
        App.get().dismissLoadingDialog();
        // Set start time for this book session
        startReadingTime = System.currentTimeMillis();
        // Save current time, we use this to log the time spent in this page
        startPageTime = startReadingTime;

        // Filled below with one phrase per page.
        phrases = new ArrayList<>();

        // Subtitle streams of every page
        final List<InputStream> srtPhrases = new ArrayList<>();
        // A second handle on the same "kidintdb" cache, used here only to open subtitle
        // attachments.
        final ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");
        // To iterate a list of  pages
        for (Page page : mBook.getPages()) {
            // Opens each page's voice-subtitle attachment in page order. The first failure
            // disables karaoke for the whole book and stops the loop.
            try {
                // To add the atachment (subtitles)
                srtPhrases.add(cache.getAttachment(mBook, page.getVoiceSubtitle()));
            } catch (Exception e) {
                Log.e(TAG, "Exception while opening a subtitle file.", e);
                hasKaraoke = false;
                break;
            }
        }

        if (!hasKaraoke) {
            // Dropping the streams opened before the failure means no page gets a phrase, and
            // startVoice then uses autoscroll for every page.
            srtPhrases.clear();
        }

        // Parse each subtitle stream into a phrase
        try {
            // Any parse error ends the loop silently, leaving phrases shorter than the page count.
            // For example, with 10 pages and a failure on the seventh, phrases holds 6 entries,
            // and pages 7 onward get an empty Phrase in startKaraoke.
            for (InputStream srtPhrase : srtPhrases) {
                phrases.add(MirelioSrtParser.createPhraseObjectFrom(srtPhrase));
            }
        } catch (Exception ignored) { }

        // A width of 2048 or more, as reported by LayoutUtils, gets 25sp subtitles; smaller
        // screens keep the layout's size.
        if (LayoutUtils.getWidth(this) >= 2048) {
            bookPlayerSubtitlesContainer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        }

        // Logs the start of reading with the book name, the current page number and the page
        // count.
        FlurryHelper.logStartReadBookEvent(this, mBook.getName(), currentPage, mBook.getPageCount());
    }

    /**
     * Keeps the latest bookshelf for onBooksSync's filter. Events arrive while the activity is
     * registered on the bus, between onResume and onPause.
     */
    @Subscribe
    public void loadStatsEnd(BookshelfLoadedEvent event) {
        mBookshelf = event.getBookshelf();
    }

    /**
     * Restarts playback only when focus goes from lost to gained, for example after a window on
     * top closes; repeated focused calls do nothing.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !mHasFocus) {
            resumePlayer();
        }
        mHasFocus = hasFocus;
    }

    /**
     * Left empty so the back key does not close the player. The bookshelf button finishes the
     * activity instead, and onKeyUp uses back only to close the side menu.
     */
    @Override
    public void onBackPressed() {
        // Disabled
    }

    // Resume all the music stuff of the current page when it needs to restore an active session/process
    private void resumePlayer() {
        // Returns early until the views are bound. Nothing restarts while the side menu is open or
        // after the last page. Otherwise music, narration and subtitles are reloaded for the
        // stored page index and started, rendering resumes and swipes are re-enabled.
        if (bookPlayerCurlView == null) {
            return;
        }

        Log.d(TAG, "Resuming player");
        if (!isSideMenuShown && getIntPreference(PREFERENCES_CURRENT_PAGE) != ON_LAST_PAGE) {
            setBgm(getIntPreference(PREFERENCES_CURRENT_PAGE));
            setVoice(getIntPreference(PREFERENCES_CURRENT_PAGE));
            setSubtitleViewText(getIntPreference(PREFERENCES_CURRENT_PAGE));
            startVoice();
            startBgm();
            bookPlayerCurlView.onResume();
            isChangingPage = false;
            bookPlayerRootView.setOnTouchListener(gestureListener);
        }
    }

    /**
     * Called with the new 0-based index. Moving to index 3 reports index 2's page with the time
     * since startPageTime, then resets the clock; index 0 reports nothing. Music is set before the
     * bounds check; narration, the stored page and plain subtitles are set only for indexes the
     * adapter has. With karaoke available and voice on, the subtitle text is left to the karaoke
     * thread started by startVoice.
     */
    @Override
    public void onIndexChange(int page) {
        Log.d(TAG, "onIndexChange, page: " + page);

        if (page >= 0) {

            if (page > 0) {
                FactsHelper.sendPageFact(BookPlayerActivity.this, new Date(), bookPages.get(page - 1).getId(), (int) (System.currentTimeMillis() - startPageTime), mChild.getAuthToken());
            }

            currentPage = page + 1;
            startPageTime = System.currentTimeMillis();
            setBgm(page);

            if (page < mAdapter.getCount()) {
                setPreference(PREFERENCES_CURRENT_PAGE, page);
                setVoice(page);

                if (!hasKaraoke || !isVoiceEnabled()) {
                    setSubtitleViewText(page);
                }

                startVoice();
            }

        }
    }

    /**
     * Runs once per resume, because lastPageEvent is cleared on entry. It stores the sentinel
     * page, pauses music and narration, counts the book as read, sends the first-book or
     * tenth-book event, and saves the profile and activities. It then starts LastPageActivity with
     * the book and its data manager, and finishes even if starting that activity throws.
     */
    public void showLastPage() {
        if (lastPageEvent) {

            lastPageEvent = false;

            if (!isFinishing()) {
                App.get().showLoadingDialog(BookPlayerActivity.this);
            }

            setPreference(PREFERENCES_CURRENT_PAGE, ON_LAST_PAGE);
            pauseBgm();
            pauseVoice();
            // The counter is bumped before the checks. Going from 0 to 1 sends the one-book event,
            // going from 9 to 10 sends the ten-book event, and every other count sends nothing.
            int readBooks = Preferences.getReadBookCount(this) + 1;
            Preferences.setReadBookCount(this, readBooks);

            if (readBooks == 1) {
                Map<String, Object> eventValue = new HashMap<>();
                eventValue.put(getString(R.string.appsflyer_event_book_success), true);
                AppsFlyerLib.getInstance().trackEvent(this, getString(R.string.appsflyer_one_book_finished_event_name), eventValue);
            } else if (readBooks == 10) {
                Map<String, Object> eventValue = new HashMap<>();
                eventValue.put(getString(R.string.appsflyer_event_book_success), true);
                AppsFlyerLib.getInstance().trackEvent(this, getString(R.string.appsflyer_ten_book_finished_event_name), eventValue);
            }

            saveLastReadBook();
            saveActivities();

            try {
                Intent intent = new Intent(this, LastPageActivity.class);
                intent.putExtra("READ_BOOK", mBook);
                intent.putExtra("BOOK_INFO_SETTER", bookDataManager);
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Exception while trying to open last page = " + e);
            }

            finish();
        }
    }

    /**
     * Sorts the synced books by average rating, highest first, by inserting each book before the
     * first list entry it rates at least as high as. Ratings 3, 5, 4 give [3], then [5, 3], then
     * [5, 4, 3]; a later book with an equal rating lands ahead of the earlier one. Books missing
     * from the bookshelf and in the device locale are then moved to the front, and up to five go
     * to a fresh recycler adapter.
     */
    @Subscribe
    public void onBooksSync(BooksSyncEvent event) {
        List<Book> mBooks = new ArrayList<>();

        for (int i = 0; i < event.getBooks().size(); i++) {
            Book book = event.getBooks().get(i);
            if (i == 0) {
                mBooks.add(book);
            } else if (i > 0) {
                for (int j = 0; j < mBooks.size(); j++) {
                    Book aux = mBooks.get(j);

                    if (book.getRatingAvg() >= aux.getRatingAvg()) { // inserta en la posicion j.
                        mBooks.add(j, book);
                        // Setting j to the list size ends the inner loop after the single insert,
                        // since the list has just grown by one.
                        j = mBooks.size();
                    } else {
                        // Reaching the last entry without an insert means this book rates lowest
                        // so far, so it goes to the end.
                        if (j == mBooks.size()-1) {
                            mBooks.add(book);
                            j = mBooks.size();
                        }
                    }
                }

            }
        }

        Locale locale = Locale.getDefault();
        // Scans from the end toward the front; with no bookshelf loaded yet, nothing moves.
        for (int i = mBooks.size() - 1; i >= 0; i--) {
            Book book = mBooks.get(i);
            if (mBookshelf != null && book != null) {
                if (!mBookshelf.hasBook(book.getId())) {
                    if (book.getLocale().equals(locale)) {
                        mBooks.remove(book);
                        mBooks.add(0, book);
                    }
                }
            }
        }

        BookProfileRecyclerAdapter recyclerAdapter = new BookProfileRecyclerAdapter(this);
        recyclerAdapter.setFragmentManager(getSupportFragmentManager());
        // subList caps the handed-over list at five entries: 8 books give indexes 0 to 4, and 3
        // books give all 3.
        if (mBooks.size() >= 5) {
            recyclerAdapter.setData(mBooks.subList(0, 5));
        } else {
            recyclerAdapter.setData(mBooks.subList(0, mBooks.size()));
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isSideMenuShown) {
                hideOptionsMenu();
            } else {
                // Cleared before opening, so autoplay turns made under the menu jump without a
                // curl.
                goToNextPageActive = false;
                showOptionsMenu();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && isSideMenuShown) {
            hideOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Routes a menu switch to its toggle by view id; unknown ids are ignored.
     */
    public void onMenuItemClick(View view) {
        switch (view.getId()) {
            case R.id.book_player_menu_voice_check:
                toggleVoice();
                break;
            case R.id.book_player_menu_bgm_check:
                toggleBgm();
                break;
            case R.id.book_player_menu_story_check:
                toggleSubtitle();
                break;
            case R.id.book_player_menu_autoplay_check:
                toggleAutoPlay();
                break;
        }
    }

    // Toggles the side menu
    public void onShowPreferencesClick(View view) {
        // Posted to the UI thread. Nothing happens while goToPage is changing the index. Otherwise
        // the karaoke highlight is snapshotted and the side menu toggles, with the pending
        // auto-hide cancelled when it opens. goToNextPageActive is cleared first, and
        // hideOptionsMenu sets it back when closing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goToNextPageActive = false;
                synchronized (this) {
                    if (!isChangingPage) {
                        if (karaokeThread != null) {
                            auxSpannableString = karaokeThread.getWordToSpan();
                        }
                        if (isSideMenuShown) {
                            hideOptionsMenu();
                        } else {
                            showOptionsMenu();

                            if (playPauseButtonHandler != null) {
                                playPauseButtonHandler.removeCallbacks(playPauseButtonRunnable);
                            }
                        }
                    }
                }
            }
        });
    }

    public void onHidePreferencesClick(View view) {
        hideOptionsMenu();
    }

    /**
     * Plays the flip at 0.9 volume on both channels, priority 1, no loop and normal rate, on every
     * other call, then returns false.
     */
    public boolean onStartChangeingPage(int page, int probableNextPage) {
        Log.d(TAG, "onStartChangeingPage to " + page + " probable next " + probableNextPage);
        // To play the animation effect in page change ( audio notification)
        if (counter == 0) {
            soundEffectsSoundPool.play(pageFlip, (float) .9, (float) .9, 1, 0, 1);
            counter++;
        } else {
            counter = 0;// only every other call plays the sound
        }
        return false;
    }

    /**
     * The curl view reports the end of the book here. showLastPage touches views and starts an
     * activity, so it is posted to the UI thread.
     */
    @Override
    public void onLastPageReached(int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLastPage();
            }
        });
    }

    // Starts the background music if it is enabled and not already playing
    private synchronized void startBgm() {

        // Synchronized with the other music methods so it cannot interleave with the player
        // replacement in setBgm. Starts only an existing, enabled player that is not already
        // playing.
        if (musicMediaPlayer != null && isBgmEnabled() && !musicMediaPlayer.isPlaying()) {
            musicMediaPlayer.start();
        }

    }

    // Pauses the background music
    private synchronized void pauseBgm() {
        // Does nothing when there is no player or it is already paused.
        if (musicMediaPlayer != null && musicMediaPlayer.isPlaying()) {
            musicMediaPlayer.pause();
        }
    }

    /**
     * Releases and clears the music player, so later start and pause calls find null and do
     * nothing; onDestroy uses it.
     */
    private synchronized void stopBgm() {
        if (musicMediaPlayer != null) {
            musicMediaPlayer.release();
            musicMediaPlayer = null;
        }
    }

    // Sets up the background music for the given page (the book's default music takes precedence)
    private void setBgm(int page) {

        // The book's default music takes priority. If that attachment exists, pages after index 0
        // return at once and the track keeps looping across the book, while index 0 (re)loads it.
        // Without a default, each page loads its own music, and a page with none returns, leaving
        // the previous track as it was. Example: turning to index 4 in a book with default music
        // changes nothing; in a book without it, page 4's track is loaded.
        FileInputStream fis = null;

        try {
            fis = (FileInputStream) manabookCache.getAttachment(mBook, mBook.getDefaultBgm());
            if (page > 0) {
                return;
            }
        } catch (ManabookNotFoundException ignored) {
        }

        // On this path, page must be a valid index into bookPages.
        Page bookPage = bookPages.get(page);
        if(fis == null) {

            try {
                fis = (FileInputStream ) manabookCache.getAttachment(mBook, bookPage.getBgm());
            } catch (ManabookNotFoundException ignored) {
                return;
            }

        }

        try {
            // Replaces the player under the activity lock: the old one is stopped and released,
            // and the new looping track is prepared synchronously with the saved volume applied.
            // It starts only when music is on and the window has focus; otherwise resumePlayer or
            // the play button starts it later.
            synchronized (this) {
                if (musicMediaPlayer != null && musicMediaPlayer.isPlaying()) {
                    musicMediaPlayer.stop();
                }
                if (musicMediaPlayer != null) {
                    musicMediaPlayer.release();
                }

                musicMediaPlayer = new MediaPlayer();
                musicMediaPlayer.setDataSource(fis.getFD());
                musicMediaPlayer.setLooping(true);
                musicMediaPlayer.prepare();

                float bgmVolume = Preferences.getBgmVolume(this);
                musicMediaPlayer.setVolume(bgmVolume, bgmVolume);

                // Start only if the music is enabled and the window has focus
                if (isBgmEnabled() && mHasFocus) {
                    startBgm();
                }

            }

        } catch (IOException e) {
            Log.e(TAG, "Error opening bgm audio", e);
        } finally {
            try {
                // MediaPlayer keeps its own reference to the descriptor once setDataSource
                // returns, so closing the stream here does not stop the music.
                fis.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close descriptor", e);
            }
        }

    }

    /**
     * Starts narration for page currentPage - 1 only when a player exists, voice is on, it is not
     * already playing and the book is not on its last page. It then picks the subtitle driver: a
     * selected, existing recording uses autoscroll; otherwise karaoke runs when phrases were
     * loaded, and autoscroll when they were not.
     */
    private synchronized void startVoice() {

        //Check if the child in the book has recorded voice to play it + voice status = enable
        boolean recordingNameExists = Utils.existVoiceRecording(this, mBook.getId(),
                mBook.getPage(currentPage - 1).getId(), Preferences.getCurrentChildId(BookPlayerActivity.this));

        if (voicePlayer != null && isVoiceEnabled() && !voicePlayer.isPlaying() && getIntPreference(PREFERENCES_CURRENT_PAGE) != ON_LAST_PAGE) {
            voicePlayer.start();
            if (hasKaraoke) {
                if (recordingNameExists && getBooleanPreference(PREFERENCES_RECORDED_VOICE, false))
                    startAutoScroll();
                else
                    startKaraoke();
            } else {
                startAutoScroll();
            }
        }
    }

    /**
     * Does nothing when there is no player or it is not playing.
     */
    private synchronized void pauseVoice() {
        if (voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.pause();
        }
    }

    /**
     * Stops the autoscroll thread before releasing the player it follows, then clears the field so
     * startVoice and pauseVoice see no player.
     */
    private synchronized void stopVoice() {
        if (voicePlayer != null) {
            stopAutoScroll();
            voicePlayer.stop();
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    /**
     * Chooses the clip for an adapter index: the child's recording file when the recorded voice is
     * selected and a recording exists, otherwise the book's narration attachment. A page with no
     * narration, and no recording in use, returns early and leaves the previous player untouched.
     * The new player is prepared but not started; startVoice starts it.
     */
    private void setVoice(int page) {

        FileInputStream fis = null;
        String recordingPath;

            final Page mPage = mAdapter.getItem(page);

            boolean recordingNameExists = Utils.existVoiceRecording(this, mBook.getId(),
                                                                    mPage.getId(), Preferences.getCurrentChildId(BookPlayerActivity.this));

            // Use the recording only if one exists and recorded voice is selected
            if (!getBooleanPreference(PREFERENCES_RECORDED_VOICE, false) || !recordingNameExists) {

                    if (!mPage.hasVoice()) {
                    return;
                }
                recordingPath = null;
            } else {
                recordingPath = Utils.getVoiceRecordingPath(this, mBook.getId(),
                        mPage.getId(), Preferences.getCurrentChildId(BookPlayerActivity.this));
            }
            try{

                if (recordingPath != null) {
                    File file = new File(recordingPath);
                    fis = new FileInputStream(file);
                } else {
                    fis = (FileInputStream) manabookCache.getAttachment(mBook, mPage.getVoice());
                }
                synchronized (this) {
                    stopVoice();
                    voicePlayer = new MediaPlayer();
                    // When narration ends, autoplay waits 2000 ms and then turns the page, using
                    // the curl flag as it stands at that moment.
                    voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(android.media.MediaPlayer mp) {
                            isVoiceFinished = true;
                            if (isAutoPlayEnabled()) {
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        goToNextPage(goToNextPageActive);
                                    }
                                }, 2000);
                            }
                        }
                    });

                    voicePlayer.setDataSource(fis.getFD());

                    float voiceVolume = Preferences.getVoiceVolume(this);
                    voicePlayer.setVolume(voiceVolume, voiceVolume);

                    // Cleared before preparing, so a finish from the previous clip is not taken
                    // for this one.
                    isVoiceFinished = false;
                    voicePlayer.prepare();
                }

            } catch (IOException e) {
                Log.e(TAG, "Cannot load the audio file: ", e);
                synchronized (this) {
                    // On a load failure the player stays null, so startVoice and pauseVoice skip
                    // narration for this page.
                    voicePlayer = null;
                }
            } finally {
                // fis is still null when the file or attachment could not be opened.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to close descriptor", e);
                    }
                }
            }

    }

    /**
     * Schedules a turn to the next index through goToPage and snapshots the karaoke text. It then
     * looks at the page after the curl view's current index: if the child recorded it and the
     * recorded voice is selected, narration stops, that page's plain subtitle is shown and karaoke
     * is paused; otherwise karaoke is unpaused. Any exception here, such as from a null narration
     * player, is logged.
     */
    private void goToNextPage(boolean goToNextPageActive) {
        goToPage(bookPlayerCurlView.getCurrentIndex() + 1, goToNextPageActive);
        if (karaokeThread != null) {
            auxSpannableString = karaokeThread.getWordToSpan();
        }
        try {
            Page mPage = mAdapter.getItem(bookPlayerCurlView.getCurrentIndex() + 1);
            if (Utils.existVoiceRecording(this, mBook.getId(), mPage.getId(),
                    Preferences.getCurrentChildId(BookPlayerActivity.this)) &&
                    getBooleanPreference(PREFERENCES_RECORDED_VOICE, false)) {
                voicePlayer.stop();
                setSubtitleUppercase(bookPlayerCurlView.getCurrentIndex() + 1);
                KaraokeThread.pause = true;
            } else {
                KaraokeThread.pause = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while trying to stop narration MediaPlayer: " + e);
        }
    }

    /**
     * Does nothing at index 0. Otherwise it mirrors goToNextPage for the previous index,
     * snapshotting the karaoke text after the recording check.
     */
    private void goToPreviousPage(boolean goToNextPageActive) {
        if (bookPlayerCurlView.getCurrentIndex() - 1 >= 0) {
            goToPage(bookPlayerCurlView.getCurrentIndex() - 1, goToNextPageActive);
            Page mPage = mAdapter.getItem(bookPlayerCurlView.getCurrentIndex() - 1);
            if (Utils.existVoiceRecording(this, mBook.getId(), mPage.getId(),
                    Preferences.getCurrentChildId(BookPlayerActivity.this)) &&
                    getBooleanPreference(PREFERENCES_RECORDED_VOICE, false)) {
                voicePlayer.stop();
                setSubtitleUppercase(bookPlayerCurlView.getCurrentIndex() - 1);
                KaraokeThread.pause = true;
            } else {
                KaraokeThread.pause = false;
            }
            if (karaokeThread != null) {
                auxSpannableString = karaokeThread.getWordToSpan();
            }
        }
    }

    /**
     * Runs on AsyncTask's shared background executor. It skips while another change is in progress
     * and for negative indexes. Moving forward from the last page shows the end screen on the UI
     * thread and detaches the touch listener, so no more swipes arrive. Otherwise isChangingPage
     * brackets the index change, and curl chooses between the animated and the direct change.
     */
    void goToPage(final int page, final boolean curl) {
        AsyncTask.execute(new Runnable() {
            @Override
            public final void run() {
                synchronized (this) {
                    if (isChangingPage) {
                        return;
                    }
                }
                Log.d(TAG, "goToPage, index: " + page + ", effect: " + curl);
                if (page < 0) {
                    return;
                }
                if (bookPlayerCurlView.isLastPage() && page > bookPlayerCurlView.getCurrentIndex()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLastPage();
                        }
                    });
                    bookPlayerRootView.setOnTouchListener(null);
                    return;
                }
                synchronized (this) {
                    isChangingPage = true;
                }
                if (curl) {
                    bookPlayerCurlView.setCurrentIndex(page);
                } else {
                    bookPlayerCurlView.setCurrentIndexWithoutCurl(page);
                }
                synchronized (this) {
                    isChangingPage = false;
                }
            }
        });
    }

    /**
     * Runs on the UI thread and also unchecks the subtitle switch so the menu matches the view.
     */
    void hideSubtitles(final TextView view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                subtitlesCheck.setChecked(false);
            }
        });
    }

    /**
     * Switches the view to a software layer before showing it, and checks the subtitle switch.
     */
    void showSubtitles(final TextView view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                view.setVisibility(View.VISIBLE);
                subtitlesCheck.setChecked(true);
            }
        });
    }

    /**
     * Any running autoscroll thread is stopped first, so only one follows the narration player;
     * the new one scrolls the subtitle view against voicePlayer.
     */
    private void startAutoScroll() {
        synchronized (this) {
            stopAutoScroll();

            synchronized (this) {
                autoscrollThread = new AutoscrollerThread(bookPlayerSubtitlesContainer, voicePlayer);
                autoscrollThread.start();
            }
        }
    }

    /**
     * Interrupts the thread and, if it is still alive, waits on its monitor. A terminating thread
     * notifies waiters on its own monitor, so the wait ends when the thread ends. The field is not
     * cleared, so a later call finds a dead thread and skips the wait.
     */
    private synchronized void stopAutoScroll() {

        if (autoscrollThread != null) {
            synchronized(autoscrollThread)
            {
                autoscrollThread.interrupt();
                if (autoscrollThread.isAlive()) {
                    try {
                        autoscrollThread.wait();
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Interrupted exception during auto scroll", e);
                    }
                }
            }
        }
    }

    /**
     * Sets the plain subtitle for an adapter index on the UI thread. An empty subtitle hides the
     * view. Otherwise scrolling is reset, the text is shown in capitals if uppercase mode is saved
     * or as written if not, and the view follows the subtitle setting. In lower-case mode "Once
     * Upon" stays "Once Upon" here, while getPageSubtitle gives "once upon".
     */
    private void setSubtitleViewText(int page) {

        if( page >= 0) {
            final Page mPage = mAdapter.getItem(page);

            if (bookPlayerSubtitlesContainer != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (TextUtils.isEmpty(mPage.getSubtitle())) {
                            hideSubtitles(bookPlayerSubtitlesContainer);
                        } else {
                            bookPlayerSubtitlesContainer.setMovementMethod(ScrollingMovementMethod.getInstance());
                            bookPlayerSubtitlesContainer.scrollTo(0, 0);
                            if (getBooleanPreference(PREFERENCES_UPPERCASE_MODE, true)) {
                                bookPlayerSubtitlesContainer.setText(mPage.getSubtitle().toUpperCase());
                            } else {
                                bookPlayerSubtitlesContainer.setText(mPage.getSubtitle());
                            }

                            if (isSubtitleEnabled()) {
                                showSubtitles(bookPlayerSubtitlesContainer);
                            } else {
                                hideSubtitles(bookPlayerSubtitlesContainer);
                            }
                        }
                    }
                });
            }

        }

    }

    /**
     * Detaches swipes and syncs the switches and sliders with the saved settings; the autoplay
     * switch can only be changed while voice is on. It slides the menu in over 500 ms, moves the
     * play button left by xTranslationSize, and pauses narration, music, karaoke and rendering. It
     * leaves the player in the paused state, so the next play press resumes.
     */
    private void showOptionsMenu() {
        bookPlayerRootView.setOnTouchListener(null);
        if (isVoiceEnabled()) {
            autoPlayCheck.setEnabled(true);
            narrationCheck.setChecked(true);
            narrationVolumeBar.setEnabled(true);

            if (isAutoPlayEnabled()) {
                autoPlayCheck.setChecked(true);
            } else {
                autoPlayCheck.setChecked(false);
            }

        } else {
            autoPlayCheck.setEnabled(false);
            narrationCheck.setChecked(false);
            narrationVolumeBar.setEnabled(false);
        }

        if (isSubtitleEnabled()) {
            subtitlesCheck.setChecked(true);
        } else {
            subtitlesCheck.setChecked(false);
        }

        if (isBgmEnabled()) {
            musicCheck.setChecked(true);
            musicVolumeBar.setEnabled(true);
        } else {
            musicCheck.setChecked(false);
            musicVolumeBar.setEnabled(false);
        }

        YoYo.with(Techniques.SlideInRight).
                duration(500).
                withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator)
                    {
                        bookPlayerMenuContainerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).playOn(bookPlayerMenuContainerView);

        playPauseButton.animate().translationXBy(-xTranslationSize);
        bookPlayerMenuContainerView.bringToFront();
        pauseClouds.bringToFront();
        bookPlayerShowMenuButton.bringToFront();
        bookPlayerShowMenuButton.setClickable(true);
        backToLibrary.bringToFront();

        if (isVoiceEnabled()) {
            pauseVoice();
        }

        if (isBgmEnabled()) {
            pauseBgm();
        }

        KaraokeThread.pause = true;
        bookPlayerCurlView.onPause();

        isSideMenuShown = true;
        playPauseButton.setBackgroundResource(R.drawable.bookplayer_button_play_50);// Show the play icon
        playPauseButtonClicked = true;
        playing = false;
    }

    /**
     * Re-attaches swipes, restores curled turns, slides the menu out and hides it when the
     * animation ends, and moves the play button back by the same amount. Playback stays paused
     * until the play button resumes it.
     */
    private void hideOptionsMenu() {

        bookPlayerRootView.setOnTouchListener(gestureListener);

        goToNextPageActive = true;

        YoYo.with(Techniques.SlideOutRight).
                duration(500).
                withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        bookPlayerMenuContainerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).playOn(bookPlayerMenuContainerView);

        playPauseButton.animate().translationXBy(xTranslationSize);

        isSideMenuShown = false;
    }

    /**
     * Writes with apply, which updates the in-memory values at once and saves to disk in the
     * background, so the next getIntPreference already sees the value.
     */
    private void setPreference(String name, int value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAMESPACE, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    private void setPreference(String name, boolean value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAMESPACE, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    /**
     * Missing keys read as 0: ENABLE for the on/off settings and index 0 for the current page.
     */
    private int getIntPreference(String name) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAMESPACE, MODE_PRIVATE);
        return sharedPreferences.getInt(name, 0);
    }

    private boolean getBooleanPreference(String name, boolean defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAMESPACE, MODE_PRIVATE);
        return sharedPreferences.getBoolean(name, defaultValue);
    }

    /**
     * Autoplay counts as on only when narration is on too, whatever the autoplay key holds.
     */
    private boolean isAutoPlayEnabled() {
        return getIntPreference(PREFERENCES_VOICE) == ENABLE && getIntPreference(PREFERENCES_AUTOPLAY) == ENABLE;
    }

    /**
     * The switch is updated on the UI thread, while the preference is written on the caller's
     * thread.
     */
    private void enableAutoPlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                autoPlayCheck.setChecked(true);
            }
        });
        setPreference(PREFERENCES_AUTOPLAY, ENABLE);
    }

    private void disableAutoPlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                autoPlayCheck.setChecked(false);
            }
        });
        setPreference(PREFERENCES_AUTOPLAY, DISABLE);
    }

    /**
     * Flips the stored autoplay setting, then resumes curl rendering.
     */
    private void toggleAutoPlay() {
        if (isAutoPlayEnabled()) {
            disableAutoPlay();
        } else {
            enableAutoPlay();
        }
        bookPlayerCurlView.onResume();
    }

    private boolean isSubtitleEnabled() {
        return getIntPreference(PREFERENCES_SUBTITLE) == ENABLE;
    }

    /**
     * Saves the setting and shows the view, which keeps whatever text it already had.
     */
    private void enableSubtitle() {
        setPreference(PREFERENCES_SUBTITLE, ENABLE);
        showSubtitles(bookPlayerSubtitlesContainer);
    }

    private void disableSubtitle() {
        setPreference(PREFERENCES_SUBTITLE, DISABLE);
        hideSubtitles(bookPlayerSubtitlesContainer);
    }

    private void toggleSubtitle() {
        if (isSubtitleEnabled()) {
            disableSubtitle();
        } else {
            enableSubtitle();
        }
    }

    private boolean isVoiceEnabled() {
        return getIntPreference(PREFERENCES_VOICE) == ENABLE;
    }

    /**
     * The preference write and the control updates all run in one UI-thread runnable. Narration is
     * not started here, only allowed to start later.
     */
    void enableVoice() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreference(PREFERENCES_VOICE, ENABLE);
                autoPlayCheck.setEnabled(true);

                if (isAutoPlayEnabled()) {
                    autoPlayCheck.setChecked(true);
                } else {
                    autoPlayCheck.setChecked(false);
                }

                narrationCheck.setChecked(true);
                narrationVolumeBar.setEnabled(true);
            }
        });
    }

    /**
     * Also pauses any narration that is playing.
     */
    void disableVoice() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreference(PREFERENCES_VOICE, DISABLE);
                autoPlayCheck.setEnabled(false);
                autoPlayCheck.setChecked(false);
                narrationCheck.setChecked(false);
                narrationVolumeBar.setEnabled(false);

                pauseVoice();
            }
        });
    }

    /**
     * Turning voice off replaces the karaoke highlight with the page's plain text in the chosen
     * case and rewinds scrolling. Turning it on restores the saved highlight, unless the child has
     * a recording for the current page. Both steps apply only once a karaoke thread has been
     * created.
     */
    private void toggleVoice() {
        if (isVoiceEnabled()) {
            disableVoice();
            if (karaokeThread != null) {
                setSubtitleUppercase(currentPage - 1);
                bookPlayerSubtitlesContainer.setMovementMethod(ScrollingMovementMethod.getInstance());
                bookPlayerSubtitlesContainer.scrollTo(0, 0);
            }
        } else {
            enableVoice();

            final boolean recordingNameExists = Utils.existVoiceRecording(this, mBook.getId(),
                    mBook.getPage(currentPage - 1).getId(), Preferences.getCurrentChildId(BookPlayerActivity.this));

            if (karaokeThread != null) {
                if (!recordingNameExists) {
                    bookPlayerSubtitlesContainer.setText(auxSpannableString);
                }
            }
        }
    }

    private boolean isBgmEnabled() {
        return getIntPreference(PREFERENCES_BGM) == ENABLE;
    }

    /**
     * startBgm runs after the preference write in the same runnable, so it sees music as enabled.
     */
    void enableBgm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreference(PREFERENCES_BGM, ENABLE);
                musicCheck.setChecked(true);
                musicVolumeBar.setEnabled(true);

                startBgm();
            }
        });
    }

    /**
     * Also pauses music that is playing.
     */
    void disableBgm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreference(PREFERENCES_BGM, DISABLE);
                musicCheck.setChecked(false);
                musicVolumeBar.setEnabled(false);

                pauseBgm();
            }
        });
    }

    private void toggleBgm() {
        if (isBgmEnabled()) {
            disableBgm();
        } else {
            enableBgm();
        }
    }

    /**
     * Marks the book as read in the profile and writes the profile back to the cache.
     */
    private void saveLastReadBook() {
        mProfile.addBookRead(mBook.getId());
        manabookCache.update(mProfile);
    }

    /**
     * Adds each activity from this book that the profile does not already hold: its id goes into
     * the profile's list, the activity is stored in the cache and two analytics events are sent.
     * The id list is then written back and the profile updated.
     */
    private void saveActivities() {

        ManabookCache activityCache = ManabookCache.getCache(this, "kidintdb");
        mProfile.clearActivities();

        List<String> activityIds = mProfile.getActivitiesIds();

        for (BookActivity activity : bookDataManager.getActivities()) {
            if (!mProfile.hasActivity(activity.getId())) {
                activityIds.add(activity.getId());
                activityCache.insert(activity);
                FlurryHelper.sendFact(BookPlayerActivity.this, activity.getId(), mChild, 2);
                FlurryHelper.logAnswerActivityEvent(this, mBook.getName(), "SaveForLater");
            }
        }

        mProfile.setActivitiesIds(activityIds);
        activityCache.update(mProfile);
    }

    /**
     * Opens the recording screen for this book at the stored page index.
     */
    public void startRecording(View v) {
        Intent recordingVoice = new Intent(this, RecordingActivity.class);
        recordingVoice.putExtra(RecordingActivity.EXTRA_BOOK_ID, mBook.getId());
        recordingVoice.putExtra(RecordingActivity.EXTRA_PAGE, getIntPreference(PREFERENCES_CURRENT_PAGE));
        startActivity(recordingVoice);
    }

    /**
     * Resets the stored page to 0 and finishes; onDestroy then sends the session report.
     */
    @OnClick(R.id.book_viewer_show_bookshelf)
    void bookshelfClick() {
        setPreference(PREFERENCES_CURRENT_PAGE, 0);
        finish();
    }

    /**
     * Styles a two-part toggle with the right half selected: white text on the selected shape, and
     * the inactive colour on the other half.
     */
    private void setRightCustomToggleButtonChecked(TextView rightButton, TextView leftButton) {
        ViewCompat.setBackground(rightButton,
                ContextCompat.getDrawable(this,
                        R.drawable.right_mirelio_toggle_button_selected_shape));
        ViewCompat.setBackground(leftButton,
                ContextCompat.getDrawable(this,
                        R.drawable.left_mirelio_toggle_button_unselected_shape));
        rightButton.setTextColor(Color.WHITE);
        leftButton.setTextColor(ContextCompat.getColor(this, R.color.inactive_text));
    }

    /**
     * Mirror of the method above, with the left half selected.
     */
    private void setLeftCustomToggleButtonChecked(TextView leftButton, TextView rightButton) {
        ViewCompat.setBackground(leftButton,
                ContextCompat.getDrawable(this,
                        R.drawable.left_mirelio_toggle_button_selected_shape));
        ViewCompat.setBackground(rightButton,
                ContextCompat.getDrawable(this,
                        R.drawable.right_mirelio_toggle_button_unselected_shape));
        leftButton.setTextColor(Color.WHITE);
        rightButton.setTextColor(ContextCompat.getColor(this, R.color.inactive_text));
    }

    /**
     * Selects the book narration. It unpauses karaoke, saves the choice, restores the saved
     * highlight when a karaoke thread exists, and reloads narration and plain subtitles for the
     * stored page without starting playback.
     */
    @OnClick(R.id.menu_original_voice)
    void originalVoiceClicked() {
        setLeftCustomToggleButtonChecked(originalVoiceButton, recordedVoiceButton);
        KaraokeThread.pause = false;
        setPreference(PREFERENCES_RECORDED_VOICE, false);
        if (karaokeThread != null) {
            bookPlayerSubtitlesContainer.setText(auxSpannableString);
        }

        setVoice(getIntPreference(PREFERENCES_CURRENT_PAGE));
        setSubtitleViewText(getIntPreference(PREFERENCES_CURRENT_PAGE));
    }

    /**
     * Selects the child's recording. It saves the choice, shows the current page's plain text with
     * scrolling enabled, pauses karaoke, and reloads narration and subtitles for the stored page.
     */
    @OnClick(R.id.menu_recorded_voice)
    void recordedVoiceClicked() {
        setRightCustomToggleButtonChecked(recordedVoiceButton, originalVoiceButton);
        setPreference(PREFERENCES_RECORDED_VOICE, true);
        setSubtitleUppercase(currentPage - 1);
        bookPlayerSubtitlesContainer.setVerticalScrollBarEnabled(true);
        KaraokeThread.pause = true;

        setVoice(getIntPreference(PREFERENCES_CURRENT_PAGE));
        setSubtitleViewText(getIntPreference(PREFERENCES_CURRENT_PAGE));
    }

    /**
     * The field and the preference are set together, because getPageSubtitle reads the field while
     * setSubtitleViewText and the karaoke thread read the preference.
     */
    @OnClick(R.id.menu_capital_letter)
    void capitalLetterClicked() {
        setLeftCustomToggleButtonChecked(capitalLetterButton, noCapitalLetterButton);
        setPreference(PREFERENCES_UPPERCASE_MODE, true);
        isUppercase = true;
    }

    @OnClick(R.id.menu_no_capital_letter)
    void noCapitalLetterClicked() {
        setRightCustomToggleButtonChecked(noCapitalLetterButton, capitalLetterButton);
        setPreference(PREFERENCES_UPPERCASE_MODE, false);
        isUppercase = false;
    }

    /**
     * Same stop-and-wait as stopAutoScroll, applied to the karaoke thread.
     */
    private synchronized void stopKaraokeThread() {
        if (karaokeThread != null) {
            synchronized (karaokeThread) {
                karaokeThread.interrupt();
                if (karaokeThread.isAlive()) {
                    try {
                        karaokeThread.wait();
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Interrupted exception during auto scroll", e);
                    }
                }
            }
        }
    }

    /**
     * Rewinds the subtitle scroll, stops any karaoke thread, then starts a new one with the stored
     * page's phrase, the narration player and the saved case. An index outside phrases, such as
     * ON_LAST_PAGE, uses an empty Phrase. A failure to create or start the thread is only logged.
     */
    private void startKaraoke() {
        synchronized (this) {
            bookPlayerSubtitlesContainer.scrollTo(0, 0);
            stopKaraokeThread();
            int index = getIntPreference(PREFERENCES_CURRENT_PAGE);
            Phrase subtitle = new Phrase();
            if (index < phrases.size() && index >= 0) {
                subtitle = phrases.get(index);
            }
            synchronized (this) {
                try {
                    karaokeThread = new KaraokeThread(bookPlayerSubtitlesContainer, voicePlayer, subtitle, getBooleanPreference(PREFERENCES_UPPERCASE_MODE, true), this);
                    karaokeThread.start();
                } catch (Exception e) {
                    Log.e(TAG, "Exception while starting the karaoke.", e);
                }
            }
        }
    }

    /**
     * Shows the page's plain subtitle in the current case choice: capitals when uppercase mode is
     * on, lower case otherwise.
     */
    private void setSubtitleUppercase(int index) {
        bookPlayerSubtitlesContainer.setText(getPageSubtitle(index));
    }

    /**
     * Takes a 0-based index; "Once Upon" becomes "ONCE UPON" in uppercase mode or "once upon"
     * otherwise.
     */
    private String getPageSubtitle(int index) {
        final Page page = mBook.getPage(index);
        if (isUppercase) {
            return page.getSubtitle().toUpperCase();
        } else {
            return page.getSubtitle().toLowerCase();
        }
    }

    /**
     * Opens the Appboy session that onStop closes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Appboy.getInstance(this).openSession(this);
    }

    /**
     * Unregisters from the bus and from in-app messages, and pauses rendering, music and
     * narration; onResume reverses each step.
     */
    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
        bookPlayerCurlView.onPause();
        pauseBgm();
        pauseVoice();
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Appboy.getInstance(this).closeSession(this);
    }

    /**
     * Releases both players first, which does nothing if they were never created. If the book
     * loaded, it clears an ON_LAST_PAGE sentinel, closes the cache, reports the session length and
     * the page reached, logs the end of reading and dismisses the loading dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopBgm();
        stopVoice();

        // A finish() from onCreate goes straight to onDestroy, so without a book the cache, child
        // and session clock were never set up.
        if (mBook == null) {
            return; // finished in onCreate: nothing else was opened
        }

        // Clears the sentinel so the stored page is a valid index again.
        if (getIntPreference(PREFERENCES_CURRENT_PAGE) == ON_LAST_PAGE) {
            setPreference(PREFERENCES_CURRENT_PAGE, 0);
        }

        ManabookCache.closeCache(manabookCache);

        FactsHelper.sendContentFact(this, new Date(), mBook.getId(), (int) (System.currentTimeMillis() - startReadingTime), currentPage, mBook.getPageCount(), mChild.getAuthToken());

        FlurryHelper.logEndReadBookEvent(this, mBook.getName(), currentPage, mBook.getPageCount());

        App.get().dismissLoadingDialog();
    }

    /**
     * Re-registers on the bus and resumes rendering. It restarts playback only if focus is already
     * held; otherwise onWindowFocusChanged does so once focus arrives. It then resets the subtitle
     * text to the current page and re-arms the end-of-book handling.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (bookPlayerCurlView != null) {
            bookPlayerCurlView.onResume();
        }

        mBus.register(this);

        if (mHasFocus) {
            resumePlayer();
        }

        setSubtitleUppercase(currentPage - 1);
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);

        lastPageEvent = true;
    }

    // Horizontal offset of the play button while the side menu is shown
    private void setXTranslationSize() {

        // Picks the play button's slide distance from the screen size class and width. A normal
        // screen 400 wide gets 185, 1080 wide gets 350 and 1200 wide gets 550. A large screen gets
        // 350. An extra-large screen up to 1280 wide gets 550, and a wider one 750. Any other
        // class gets 350.
        int width = LayoutUtils.getScreenWidth(this);

        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if (width < 481) {
                    xTranslationSize = 185;
                } else if (width >= 481 && width < 1196) {
                    xTranslationSize = 350;
                } else {
                    xTranslationSize = 550;
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                xTranslationSize = 350;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                if (width <= 1280) {
                    xTranslationSize = 550;
                } else {
                    xTranslationSize = 750;
                }
                break;
            default:
                xTranslationSize = 350;
                break;
        }

    }

}
