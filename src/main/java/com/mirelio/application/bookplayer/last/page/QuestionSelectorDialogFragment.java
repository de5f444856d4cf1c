/*
 * Runs a full-screen quiz dialog that cannot be cancelled, shown on a book's last page. A tap on
 * the magic area asks a shared QuestionSelector for a question and plays a selection animation.
 * The question then appears in one of four layouts, chosen by whether the question and its first
 * three shuffled options have images. Option taps arrive on the event bus and are stored in
 * answer. The answer button scores that answer, sends a fact, saves it and then keeps or removes
 * the question based on the remaining opportunities. onCreate must build the audio, cache and
 * selector before onCreateView wires the views. The bus is registered only between onResume and
 * onPause, and onDismiss saves the unanswered questions and releases both media players.
 */
package com.mirelio.application.bookplayer.last.page;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.events.BackToLastPageEvent;
import com.mirelio.application.events.CongratulationsEndEventDismiss;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.MirelioQuestionOptionsViewMediaPlayerStoppedEvent;
import com.mirelio.application.events.QuestionOptionSelectedEvent;
import com.mirelio.application.models.SavedQuestion;
import com.mirelio.application.utils.BitmapUtilities;
import com.mirelio.application.utils.ChildResourceData;
import com.mirelio.application.utils.FactsHelper;
import com.mirelio.application.utils.MirelioAnimationDrawable;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.MIUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.SimpleAnimationUtil;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.view.MirelioQuestionOptionsImageView;
import com.mirelio.application.view.MirelioQuestionOptionsView;
import com.nineoldandroids.animation.Animator;
import com.squareup.otto.Subscribe;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Option;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.Resource;
import jp.co.prirevia.manabook.api.models.User;

/**
 * Dialog Fragment for displaying questions.
 */
public class QuestionSelectorDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Maps each MI constant below to the category string that a question's getCategories() list
     * holds. It is filled once in the static block, and every category test in this class reads it
     * through these keys.
     */
    public static final Map<Integer, String> TYPES_OF_QUESTIONS = new HashMap<>();
    /**
     * Variable used for defining where to show the question's title sound bars.
     */
    private static int questionType;
    /**
     * Indicator of sound and question option's title for image question with image options.
     */
    private static ImageView imageQuestionImageOptionsTitleLeftIndicator;
    /**
     * Indicator of sound and question option's title for image question with image options.
     */
    private static ImageView imageQuestionImageOptionsTitleRightIndicator;
    /**
     * These are static so that the static hideSoundBars can reach them. Each call to
     * instantiateViews overwrites them with the views of the newest dialog.
     */
    private static ImageView titleLeftIndicator;
    private static ImageView titleRightIndicator;
    /**
     * These are the keys of TYPES_OF_QUESTIONS. randomQuestionCategory holds one of them after a
     * correct answer, and closeQuestionViews passes it to the selector to decide on
     * congratulations.
     */
    public final static int MATH_MI = 0, LINGUISTIC_MI = 1, MUSICAL_MI = 2, VISUOSPATIAL_MI = 3, KINESTESIC_MI = 4;
    public final static String QUESTION_CATEGORY = "category";
    /**
     * This is public and static, and onCreate replaces it each time, so it always refers to the
     * selector of the most recently created dialog.
     */
    public static QuestionSelector questionSelector;
    private TextView mathematicsLabel;
    private TextView visuospatialLabel;
    private TextView linguisticLabel;
    private TextView musicalLabel;
    /**
     * Attempts left on the current question. It starts at 2, sendQuestionFact lowers it on each
     * wrong attempt, and closeQuestionViews resets it to 2 once the question is removed. Example:
     * the first wrong answer gives 1 and the question stays; the second gives 0 and the question
     * is removed.
     */
    private int oportunities;
    private MediaPlayer backgroundMediaPlayer;
    MediaPlayer.OnCompletionListener narrationOnCompletionListener;
    private RelativeLayout typeOfQuestionContainer;
    private Button questionCloseButton;
    private Button backButton;
    private LinearLayout questionResponseContainer;
    private LinearLayout questionTitleContainer;
    private RelativeLayout questionContainer;
    private LinearLayout imageQuestionTextOptions, imageQuestionImageOptions, dropAnimationsContainer;
    private ImageButton answerQuestionButton;
    private RelativeLayout magicContent;
    private ManabookCache mCache;
    /**
     * betoImages, bunnyImages, handImages, backgroundMusic, soundEffects and
     * questionAppearanceSounds hold resource ids. questionAppearances holds the SoundPool sample
     * ids returned by load().
     */
    private int[] betoImages, bunnyImages, handImages, backgroundMusic, soundEffects, questionAppearanceSounds, questionAppearances;
    private ImageView magicBeto, magicBunny, hand, questionTypeIndicator, questionTypeAnimal, questionThumbnail,
            imageQuestionImageOptionsThumbnail;
    private SoundPool soundEffectsSoundPool;
    private SimpleAnimationUtil bunnyAnimation, betoAnimation, handAnimation;
    private Question randomQuestion;
    /**
     * betoClick, smallConfetti, bigConfetti, positivePhrase and negativePhrase are SoundPool
     * sample ids, not resource ids; play() must receive these values.
     */
    private int randomQuestionCategory, betoClick, smallConfetti, bigConfetti, positivePhrase, negativePhrase;
    private EventBus eventBus;
    private MirelioAnimationDrawable frameAnimation;
    private MirelioQuestionOptionsView textQuestionTextOptions, imageQuestionTextOptionsOptions;
    private MirelioQuestionOptionsImageView textQuestionImageOptions, imageQuestionImageOptionsOptions;
    private Random random;
    private Option answer;
    private TextView title, questionTitle, imageQuestionImageOptionsTitle;
    private User mChild;

    private DropAnimationView mathDropAnimationView, lingDropAnimationView, visuoDropAnimationView, musicDropAnimationView;

    /**
     * Set once the answer button starts blinking, so that further option selections do not restart
     * the animation. cleanQuestionView clears it.
     */
    private boolean isButtonBlinking = false;
    /**
     * Read by sendQuestionFact to report a skip as an attempt that was not made, with no option
     * id.
     */
    private boolean hasSkippedTheQuestion = false;
    private boolean areQuestionsSaved = false;
    /**
     * While true, setQuestionView leaves the question views alone. The back button sets it and
     * onResume clears it.
     */
    private boolean isClosing = false;
    /**
     * Set when a delayed congratulations launch is queued, so that closeQuestionViews does not
     * dismiss the dialog when the selector runs empty.
     */
    private boolean congratsPending = false;
    /**
     * The back button clears it, so a congratulations runnable that is already posted does nothing
     * when it fires.
     */
    private boolean canGoToCongrats = true;
    /**
     * onPause dismisses the dialog only while this is true. It is cleared just before
     * CongratulationsActivity starts, so the dialog survives the switch, and onResume sets it
     * again.
     */
    public static boolean permitDismiss;

    /**
     * Media player for the question narration.
     */
    private final MediaPlayer questionsMediaPlayer = new MediaPlayer();

    /**
     * The caller's list, kept by reference. closeQuestionViews removes each finished question from
     * it, so the caller sees those removals.
     */
    private List<Question> bookQuestions;

    /*
     * Public no-argument constructor
     */
    public QuestionSelectorDialogFragment() {

    }

    /**
     * Instantiates a new question selector dialog fragment.
     *
     * @param bookQuestions      the book questions
     * @param areQuestionsSaved whether the questions were saved
     */
    @SuppressWarnings("JavaDoc")
    public QuestionSelectorDialogFragment(List<Question> bookQuestions, boolean areQuestionsSaved) {

        // The list is not copied; this instance and the caller share the same object.
        this.bookQuestions = bookQuestions;
        this.areQuestionsSaved = areQuestionsSaved;
    }

    /**
     * Prepares everything except views. It loads the current child from the cache, sets a
     * frameless, non-cancelable style and creates the selector. It also builds a SoundPool with
     * two streams, loads the effect samples, picks the first pair of phrases and starts looping
     * background music.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every cache lookup and attachment read in this class goes through this cache.
        mCache = ManabookCache.getCache(getActivity(), "kidintdb");
        backgroundMediaPlayer = new MediaPlayer();
        // Each question allows two attempts before it is removed as failed.
        oportunities = 2;
        // When narration finishes, the sound bars are hidden so they only show while the
        // question's voice is playing.
        narrationOnCompletionListener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                hideSoundBars();
            }
        };
        random = new Random();
        eventBus = EventBus.getInstance();
        betoImages = new int[]{
                R.drawable.bookplayer_lastpage_questions_beto_1, R.drawable.bookplayer_lastpage_questions_beto_2,
                R.drawable.bookplayer_lastpage_questions_beto_3, R.drawable.bookplayer_lastpage_questions_beto_4
        };

        bunnyImages = new int[]{
                R.drawable.bookplayer_lastpage_questions_hat_bunny_1, R.drawable.bookplayer_lastpage_questions_hat_bunny_2
        };

        // Frames 1 to 6 and then 6 down to 1, so the looping hand animation swings forward and
        // back through twelve entries.
        handImages = new int[]{
                R.drawable.bookplayer_lastpage_questions_pointing_beto_1,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_2,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_3,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_4,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_5,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_6,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_6,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_5,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_4,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_3,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_2,
                R.drawable.bookplayer_lastpage_questions_pointing_beto_1,
        };

        backgroundMusic = new int[]{R.raw.lastpage_playroom_background_music_1,
                R.raw.lastpage_playroom_background_music_2
        };

        // Index 0 and index 1 both hold the small confetti sound. Only indexes 1, 2 and 3 are
        // loaded below.
        soundEffects = new int[]{(R.raw.laspage_playroom_confetti_small),
                (R.raw.laspage_playroom_confetti_small), (R.raw.lastpage_playroom_confetti_big),
                (R.raw.lastpage_playroom_beto_click),
        };

        questionAppearanceSounds = new int[]{(R.raw.laspage_playroom_question_appear_1),
                (R.raw.laspage_playroom_question_appear_2), (R.raw.laspage_playroom_question_appear_3),
                (R.raw.laspage_playroom_question_appear_4), (R.raw.laspage_playroom_question_appear_5)
        };

        // Five slots, one sample id for each entry of questionAppearanceSounds.
        questionAppearances = new int[5];

        mChild = null;
        // The dialog cannot run without the current child: its auth token is needed for every fact
        // sent. A missing child therefore becomes an unchecked IllegalStateException.
        try {
            mChild = mCache.get(Preferences.getCurrentChildId(getActivity()), User.class);
        } catch (ManabookNotFoundException e) {
            throw new IllegalStateException("No child found with id " + Preferences.getCurrentChildId(getActivity()));
        }

        // Because of setCancelable(false), the back key and outside touches do not close the
        // dialog. It closes only through the back button, the end-of-questions check, onPause or
        // the congratulations event.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentBackgroundFullscreenStyle);
        setCancelable(false);

        // Both branches build the selector from the same list and pass the saved flag as it
        // stands.
        if (areQuestionsSaved) {
            questionSelector = new QuestionSelector(bookQuestions, true);
        } else {
            questionSelector = new QuestionSelector(bookQuestions, areQuestionsSaved);
        }

        // From API 21 the builder form is used, and older versions use the deprecated constructor.
        // Both allow at most two sounds at once, so a third play() stops one of the streams
        // already playing.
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

        // Prepare Sound effects SoundPool
        betoClick = soundEffectsSoundPool.load(getContext(), soundEffects[3], 1);
        // load() works asynchronously. A play() on a sample id whose loading has not finished
        // produces no sound.
        smallConfetti = soundEffectsSoundPool.load(getContext(), soundEffects[1], 1);

        questionAppearances[0] = soundEffectsSoundPool.load(getContext(), questionAppearanceSounds[0], 1);
        questionAppearances[1] = soundEffectsSoundPool.load(getContext(), questionAppearanceSounds[1], 1);
        questionAppearances[2] = soundEffectsSoundPool.load(getContext(), questionAppearanceSounds[2], 1);
        questionAppearances[3] = soundEffectsSoundPool.load(getContext(), questionAppearanceSounds[3], 1);
        questionAppearances[4] = soundEffectsSoundPool.load(getContext(), questionAppearanceSounds[4], 1);
        bigConfetti = soundEffectsSoundPool.load(getContext(), soundEffects[2], 1);

        // setRamdomPhrase loads into soundEffectsSoundPool, so it must run after the pool is
        // built.
        setRamdomPhrase();

        // random.nextInt(2) yields 0 or 1, which selects one of the two background tracks.
        backgroundMediaPlayer = MediaPlayer.create(getContext(), backgroundMusic[random.nextInt(backgroundMusic.length)]);
        backgroundMediaPlayer.setLooping(true);
        // The music starts here. setQuestionView pauses it, and cleanQuestionView and onResume
        // start it again.
        backgroundMediaPlayer.start();
    }

    /**
     * instantiateViews must run before initializeViews, because the latter uses the fields the
     * former assigns.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bookplayer_lastpage_questions_dialog_fragment,
                container, false);
        instantiateViews(rootView);
        initializeViews();

        return rootView;
    }

    /**
     * Map of question types each key is related to MI_INTELLIGENCE_TYPE.
     */
    static {
        // These strings must match the category values stored on questions, or no category test in
        // this class will match.
        TYPES_OF_QUESTIONS.put(MATH_MI, "mi_mathematical");
        TYPES_OF_QUESTIONS.put(LINGUISTIC_MI, "mi_linguistic");
        TYPES_OF_QUESTIONS.put(MUSICAL_MI, "mi_musical");
        TYPES_OF_QUESTIONS.put(VISUOSPATIAL_MI, "mi_spatial");
        TYPES_OF_QUESTIONS.put(KINESTESIC_MI, "mi_kinesthetic");
    }

    /**
     * Method used to animate the question selection of Beto.
     *
     * @param drawableId the drawable id
     */
    private void animateQuestionSelection(int drawableId) {
        // Plays the category's frame animation as the bunny's background. When it finishes, Beto's
        // last pose is set, the drawable is stopped on frame index 15, and the question appears
        // 900 ms later. Any failure here, such as a drawable that is not an AnimationDrawable,
        // shows the question immediately instead.
        try {
            frameAnimation = new MirelioAnimationDrawable((AnimationDrawable) ContextCompat.getDrawable(getActivity(), drawableId)) {

                @Override
                public void onAnimationFinish() {
                    magicBeto.setBackgroundResource(betoImages[3]);
                    frameAnimation.stop();
                    selectDrawable(15);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setQuestionView(randomQuestion);
                        }
                    }, 900);
                }
            };
            ViewCompat.setBackground(magicBunny, frameAnimation);
            frameAnimation.start();
        } catch (Exception e) {
            setQuestionView(randomQuestion);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Single click handler for every view wired in initializeViews, dispatched by view id.
        switch (view.getId()) {
            case R.id.bookplayer_lastpage_questions_question_dialog_close_button:
                // The flag must be set before sendQuestionFact so that the skip is reported as not
                // attempted and opportunities are not lowered. closeQuestionViews(true) then
                // removes the question.
                hasSkippedTheQuestion = true;
                sendQuestionFact(answer);
                closeQuestionViews(true);
                break;
            // Both thumbnails open the same zoom, which always shows randomQuestion's image.
            case R.id.image_question_image_options_thumbnail:
                zoomThumbnail();
                break;
            case R.id.bookplayer_lastpage_questions_image_question_thumbnail:
                zoomThumbnail();
                break;
            case R.id.magic_content:
                // Disabled at once so a second tap cannot pick another question. It is re-enabled
                // by the confetti timer after a correct answer, or by closeQuestionViews on a skip
                // or when attempts run out.
                magicContent.setClickable(false);
                soundEffectsSoundPool.play(betoClick, 0.9f, 0.9f, 1, 0, 1f);
                // Get random question
                randomQuestion = questionSelector.getQuestion();
                // Stop already running idle animation
                try {
                    betoAnimation.stopAnimation();
                    bunnyAnimation.stopAnimation();
                    handAnimation.stopAnimation();
                } catch (Exception e) {
                    Log.e("", "Exception while stopping bunny and Beto basic animation. " + e);
                }
                magicBeto.setImageDrawable(null);
                magicBunny.setImageDrawable(null);
                hand.setImageResource(handImages[0]);
                BitmapUtilities.setAlphaByVersion(hand, 0);
                magicBeto.setBackgroundResource(betoImages[2]);
                try {
                    // These are separate ifs, not else-ifs. A question with several categories
                    // starts one animation per matching category, and the last match (in the order
                    // math, linguistic, visuospatial, musical) ends up as the bunny's background.
                    if (randomQuestion.getCategories().contains(TYPES_OF_QUESTIONS.get(MATH_MI))) {
                        animateQuestionSelection(R.drawable.mathematical_question_animation);
                    }
                    if (randomQuestion.getCategories().contains(TYPES_OF_QUESTIONS.get(LINGUISTIC_MI))) {
                        animateQuestionSelection(R.drawable.linguistic_question_animation);
                    }
                    if (randomQuestion.getCategories().contains(TYPES_OF_QUESTIONS.get(VISUOSPATIAL_MI))) {
                        animateQuestionSelection(R.drawable.visuospatial_question_animation);
                    }
                    if (randomQuestion.getCategories().contains(TYPES_OF_QUESTIONS.get(MUSICAL_MI))) {
                        animateQuestionSelection(R.drawable.musical_question_animation);
                    }
                } catch (Exception e) {
                    Log.e("", "Exception while animating question selection magic. " + e);
                    magicBeto.setBackgroundResource(betoImages[3]);
                    setQuestionView(randomQuestion);
                }
                break;
            case R.id.answer_question_button:
                // Does nothing until an option has been selected, because answer stays null until
                // animateAnswerButton receives an event.
                hasSkippedTheQuestion = false;
                if (answer != null) {
                    if (answer.isCorrect()) {
                        // The else-if order is math, linguistic, musical, visuospatial, so a
                        // question with several categories gets the confetti and congratulations
                        // category of the first match. randomQuestionCategory is updated only on
                        // correct answers.
                        List<String> categories = randomQuestion.getCategories();
                        if (categories.contains(TYPES_OF_QUESTIONS.get(MATH_MI))) {
                            startConfettiAnimation(mathDropAnimationView);
                            randomQuestionCategory = MATH_MI;
                        } else if (categories.contains(TYPES_OF_QUESTIONS.get(LINGUISTIC_MI))) {
                            startConfettiAnimation(lingDropAnimationView);
                            randomQuestionCategory = LINGUISTIC_MI;
                        } else if (categories.contains(TYPES_OF_QUESTIONS.get(MUSICAL_MI))) {
                            startConfettiAnimation(musicDropAnimationView);
                            randomQuestionCategory = MUSICAL_MI;
                        } else if (categories.contains(TYPES_OF_QUESTIONS.get(VISUOSPATIAL_MI))) {
                            startConfettiAnimation(visuoDropAnimationView);
                            randomQuestionCategory = VISUOSPATIAL_MI;
                        }

                        playPhrase(positivePhrase);

                    } else {
                        // oportunities is still 2 here because sendQuestionFact has not
                        // decremented it yet, so the negative phrase plays only on the first wrong
                        // attempt.
                        if (oportunities == 2) {
                            // Here plays the phrase for negative answer
                            playPhrase(negativePhrase);
                        }
                    }
                    // sendQuestionFact must run before closeQuestionViews. It lowers oportunities
                    // on a wrong attempt, and closeQuestionViews reads that value to decide
                    // whether the question is removed. Example: after a second wrong answer it
                    // goes from 1 to 0 and the question closes.
                    sendQuestionFact(answer);
                    saveQuestionToDatabase(answer.isCorrect());
                    closeQuestionViews(false);
                    // Loads a fresh pair of phrases so that the next answer can play different
                    // ones.
                    setRamdomPhrase();
                }
                break;
            case R.id.questions_dialog_back_button:
                // Clearing canGoToCongrats makes any posted congratulations runnable do nothing.
                // isClosing keeps a question that is still being animated in from filling its
                // views.
                canGoToCongrats = false;
                isClosing = true;
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Plays Confetti and generates animation of confetti depending on the question type.
     *
     * @param animation the animation
     */
    private void startConfettiAnimation(final DropAnimationView animation) {
        // Plays the small confetti sound and runs the category's drop animation for 3500 ms. The
        // stop timer is also what makes the magic area tappable again after a correct answer.
        soundEffectsSoundPool.play(smallConfetti, 1f, 1f, 1, 0, 1f);
        dropAnimationsContainer.bringToFront();
        animation.startAnimation();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                animation.stopAnimation();
                magicContent.setClickable(true);
            }
        }, 3500);
        // questionContainer is brought to the front after the drop layer, so it stays on top of
        // the confetti while it animates out.
        questionContainer.bringToFront();
    }

    /**
     * Zoom thumbnail.
     */
    private void zoomThumbnail() {
        // Create your Dialog
        Dialog dialog = new Dialog(getContext());

        // Hide Dialog Title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Set Custom Layout
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.question_zoom_image, null));
        // The view lookup goes through the dialog, after setContentView has attached the inflated
        // layout. The image is read from randomQuestion, so the zoom always shows the current
        // question's picture.
        ImageView mImageView = (ImageView) dialog.findViewById(R.id.question_zoom_image_src);

        // Set image
        Utils.setImageFromResource(getActivity(), mCache, mImageView, randomQuestion, randomQuestion.getImage(), false);

        // Do animation
        YoYo.with(Techniques.ZoomIn)
                .duration(500)
                .playOn(mImageView);

        // Show dialog window
        dialog.show();
    }

    /**
     * Instantiate views.
     */
    private void instantiateViews(View rootView) {
        // Assigns every view field used elsewhere. The two title indicators go into static fields,
        // so this overwrites the values left by any earlier dialog.
        questionContainer = (RelativeLayout) rootView
                .findViewById(R.id.bookplayer_lastpage_questions_question_container);
        backButton = (Button) rootView.findViewById(R.id.questions_dialog_back_button);
        title = (TextView) rootView.findViewById(R.id.tips_dialog_title);
        magicContent = (RelativeLayout) rootView.findViewById(R.id.magic_content);
        magicBeto = (ImageView) rootView.findViewById(R.id.questions_detoning_beto);
        magicBunny = (ImageView) rootView.findViewById(R.id.magic_rabbit);
        hand = (ImageView) rootView.findViewById(R.id.questions_pointing_beto);
        mathematicsLabel = (TextView) rootView.findViewById(R.id.bookplayer_lastpage_questions_scoreboard_mathematics);
        visuospatialLabel = (TextView) rootView.findViewById(R.id.bookplayer_lastpage_questions_scoreboard_visuospatial);
        linguisticLabel = (TextView) rootView.findViewById(R.id.bookplayer_lastpage_questions_scoreboard_linguistic);
        musicalLabel = (TextView) rootView.findViewById(R.id.bookplayer_lastpage_questions_scoreboard_musical);
        questionResponseContainer = (LinearLayout) rootView
                .findViewById(R.id.bookplayer_lastpage_questions_question_view);
        questionCloseButton = (Button) rootView
                .findViewById(R.id.bookplayer_lastpage_questions_question_dialog_close_button);
        questionTitleContainer = (LinearLayout) rootView
                .findViewById(R.id.bookplayer_lastpage_questions_question_title_container);
        // The static title indicators are assigned here; hideSoundBars and showSoundBars read
        // them.
        titleLeftIndicator = (ImageView) rootView
                .findViewById(R.id.bookplayer_lastpage_questions_question_title_left_indicator);
        questionTitle = (TextView) rootView.findViewById(R.id.bookplayer_lastpage_questions_question_title);
        titleRightIndicator = (ImageView) rootView
                .findViewById(R.id.bookplayer_lastpage_questions_question_title_right_indicator);
        questionTypeIndicator = (ImageView) rootView
                .findViewById(R.id.bookplayer_lastpage_questions_question_view_type_of_question_indicator);
        questionTypeAnimal = (ImageView) rootView
                .findViewById(R.id.bookplayer_lastpage_questions_question_view_type_of_question_animal);
        typeOfQuestionContainer = (RelativeLayout) rootView.findViewById(R.id.types_of_question_container);
        // Find the views for text questions
        textQuestionTextOptions = (MirelioQuestionOptionsView) rootView.findViewById(R.id.text_question_text_options);
        textQuestionImageOptions = (MirelioQuestionOptionsImageView) rootView
                .findViewById(R.id.text_question_image_options);
        // Find text options for image questions
        imageQuestionTextOptions = (LinearLayout) rootView.findViewById(R.id.image_question_text_options);
        questionThumbnail = (ImageView) rootView.findViewById(R.id.bookplayer_lastpage_questions_image_question_thumbnail);
        imageQuestionTextOptionsOptions = (MirelioQuestionOptionsView) rootView
                .findViewById(R.id.image_question_text_options_options);
        // Find image options for image questions
        imageQuestionImageOptions = (LinearLayout) rootView.findViewById(R.id.image_question_image_options);
        imageQuestionImageOptionsThumbnail = (ImageView) rootView
                .findViewById(R.id.image_question_image_options_thumbnail);
        imageQuestionImageOptionsTitleLeftIndicator = (ImageView) rootView
                .findViewById(R.id.image_question_image_options_title_left_indicator);
        imageQuestionImageOptionsTitle = (TextView) rootView.findViewById(R.id.image_question_image_options__title);
        imageQuestionImageOptionsTitleRightIndicator = (ImageView) rootView
                .findViewById(R.id.image_question_image_options_title_right_indicator);
        imageQuestionImageOptionsOptions = (MirelioQuestionOptionsImageView) rootView
                .findViewById(R.id.image_question_image_options_options);
        answerQuestionButton = (ImageButton) rootView.findViewById(R.id.answer_question_button);
        dropAnimationsContainer = (LinearLayout) rootView.findViewById(R.id.drop_animations_container);
        mathDropAnimationView = (DropAnimationView) rootView.findViewById(R.id.math_drop_animation_view);
        lingDropAnimationView = (DropAnimationView) rootView.findViewById(R.id.ling_drop_animation_view);
        visuoDropAnimationView = (DropAnimationView) rootView.findViewById(R.id.visuo_drop_animation_view);
        musicDropAnimationView = (DropAnimationView) rootView.findViewById(R.id.music_drop_animation_view);
        // Only these exact pixel sizes change the indicator's top padding. Any other size,
        // including 480x320, keeps the padding from the layout.
        int screenWidth = LayoutUtils.getScreenWidth(getActivity());
        int screenHeight = LayoutUtils.getScreenHeight(getActivity());

        // Adjust the question type indicator padding for known screen sizes
        if ((screenWidth == 480 && screenHeight == 320)) {
            // Nothing!
        } else if ((screenWidth == 960 && screenHeight == 540)) {
            // qHD
            questionTypeIndicator.setPadding(0, 28, 0, 0);
        } else if ((screenWidth == 1196 && screenHeight == 720)) {
            // HD
            questionTypeIndicator.setPadding(0, 35, 0, 0);
        } else if ((screenWidth == 1920 && screenHeight == 1080)) {
            // Full HD
            questionTypeIndicator.setPadding(0, 50, 0, 0);
        } else if ((screenWidth == 2560 && screenHeight == 1440)) {
            // QHD
            questionTypeIndicator.setPadding(0, 70, 0, 0);
        }
    }

    /**
     * Initialize the dialog fragment views.
     */
    private void initializeViews() {
        // All these views route to onClick. The image-options title has no case there, so its taps
        // do nothing until setQuestionView sets titleOnClickListener on it.
        backButton.setOnClickListener(this);
        magicContent.setOnClickListener(this);
        questionCloseButton.setOnClickListener(this);
        answerQuestionButton.setOnClickListener(this);
        questionThumbnail.setOnClickListener(this);
        imageQuestionImageOptionsThumbnail.setOnClickListener(this);
        imageQuestionImageOptionsTitle.setOnClickListener(this);

        // The back button is brought forward last, so it ends up above the question container.
        questionContainer.bringToFront();
        backButton.bringToFront();

        Typeface tf = LayoutUtils.getCookiesNewTypeface(getActivity());

        mathematicsLabel.setTypeface(tf);
        visuospatialLabel.setTypeface(tf);
        linguisticLabel.setTypeface(tf);
        musicalLabel.setTypeface(tf);

        questionTitle.setTypeface(tf);
        imageQuestionImageOptionsTitle.setTypeface(tf);
        title.setTypeface(tf);

        LayoutUtils.resizeView(magicBeto, LayoutUtils.getScreenDisplay(getActivity()), new Point(), 25, 40);
        LayoutUtils.resizeView(magicBunny, LayoutUtils.getScreenDisplay(getActivity()), new Point(), 20, 37);
        // The hand is resized only on devices that Utils.isTablet does not report as tablets.
        if (!Utils.isTablet(getActivity())) {
            LayoutUtils.resizeView(hand, LayoutUtils.getScreenDisplay(getActivity()), new Point(), 25, 40);
        }
        // Builds the idle loops for Beto, the bunny and the hand. If any of them fails to build,
        // each view gets its first frame as a still image instead.
        try {
            betoAnimation = new SimpleAnimationUtil(magicBeto, betoImages, 250, 250, 2);
            bunnyAnimation = new SimpleAnimationUtil(magicBunny, bunnyImages, 250, 250, 0);
            handAnimation = new SimpleAnimationUtil(hand, handImages, 90, 90, 0);
        } catch (Exception ex) {
            Log.e("", "Exception while animating Beto or bunny. " + ex);
            magicBeto.setImageResource(betoImages[0]);
            magicBunny.setImageResource(bunnyImages[0]);
            hand.setImageResource(handImages[0]);
        }

        // Each drop view gets four confetti drawables of its category and the activity it draws
        // in.
        mathDropAnimationView.setDrawables(R.drawable.math_confetti_1, R.drawable.math_confetti_2, R.drawable.math_confetti_3,
                R.drawable.math_confetti_4);
        mathDropAnimationView.setActivity(getActivity());

        lingDropAnimationView.setDrawables(R.drawable.ling_confetti_1, R.drawable.ling_confetti_2, R.drawable.ling_confetti_3,
                R.drawable.ling_confetti_4);
        lingDropAnimationView.setActivity(getActivity());

        musicDropAnimationView.setDrawables(R.drawable.music_confetti_1, R.drawable.music_confetti_2,
                R.drawable.music_confetti_3, R.drawable.music_confetti_4);
        musicDropAnimationView.setActivity(getActivity());

        visuoDropAnimationView.setDrawables(R.drawable.visuo_confetti_1, R.drawable.visuo_confetti_2,
                R.drawable.visuo_confetti_3, R.drawable.visuo_confetti_4);
        visuoDropAnimationView.setActivity(getActivity());
    }

    /**
     * Sets and animates the question view based on its content.
     *
     * @param randomSelectedQuestion the random selected question
     */
    @SuppressWarnings("ConstantConditions")
    private void setQuestionView(Question randomSelectedQuestion) {
        // Plays one of the five appearance samples, chosen by random.nextInt(5), which yields 0 to
        // 4.
        try {
            soundEffectsSoundPool.play(questionAppearances[random.nextInt(questionAppearances.length)], 0.9f, 0.9f, 1,
                    0, 1f);

            // Nothing is filled or animated while the dialog is closing, but the background music
            // below is still paused.
            if (!isClosing) {
                // The else-if order is math, linguistic, musical, visuospatial. A question that
                // matches none keeps whatever flag and animal the previous question left.
                List<String> questionCategories = randomSelectedQuestion.getCategories();
                // Set new question type.
                if (questionCategories.contains(TYPES_OF_QUESTIONS.get(MATH_MI))) {
                    questionTypeIndicator.setImageResource(R.drawable.bookplayer_lastpage_questions_question_view_mathematical_flag);
                    questionTypeAnimal
                            .setImageResource(R.drawable.bookplayer_lastpage_questions_question_view_mathematical_animal);
                } else if (questionCategories.contains(TYPES_OF_QUESTIONS.get(LINGUISTIC_MI))) {
                    questionTypeIndicator.setImageResource(R.drawable.bookplayer_lastpage_questions_question_view_linguistic_flag);
                    questionTypeAnimal
                            .setImageResource(R.drawable.bookplayer_lastpage_questions_question_view_linguistic_animal);
                } else if (questionCategories.contains(TYPES_OF_QUESTIONS.get(MUSICAL_MI))) {
                    questionTypeIndicator.setImageResource(R.drawable.bookplayer_lastpage_questions_question_view_musical_flag);
                    questionTypeAnimal.setImageResource(R.drawable.bookplayer_lastpage_questions_question_view_musical_animal);
                } else if (questionCategories.contains(TYPES_OF_QUESTIONS.get(VISUOSPATIAL_MI))) {
                    questionTypeIndicator.setImageResource(R.drawable.bookplayer_lastpage_questions_question_view_visuospatial_flag);
                    questionTypeAnimal
                            .setImageResource(R.drawable.bookplayer_lastpage_questions_question_view_visuospatial_animal);
                }

                List<Option> options;

                if (randomSelectedQuestion.hasOptions()) {
                    // Shuffles the list returned by getOptions in place, then uses only its first
                    // three entries. With fewer than three options, get() throws, and the outer
                    // catch skips everything below, including the pause of the background music.
                    options = randomSelectedQuestion.getOptions();
                    Collections.shuffle(options);

                    Option option1;
                    Option option2;
                    Option option3;

                    option1 = options.get(0);
                    option2 = options.get(1);
                    option3 = options.get(2);

                    // Section to determine the four different question types.
                    if (option1.hasImage() && option2.hasImage() && option3.hasImage()) {
                        if (randomSelectedQuestion.hasImage()) { // image title, image option
                            questionType = 3;
                            // The thumbnail is loaded from the randomQuestion field. Both callers
                            // pass that same field as randomSelectedQuestion.
                            BitmapUtilities.setBitmapToImageViewFromResource(imageQuestionImageOptionsThumbnail,
                                    randomQuestion, getContext(), mCache);
                        } else { // text title, image options
                            questionType = 2;
                        }
                    } else {
                        if (randomSelectedQuestion.hasImage()) { // Image title, text option; option images are optional
                            questionType = 0;
                            BitmapUtilities.setBitmapToImageViewFromResource(questionThumbnail, randomQuestion,
                                    getContext(), mCache);
                        } else {
                            questionType = 1;// text title, text options
                        }
                    }

                    // questionType is static and is read by the sound-bar methods, so it must be
                    // set before playSound and showSoundBars run below.
                    switch (questionType) {
                        case 0: // Image title, text options
                            showTile();
                            if (randomSelectedQuestion.hasOptions()) {
                                imageQuestionTextOptionsOptions.setOptions(option1, option2, option3);
                            }
                            imageQuestionTextOptionsOptions.resizeOptionsViews(getActivity());
                            imageQuestionTextOptionsOptions.setExternalMediaPlayer(questionsMediaPlayer);
                            imageQuestionTextOptions.setVisibility(View.VISIBLE);
                            break;
                        case 1: // Text title, text options
                            showTile();
                            if (randomSelectedQuestion.hasOptions()) {
                                textQuestionTextOptions.setOptions(option1, option2, option3);
                            }
                            textQuestionTextOptions.resizeOptionsViews(getActivity());
                            textQuestionTextOptions.setExternalMediaPlayer(questionsMediaPlayer);
                            textQuestionTextOptions.setVisibility(View.VISIBLE);
                            break;
                        case 2: // text title, image options
                            showTile();
                            if (randomSelectedQuestion.hasOptions()) {
                                textQuestionImageOptions.setOptions(option1, option2, option3);
                            }
                            textQuestionImageOptions.resizeOptionsViews(getActivity());
                            textQuestionImageOptions.setExternalMediaPlayer(questionsMediaPlayer);
                            textQuestionImageOptions.setVisibility(View.VISIBLE);
                            break;
                        case 3: // image title, image options
                            // Type 3 hides the shared title row and shows its own title inside the
                            // image-options layout instead.
                            hideTitle();
                            if (randomSelectedQuestion.hasOptions()) {
                                imageQuestionImageOptionsOptions.setOptions(option1, option2, option3);
                            }
                            imageQuestionImageOptionsTitle.setText(randomSelectedQuestion.getTitle());
                            imageQuestionImageOptionsOptions.resizeOptionsViews(getActivity());
                            imageQuestionImageOptionsOptions.setExternalMediaPlayer(questionsMediaPlayer);
                            imageQuestionImageOptions.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }

                    // showSoundBars must follow playSound, because playSound's finally block
                    // always hides the bars.
                    if (randomSelectedQuestion.hasVoice()) {
                        playSound(randomSelectedQuestion, randomSelectedQuestion.getVoice(), narrationOnCompletionListener);
                        showSoundBars();
                    }
                }

                // The back button and magic area stay disabled while a question is shown.
                // closeQuestionViews and the confetti timer enable them again.
                backButton.setClickable(false);
                magicContent.setClickable(false);
                questionContainer.bringToFront();

                YoYo.with(Techniques.BounceInDown)
                        .duration(1000)
                        .withListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Made visible when the bounce starts, because animateViewOut
                                // leaves the container GONE after the previous question.
                                questionContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                        })
                        .playOn(questionContainer);

                questionTitle.setText(randomSelectedQuestion.getTitle());
                // The title text and replay listener are set even when the question has no
                // options.
                questionTitle.setOnClickListener(titleOnClickListener);
                imageQuestionImageOptionsTitle.setOnClickListener(titleOnClickListener);
            }

            // The background music pauses while a question is on screen, and cleanQuestionView
            // restarts it. The catch covers every step above, not only the pause.
            backgroundMediaPlayer.pause();
        } catch (Exception e) {
            Log.e("", "Exception while trying to pause backgroundMediaPlayer(): " + e);
        }
    }

    /**
     * Listener for title.
     */
    private View.OnClickListener titleOnClickListener = new View.OnClickListener() {

        // Replays the question's narration. It first stops any option view that is playing and
        // posts an event so the option views can react, then restarts the narration and shows the
        // bars.
        @Override
        public void onClick(View view) {
            if (randomQuestion.hasVoice()) {
                if (textQuestionTextOptions.getMediaPlayer().isPlaying()) {
                    textQuestionTextOptions.getMediaPlayer().stop();
                }
                if (imageQuestionTextOptionsOptions.getMediaPlayer().isPlaying()) {
                    imageQuestionTextOptionsOptions.getMediaPlayer().stop();
                }
                if (textQuestionImageOptions.getMediaPlayer().isPlaying()) {
                    textQuestionImageOptions.getMediaPlayer().stop();
                }
                if (imageQuestionImageOptionsOptions.getMediaPlayer().isPlaying()) {
                    imageQuestionImageOptionsOptions.getMediaPlayer().stop();
                }
                eventBus.post(new MirelioQuestionOptionsViewMediaPlayerStoppedEvent());
                playSound(randomQuestion, randomQuestion.getVoice(), narrationOnCompletionListener);
                showSoundBars();
            }
        }
    };

    /**
     * Plays the sound of the given resource and associates a onCompletionListener if given. Calls {@link #hideSoundBars()} after finish.
     *
     * @param soundResource      the sound resource
     * @param onCompletionListener the on completion listener
     */
    private void playSound(ManabookModel model, Resource soundResource, MediaPlayer.OnCompletionListener onCompletionListener) {
        // Passes resource id 0, so setMediaPlayerData reads the sound from the cache attachment of
        // the model.
        playSound(0, model, soundResource, onCompletionListener);
    }

    /**
     * Plays the sound of the given soundResourceId and associates a onCompletionListener if given. Calls {@link #hideSoundBars()} after finish.
     *
     * @param soundResourceId the sound resource id
     * @param onCompletionListener  the on completion listener
     */
    private void playSound(int soundResourceId, ManabookModel model, Resource soundResource, MediaPlayer.OnCompletionListener onCompletionListener) {
        // The player is stopped if it is playing and reset, because setDataSource is accepted only
        // in the idle state. It is then given data, prepared synchronously and started. Load
        // failures are logged, and the finally block hides the sound bars even on success, so
        // callers show them again afterwards.
        try {
            synchronized (questionsMediaPlayer) {
                if (questionsMediaPlayer.isPlaying()) {
                    questionsMediaPlayer.stop();
                }
                questionsMediaPlayer.reset();
                questionsMediaPlayer.setOnCompletionListener(onCompletionListener);
                setMediaPlayerData(soundResourceId, model, soundResource);
                questionsMediaPlayer.prepare();
                questionsMediaPlayer.start();
            }
        } catch (IOException ioe) {
            Log.e("TAG", "Error loading sound", ioe);
        } catch (ManabookNotFoundException e) {
            Log.e("TAG", "Sound not found", e);
        } finally {
            hideSoundBars();
        }
    }

    /**
     * A positive id selects a raw resource, read through its descriptor with offset and length.
     * Any other value reads the model's attachment from the cache as a FileInputStream. Closing
     * each source right after setDataSource is allowed; the player keeps its own reference to the
     * data.
     */
    private void setMediaPlayerData(int soundResourceId, ManabookModel model, Resource soundResource) throws IOException {
        if (soundResourceId > 0) {
            AssetFileDescriptor afd = getResources().openRawResourceFd(soundResourceId);
            questionsMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            // Close resources
            afd.close();

        } else {
            FileInputStream fis = (FileInputStream) mCache.getAttachment(model, soundResource);
            questionsMediaPlayer.setDataSource(fis.getFD());
            fis.close();
        }
    }

    /**
     * Hide the sound bars.
     */
    public static void hideSoundBars() {
        // Static because it touches only static fields. The image-options indicators are hidden
        // only when the current questionType is 3 and are otherwise left as they are.
        titleLeftIndicator.setVisibility(View.INVISIBLE);
        titleRightIndicator.setVisibility(View.INVISIBLE);
        if (questionType == 3) {
            imageQuestionImageOptionsTitleLeftIndicator.setVisibility(View.INVISIBLE);
            imageQuestionImageOptionsTitleRightIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Show sound bars.
     */
    private void showSoundBars() {
        // Mirrors hideSoundBars: the image-options indicators are shown only for type 3 questions.
        titleLeftIndicator.setVisibility(View.VISIBLE);
        titleRightIndicator.setVisibility(View.VISIBLE);
        if (questionType == 3) {
            imageQuestionImageOptionsTitleLeftIndicator.setVisibility(View.VISIBLE);
            imageQuestionImageOptionsTitleRightIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clean question view.
     */
    private void cleanQuestionView() {
        // Hides and clears each of the four option layouts and stops their players. It then
        // restores the title row that type 3 hid, stops the blinking, drops the answer and resumes
        // the background music.
        imageQuestionTextOptions.setVisibility(View.GONE);
        imageQuestionTextOptionsOptions.cleanView();
        if (imageQuestionTextOptionsOptions != null) {
            imageQuestionTextOptionsOptions.stopMediaPlayer();
        }

        textQuestionTextOptions.setVisibility(View.GONE);
        textQuestionTextOptions.cleanView();
        if (textQuestionTextOptions != null) {
            textQuestionTextOptions.stopMediaPlayer();
        }

        textQuestionImageOptions.setVisibility(View.GONE);
        textQuestionImageOptions.cleanView();
        if (textQuestionImageOptions != null) {
            textQuestionImageOptions.stopMediaPlayer();
        }

        imageQuestionImageOptions.setVisibility(View.GONE);
        imageQuestionImageOptionsOptions.cleanView();
        if (imageQuestionImageOptionsOptions != null) {
            imageQuestionImageOptionsOptions.stopMediaPlayer();
        }
        showTile();
        hideSoundBars();
        answerQuestionButton.clearAnimation();
        isButtonBlinking = false;
        answer = null;
        backgroundMediaPlayer.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        // Registering here means the @Subscribe methods receive events only while the dialog is
        // resumed.
        super.onResume();
        eventBus.register(this);
        isClosing = false;
        backgroundMediaPlayer.start();
        permitDismiss = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregisters to match onResume. The dialog is dismissed whenever the host pauses, unless
        // a congratulations launch has cleared permitDismiss.
        eventBus.unregister(this);
        try {
            backgroundMediaPlayer.pause();
        } catch (Exception e) {
            Log.e("", "Exception while trying to pause backgroundMediaPlayer(): " + e);
        }
        if (permitDismiss) {
            dismiss();
        }

    }

    /**
     * Hide the title of each question.
     */
    private void hideTitle() {
        // Used only by type 3 questions, which show their title inside the image-options layout.
        questionTitleContainer.setVisibility(View.GONE);
        typeOfQuestionContainer.setVisibility(View.GONE);
    }

    /**
     * Show the title of each question.
     */

    private void showTile() {
        // Restores both rows. cleanQuestionView calls it so that the next question starts with the
        // title row visible.
        questionTitleContainer.setVisibility(View.VISIBLE);
        typeOfQuestionContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Animates the answer button.
     *
     * @param questionOptionSelectedEvent the question option selected event
     */
    @Subscribe
    public void animateAnswerButton(QuestionOptionSelectedEvent questionOptionSelectedEvent) {
        // Each selection overwrites answer, so the last option tapped is the one the answer button
        // scores. The blink (alpha 0 to 0.6 over 750 ms, reversing forever) starts only when none
        // is running.
        answer = questionOptionSelectedEvent.getSelectedOption();

        if (!isButtonBlinking) {
            Animation animation = new AlphaAnimation(0.0f, 0.6f);
            animation.setDuration(750);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            answerQuestionButton.startAnimation(animation);
            isButtonBlinking = true;
        }
    }

    /**
     * Close question views.
     *
     * @param hasSkippedTheQuestion the has skipped the question
     */
    private void closeQuestionViews(boolean hasSkippedTheQuestion) {
        // Stop already running animation before animating Beto
        magicBeto.setImageDrawable(null);
        // Clears the selection drawables and backgrounds, then restarts any idle loop that is not
        // already running. If that fails, the first still frames are shown instead.
        magicBunny.setImageDrawable(null);
        hand.setImageDrawable(null);
        magicBeto.setBackgroundResource(0);
        magicBunny.setBackgroundResource(0);
        hand.setBackgroundResource(0);

        try {
            if (!betoAnimation.isAnimated()) {
                betoAnimation.animateImageView();
            }
            if (!bunnyAnimation.isAnimated()) {
                bunnyAnimation.animateImageView();
            }
            if (!handAnimation.isAnimated()) {
                BitmapUtilities.setAlphaByVersion(hand, 255);
                handAnimation.animateImageView();
            }
        } catch (Exception e) {
            magicBeto.setImageResource(betoImages[0]);
            magicBunny.setImageResource(bunnyImages[0]);
            hand.setImageResource(handImages[0]);
        }

        /*
         * Case scenario is question skipped or out of attempts
         * OR question correctly answered
         */
        if (hasSkippedTheQuestion || oportunities <= 0 || answer.isCorrect()) {
            if (questionsMediaPlayer.isPlaying()) {
                questionsMediaPlayer.stop();
            }

            // Remove this question from the list of questions
            bookQuestions.remove(randomQuestion);
            // Remove this question form randomQuestions
            questionSelector.removeQuestion();
            // When the question is correctly answered and no more questions of its MI category remain, launch Congratulations for that category
            if (!hasSkippedTheQuestion && answer.isCorrect() && !questionSelector.areThereMoreMiIntelligenceQuestions(randomQuestionCategory)) {
                congratsPending = true;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (canGoToCongrats) {
                            // Cleared so that the onPause caused by starting the activity does not
                            // dismiss this dialog.
                            permitDismiss = false;
                            // Launch Congratulations Activity
                            soundEffectsSoundPool.play(bigConfetti, 0.9f, 0.9f, 1, 0, 1f);
                            FragmentActivity context = QuestionSelectorDialogFragment.this.getActivity();
                            // getActivity() is null once the fragment is detached, in which case
                            // nothing is launched.
                            if (context != null) {
                                Intent congratsIntent = new Intent(context, CongratulationsActivity.class);
                                congratsIntent.putExtra(QUESTION_CATEGORY, TYPES_OF_QUESTIONS.get(randomQuestionCategory));
                                QuestionSelectorDialogFragment.this.getActivity().startActivity(congratsIntent);
                            }
                        }
                    }
                }, 3000);
            }
            backButton.setClickable(true);
            animateViewOut(Techniques.RotateOutDownLeft, questionContainer);
            // A skip or an exhausted question makes the magic area tappable at once. After a
            // correct answer it waits for the confetti timer in startConfettiAnimation.
            if (hasSkippedTheQuestion || oportunities <= 0) {
                magicContent.setClickable(true);
            }
            cleanQuestionView();
            // Reset here so that the next question again gets two attempts.
            oportunities = 2;
        } else { // Tried with wrong option and more opportunities left
            // A wrong answer with attempts left keeps the question open: it swings the card, stops
            // the blink and clears the option selections.
            YoYo.with(Techniques.Swing).duration(1000).playOn(questionResponseContainer);
            answerQuestionButton.clearAnimation();
            textQuestionTextOptions.cleanView();
            textQuestionImageOptions.cleanView();
            imageQuestionTextOptionsOptions.cleanView();
            imageQuestionImageOptionsOptions.cleanView();
        }
        answer = null;
        // Ends the session once the selector is empty, unless a congratulations launch is pending.
        // Example: a correct answer on the last question, which also ended its category, sets
        // congratsPending, so the dialog stays open for the launch.
        if (questionSelector.getRandomQuestionsSize() == 0 && !congratsPending) {
            dismiss();
        }
    }

    /**
     * Animates the dismissal of the question container view.
     *
     * @param techniques the techniques
     * @param view       the view
     */
    private void animateViewOut(Techniques techniques, final View view) {
        YoYo.with(techniques).duration(1000).withListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        }).playOn(view);
    }

    /**
     * Get the question type.
     *
     * @param randomQuestion the fact type
     * @return factType string
     */
    private String getFactType(Question randomQuestion) {
        // The first matching level wins, in the order basic, regular, medium, challenge, activity.
        // A question with none of them gives null.
        String factType = null;
        if (randomQuestion.isBasic()) {
            factType = "basic";
        } else if (randomQuestion.isRegular()) {
            factType = "regular";
        } else if (randomQuestion.isMedium()) {
            factType = "medium";
        } else if (randomQuestion.isChallenge()) {
            factType = "challenge";
        } else if (randomQuestion.isActivity()) {
            factType = "activity";
        }
        return factType;
    }

    /**
     * Send question fact.
     *
     * @param option the option
     */
    private void sendQuestionFact(Option option) {
        // attemptType is 0 for not attempted, 1 for wrong and 2 for correct. A wrong attempt also
        // lowers oportunities here, a side effect that closeQuestionViews depends on. On a skip,
        // any selected option is reported as a null id with attempt type 0.
        int attemptType = 0; // Not attempted
        String optionId = null;
        if (option != null) {
            optionId = option.getId();
            if (option.isCorrect() && !hasSkippedTheQuestion) {
                attemptType = 2; // Correct attempt
            } else if (!hasSkippedTheQuestion) {
                oportunities--;
                attemptType = 1; // Wrong attempt
            } else {
                optionId = null;
            }
        }
        // Needs randomQuestion and mChild to be set, which holds once a question has been picked
        // in onClick and onCreate has found the child.
        FactsHelper.sendQuestionFact(getContext(), new Date(), randomQuestion.getId(), getFactType(randomQuestion), "QuestionOption", optionId, mChild.getAuthToken(), attemptType, "");
    }

    /**
     * Save question to Database.
     *
     * @param answeredCorrectly is true when question was answered correctly
     */
    private void saveQuestionToDatabase(boolean answeredCorrectly) {

        int attemptId;

        // A correct basic, medium or challenge question gets attempt id 2, 4 or 6. A correct
        // regular or activity question, and any wrong answer, gets 1.
        if (answeredCorrectly) {

            if (randomQuestion.isBasic()) {
                attemptId = 2;
            } else if (randomQuestion.isMedium()) {
                attemptId = 4;
            } else if (randomQuestion.isChallenge()) {
                attemptId = 6;
            } else {
                attemptId = 1;
            }
        } else {
            attemptId = 1;
        }

        // The operation id follows the question's MI type, and unknown types fall back to the
        // generic correct-answer id. Example: a correct medium linguistic question saves attempt
        // id 4 with CORRECT_ANSWER_LING.
        MIUtils.MIType miType = MIUtils.getMiIntelligenceFromCategory(randomQuestion.getCategories());

        Integer operation_id;

        switch (miType) {
            case MI_LINGUISTIC:
                operation_id = ChildResourceData.CORRECT_ANSWER_LING;
                break;
            case MI_MATH:
                operation_id = ChildResourceData.CORRECT_ANSWER_MATH;
                break;
            case MI_VISUAL:
                operation_id = ChildResourceData.CORRECT_ANSWER_VISUAL;
                break;
            case MI_MUSICAL:
                operation_id = ChildResourceData.CORRECT_ANSWER_MUSICAL;
                break;
            case MI_KINESTHETIC:
                operation_id = ChildResourceData.CORRECT_ANSWER_KINESTHETIC;
                break;
            default:
                operation_id = ChildResourceData.CORRECT_ANSWER;
                break;
        }

        SavedQuestion savedQuestion = new SavedQuestion(ChildResourceData.ANSWER, operation_id, ChildResourceData.LEVEL, attemptId,
                miType, answeredCorrectly, randomQuestion.getId());

        ChildResourceData.getInstance().saveQuestion(savedQuestion, getContext());

    }

    /**
     * Closes the dialog when the congratulations flow reports that it has ended. The event is
     * delivered only while this dialog is registered, which means only while it is resumed.
     */
    @Subscribe
    public void dismissQuestionSelectorDialogFragment(CongratulationsEndEventDismiss congratulationsEndEventDismiss) {
        dismiss();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Saves the unanswered questions through the selector, then stops and releases both
        // players. After this the players cannot be used again, and the last page is told to take
        // over through BackToLastPageEvent.
        super.onDismiss(dialog);
        if (questionSelector != null) {
            questionSelector.saveQuestionsForLater();
        }
        if (backgroundMediaPlayer != null) {
            backgroundMediaPlayer.stop();
            backgroundMediaPlayer.release();
        }
        questionsMediaPlayer.stop();
        questionsMediaPlayer.release();
        eventBus.post(new BackToLastPageEvent());
    }

    /**
     * Get a raw resource id of a random phrase.
     */
    public int getRandomPhrase(boolean isPositive) {
        // Builds a raw resource name such as sound_playroom_phrase_positive_N and resolves it by
        // name. N ranges over 1 to 44 positive for es and en and 1 to 22 for pt, and over 1 to 12,
        // 1 to 14 and 1 to 7 negative for es, en and pt. Any other language always uses 1.
        // getIdentifier returns 0 when no resource has that name.
        int maxRandom;
        int resId = 0;
        String LocalizedPhrases = "phrase";
        String soundEffectsPhrases = "sound_playroom_" + LocalizedPhrases;

        // Other languages use the first phrase
        if (isPositive) {
            switch (Preferences.getLanguage(getActivity())) {
                case "es":
                    // nextInt(44) yields 0 to 43, so adding 1 gives phrase numbers 1 to 44.
                    maxRandom = 44;
                    resId = getResources()
                            .getIdentifier(soundEffectsPhrases + "_positive_" + (1 + random.nextInt(maxRandom)), "raw",
                                    getActivity().getPackageName());
                    break;
                case "en":
                    maxRandom = 44;
                    resId = getResources()
                            .getIdentifier(soundEffectsPhrases + "_positive_" + (1 + random.nextInt(maxRandom)), "raw",
                                    getActivity().getPackageName());
                    break;
                case "pt":
                    maxRandom = 22;
                    resId = getResources()
                            .getIdentifier(soundEffectsPhrases + "_positive_" + (1 + random.nextInt(maxRandom)), "raw",
                                    getActivity().getPackageName());
                    break;
                default:
                    resId = getResources()
                            .getIdentifier(soundEffectsPhrases + "_positive_" + 1, "raw",
                                    getActivity().getPackageName());
                    break;
            }
        } else {
            switch (Preferences.getLanguage(getActivity())) {
                case "es":
                    maxRandom = 12;
                    resId = getResources()
                            .getIdentifier(soundEffectsPhrases + "_negative_" + (1 + random.nextInt(maxRandom)), "raw",
                                    getActivity().getPackageName());
                    break;
                case "en":
                    maxRandom = 14;
                    resId = getResources()
                            .getIdentifier(soundEffectsPhrases + "_negative_" + (1 + random.nextInt(maxRandom)), "raw",
                                    getActivity().getPackageName());
                    break;
                case "pt":
                    maxRandom = 7;
                    resId = getResources()
                            .getIdentifier(soundEffectsPhrases + "_negative_" + (1 + random.nextInt(maxRandom)), "raw",
                                    getActivity().getPackageName());
                    break;
                default:
                    resId = getResources()
                            .getIdentifier(soundEffectsPhrases + "_negative_" + 1, "raw",
                                    getActivity().getPackageName());
                    break;
            }
        }
        return resId;
    }

    public void setRamdomPhrase() {
        // The fields first hold raw resource ids, which load() then replaces with sample ids. Each
        // call adds two new samples to the pool; it runs in onCreate and after every answer.
        positivePhrase = getRandomPhrase(true);
        negativePhrase = getRandomPhrase(false);
        positivePhrase = soundEffectsSoundPool.load(getContext(), positivePhrase, 1);
        negativePhrase = soundEffectsSoundPool.load(getContext(), negativePhrase, 1);
    }

    public void playPhrase(int phrase) {
        // Plays a loaded sample once, at volume 0.9 on both channels, with priority 1 and normal
        // rate.
        soundEffectsSoundPool.play(phrase, 0.9f, 0.9f, 1, 0, 1f);
    }

    private void setAlphaByVersion() {
    }
}
