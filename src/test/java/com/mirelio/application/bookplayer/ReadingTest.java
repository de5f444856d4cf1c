/*
 * Drives the app's reading flow under Robolectric against the local backend. Each test starts from
 * the same setup: a signed-up parent, a child named Lu, a subscription and a loaded child profile.
 * Most tests then download a book through the app's service actions, open BookPlayerActivity or
 * LastPageActivity, and tap, drag and let time pass. They check what the screens show, what the
 * local cache holds and which facts the backend received. Other tests build the app's helpers
 * directly (BookDataManager, both QuestionSelector classes, KaraokeThread, AutoscrollerThread,
 * ChildResourceData, Utils) to pin the rules the screens rest on. The helpers at the bottom share
 * the main looper: click and touch idle it, and play advances its clock in 100 ms steps so
 * background threads can post.
 */
package com.mirelio.application.bookplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mirelio.application.Host;
import com.mirelio.application.R;
import com.mirelio.application.TestApp;
import com.mirelio.application.TestApp.Recorder;
import com.mirelio.application.bookplayer.last.page.BookDataManager;
import com.mirelio.application.bookplayer.last.page.LastPageActivity;
import com.mirelio.application.bookplayer.last.page.QuestionSelector;
import com.mirelio.application.bookplayer.last.page.QuestionSelectorDialogFragment;
import com.mirelio.application.bookplayer.last.page.TipsDialogFragment;
import com.mirelio.application.dialogs.ChildModeDialog;
import com.mirelio.application.events.BookSyncEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.FinishSaveQuestionEvent;
import com.mirelio.application.karaoke.KaraokeThread;
import com.mirelio.application.karaoke.MirelioSrtParser;
import com.mirelio.application.karaoke.Phrase;
import com.mirelio.application.models.BookActivity;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.models.ChildResource;
import com.mirelio.application.models.SavedQuestion;
import com.mirelio.application.parent.zone.ActivitiesDialogFragment;
import com.mirelio.application.services.MireLioBookService;
import com.mirelio.application.services.MireLioQuestionService;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.ChildResourceData;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.MIUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.view.AutoscrollerThread;
import com.mirelio.application.view.MirelioQuestionOptionsImageView;
import com.mirelio.application.view.MirelioSelectableImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.converter.ManabookMapper;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Option;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.User;

import static com.mirelio.application.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading a downloaded book and its last page, through the screens, against the local backend
 * (book 104 has two pages, a question, two tips and two activities), and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Microphone.class)
public class ReadingTest {

    /**
     * The application Robolectric runs the app in; set in setUp and used for services,
     * preferences, the cache and permissions.
     */
    private Application mApp;
    /**
     * The child created in setUp and made current; download, cached and facts all key on its id.
     */
    private User mChild;

    /**
     * Each step runs a service action and pumps before the next, because each needs the one
     * before: a child is created under the signed-in account, and the subscription and profile
     * load follow.
     */
    @Before
    public void setUp() throws Exception {
        // Touches the local backend before the app is installed; the returned value is not kept
        // here.
        Host.backend();
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
        TestApp.signUpAndIn();
        mChild = TestApp.addChild("Lu");
        TestApp.subscribe();
        run(MireLioService.class, "loadCurrentChildProfile");
        // With child mode on, the suggested activities button on the last page opens the
        // ChildModeDialog number gate first, which aParentMarksASuggestedActivityDone walks
        // through.
        Preferences.setChildMode(mApp, true); // as MainActivity sets it at each start
    }

    /**
     * Runs after every test, including the one that already calls Host.close part way through.
     */
    @After
    public void tearDown() {
        Host.close();
    }

    @Test
    public void aBookIsReadWithKaraokeAndAutoplayToItsLastPageAsTheSideMenuIsSet() throws Exception {
        // Downloaded while still online; going offline afterwards is what makes the page fact wait
        // until the end of the test.
        Book book = download("104");
        online(false);
        // This first session only changes settings; the bookshelf button in the loop finishes it.
        BookPlayerActivity player = open(book);
        click(player, R.id.book_viewer_show_preferences);
        ((SeekBar) player.findViewById(R.id.book_player_menu_voice_seek_bar)).setProgress(30);
        ((SeekBar) player.findViewById(R.id.book_player_menu_bgm_seek_bar)).setProgress(40);
        // Turns the music and story switches off, chooses no capital letters and the recorded
        // voice, then leaves through the bookshelf button.
        for (int id : new int[] {R.id.book_player_menu_bgm_check, R.id.book_player_menu_story_check, R.id.menu_no_capital_letter,
                R.id.menu_recorded_voice, R.id.book_viewer_show_bookshelf}) {
            click(player, id);
        }
        // Destroys the player that the bookshelf button finished, before the book is opened a
        // second time.
        Host.destroyFinished();

        // The second session must show every setting from the first one, although that player is
        // gone.
        player = open(book);
        TextView text = player.findViewById(R.id.book_viewer_subtitle);
        // With the story switch off the subtitle is hidden, yet the karaoke still writes and
        // highlights its text.
        assertFalse(text.isShown());
        play(200);
        assertEquals("One", highlighted(text)); // no capital letters
        play(500);
        assertEquals("star", highlighted(text));
        // Worked through: 200 + 500 + 2500 = 3200 ms have passed. The narration ends at 1000 ms
        // and the page turns near 3000 ms, so the second page is up by 3200 ms.
        play(2500); // the narration ends at 1 s, autoplay turns the page 2 s later
        // The whole text is compared here rather than the highlighted word.
        assertEquals("The sky is full", text.getText().toString());

        // A plain tap (dx 0, given 400 ms) on the page before the pause button is pressed.
        touch(player.findViewById(R.id.book_viewer_root), 0);
        click(player, R.id.pause_button);
        // While paused, 3 s pass on the last page and the player must not finish, so autoplay does
        // not leave the book.
        play(3000);
        assertFalse(player.isFinishing());
        // The side menu opened again must read back what the first session set.
        click(player, R.id.book_viewer_show_preferences);
        for (int id : new int[] {R.id.book_player_menu_bgm_check, R.id.book_player_menu_story_check}) {
            assertFalse(((Switch) player.findViewById(id)).isChecked());
        }
        assertEquals(30, ((SeekBar) player.findViewById(R.id.book_player_menu_voice_seek_bar)).getProgress());
        assertEquals(40, ((SeekBar) player.findViewById(R.id.book_player_menu_bgm_seek_bar)).getProgress());
        for (int id : new int[] {R.id.menu_no_capital_letter, R.id.menu_recorded_voice}) {
            assertEquals(0xffffffff, ((TextView) player.findViewById(id)).getCurrentTextColor()); // the chosen one
        }
        // Runs queued work so that any fact the app would send has been sent; offline, none for
        // page 10401 reaches the backend.
        Host.pump();
        assertEquals(0, facts("Page", "10401", "id").size()); // offline: kept for later

        // Back online, the pause button is pressed again and a left drag leaves the last page.
        online(true);
        click(player, R.id.pause_button);
        // touch moves the finger from x 400 to x 100 in four steps, which counts as a drag to the
        // next page.
        touch(player.findViewById(R.id.book_viewer_root), -300);
        Host.pump();
        assertTrue(Host.nextActivity() instanceof LastPageActivity);
        // Finishing the book raises the read count to 1 and puts book 104 first among the child's
        // read books in the cached profile.
        assertEquals(1, Preferences.getReadBookCount(mApp));
        assertEquals("104", cached(mChild.getId(), ChildProfile.class).getReadBooksIds().get(0));
        Host.destroyFinished();
        Host.pump();
        // After the player is destroyed and the queue pumped, the page fact kept while offline has
        // reached the backend exactly once.
        assertEquals(1, facts("Page", "10401", "id").size());
        assertEquals(Arrays.asList(1, 2), facts("Content", "104", "counter_1")); // the pages reached
    }

    @Test
    public void theChildRecordsThePagesAndTheReaderPlaysTheRecording() throws Exception {
        // A fresh player with capital letters on, which is why the texts below are upper case.
        BookPlayerActivity player = open(download("104"));
        click(player, R.id.book_viewer_show_preferences);
        click(player, R.id.book_player_menu_record_button);
        // The record button starts RecordingActivity, which asks for RECORD_AUDIO as soon as it
        // opens.
        Activity recording = Host.nextActivity();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(recording).getLastRequestedPermission().requestedPermissions[0]);
        // refused: a dialog tells where to allow it
        click(recording, R.id.recording_record_button);
        // The permission has not been granted yet, so the record button brings up a dialog whose
        // text holds record_permission_denied.
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(Host.visibleText(refusal.getWindow().getDecorView()).contains(mApp.getString(R.string.record_permission_denied)));
        refusal.dismiss();

        // Grants the permission through the shadow application, so the next taps really record.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The path of the recording of page 10401 of book 104 for this child; the first stop must
        // create it.
        File file = new File(Utils.getVoiceRecordingPath(mApp, "104", "10401", mChild.getId()));
        // Two takes on the same page: recording again over an existing file must still leave a
        // file that plays back.
        for (int take = 0; take < 2; take++) {
            click(recording, R.id.recording_record_button);
            // One second of recording between the start tap and the stop tap.
            play(1000);
            click(recording, R.id.recording_record_button);
            assertTrue(file.exists());
            // The status view shows while the take plays and is hidden after 1.2 s, a little more
            // than the 1 s take.
            click(recording, R.id.recording_play_button);
            assertTrue(recording.findViewById(R.id.recording_status).isShown());
            play(1200);
            assertFalse(recording.findViewById(R.id.recording_status).isShown());
        }
        // The second page has no recording yet, so its play button is hidden; back on the first
        // page it shows again.
        click(recording, R.id.recording_next_button);
        assertTrue(Host.visibleText(recording).contains("THE SKY IS FULL"));
        assertFalse(recording.findViewById(R.id.recording_play_button).isShown());
        click(recording, R.id.recording_previous_button);
        assertTrue(recording.findViewById(R.id.recording_play_button).isShown());
        // Leaves the recording screen for the player behind it.
        recording.onBackPressed();

        // the reader plays the recording, and so no karaoke
        click(player, R.id.menu_recorded_voice);
        // After the pause button and 500 ms, the recorded voice is used, so the subtitle carries
        // no karaoke highlight.
        click(player, R.id.pause_button);
        play(500);
        Spanned text = (Spanned) ((TextView) player.findViewById(R.id.book_viewer_subtitle)).getText();
        assertEquals("ONE STAR TWO STARS", text.toString());
        // 18 is the whole length of "ONE STAR TWO STARS" (3 + 1 + 4 + 1 + 3 + 1 + 5), so no
        // ForegroundColorSpan covers any part of it.
        assertEquals(0, text.getSpans(0, 18, ForegroundColorSpan.class).length);
    }

    @Test
    public void theLastPageShowsTheBookAndTheButtonsForWhatItHas() throws Exception {
        // readToTheEnd drags left until the player finishes and returns the LastPageActivity it
        // started.
        LastPageActivity lastPage = readToTheEnd(download("104"));
        assertEquals("Stars at Night", ((TextView) lastPage.findViewById(R.id.last_page_book_title)).getText().toString());
        // A drawable on the thumbnail means the book's image was loaded from the download.
        assertTrue(((ImageView) lastPage.findViewById(R.id.last_page_book_thumbnail)).getDrawable() != null);
        assertTrue(lastPage.findViewById(R.id.last_page_questions_button).isShown());
        assertTrue(lastPage.findViewById(R.id.last_page_tips_button).isShown());
        // Read again finishes the last page and starts a player whose first page is shown.
        click(lastPage, R.id.last_page_read_again_button);
        assertTrue(lastPage.isFinishing());
        assertTrue(Host.visibleText(Host.nextActivity()).contains("ONE STAR TWO STARS"));
        // Closes the first book's activities before the second book is read; tearDown calls
        // Host.close again at the end.
        Host.close();

        // books for the youngest have neither questions nor tips
        lastPage = readToTheEnd(download("101"));
        assertFalse(lastPage.findViewById(R.id.last_page_questions_button).isShown());
        assertFalse(lastPage.findViewById(R.id.last_page_tips_button).isShown());
        // The back to my books button finishes the last page.
        click(lastPage, R.id.last_page_back_to_my_books_button);
        assertTrue(lastPage.isFinishing());
    }

    @Test
    public void aWrongAnswerGetsASecondTryAndAClosedDialogKeepsTheQuestion() throws Exception {
        LastPageActivity lastPage = readToTheEnd(download("104"));
        // Opens the questions dialog and leaves it by its back button before any question is
        // drawn; the question must still be there when one is drawn next.
        click(openDialog(lastPage, R.id.last_page_questions_button, QuestionSelectorDialogFragment.class), R.id.questions_dialog_back_button);
        // The question drawn is question 207, "Which is a star?", the only one book 104 has.
        View dialog = drawQuestion(lastPage);
        assertTrue(Host.visibleText(dialog).contains("Which is a star?"));
        // Two wrong attempts. Before each the question is still on screen, a picked option plays
        // its sound, and 1.5 s pass after the answer button.
        for (int attempt = 0; attempt < 2; attempt++) {
            assertTrue(dialog.findViewById(R.id.bookplayer_lastpage_questions_question_container).isShown());
            pick(dialog, false);
            assertTrue(((MirelioQuestionOptionsImageView) dialog.findViewById(R.id.image_question_image_options_options)).getMediaPlayer().isPlaying());
            click(dialog, R.id.answer_question_button);
            play(1500);
        }
        // out of tries, and no question left
        assertFalse(lastPage.findViewById(R.id.last_page_questions_button).isShown());
        Host.pump();
        // One fact per attempt, each with answer 0.
        assertEquals(Arrays.asList(0, 0), facts("Question", "207", "answer"));
        // The ANSWER medal counts every answer, right or wrong, so it stands at 2.
        assertEquals(2, medal(cached(mChild.getId(), ChildProfile.class), ChildResourceData.ANSWER).getCurrentCriteria());
    }

    @Test
    public void aRightAnswerToTheLastQuestionOfItsCategoryIsCongratulated() throws Exception {
        LastPageActivity lastPage = readToTheEnd(download("104"));
        // Drawn straight away, without first leaving the dialog.
        View dialog = drawQuestion(lastPage);
        pick(dialog, true);
        // performClick is called directly rather than through click, which would idle the main
        // looper before the confetti view could be checked.
        dialog.findViewById(R.id.answer_question_button).performClick();
        assertTrue(dialog.findViewById(R.id.visuo_drop_animation_view).isShown()); // the category's confetti
        // Three seconds let the congratulations screen start.
        play(3000);

        Activity congratulations = Host.nextActivity();
        View screen = congratulations.getWindow().getDecorView();
        // The elephant and the congratulations title are the images expected for this question's
        // category.
        assertEquals(R.drawable.congrats_elephant, drawable(screen, R.id.congratulations_animal));
        assertEquals(R.drawable.congratulations, drawable(screen, R.id.congratulations_title));
        // The congratulations screen finishes itself within 4 s.
        play(4000);
        assertTrue(congratulations.isFinishing());
        // Once that screen is destroyed, the dialog closes and the questions button stays hidden,
        // as no question is left.
        Host.destroyFinished();
        play(100);
        assertFalse(dialog.isShown());
        assertFalse(lastPage.findViewById(R.id.last_page_questions_button).isShown());
        Host.pump();
        // A single fact with answer 1 for the one right answer.
        assertEquals(Arrays.asList(1), facts("Question", "207", "answer"));
        // A right answer to this visual question enables the CORRECT_ANSWER_VISUAL medal.
        assertTrue(medal(cached(mChild.getId(), ChildProfile.class), ChildResourceData.CORRECT_ANSWER_VISUAL).isEnabled());
    }

    @Test
    public void theTipsAreShownOneByOne() throws Exception {
        LastPageActivity lastPage = readToTheEnd(download("104"));
        // TipsDialogFragment shows book 104's two tips, one dot for each.
        View tips = openDialog(lastPage, R.id.last_page_tips_button, TipsDialogFragment.class);
        ViewGroup dots = tips.findViewById(R.id.tips_dialog_viewpager_count_dots);
        assertEquals(2, dots.getChildCount());
        assertTrue(((ImageView) tips.findViewById(R.id.tip_image_container)).getDrawable() != null);
        play(1500); // the buttons fade in and out in 1 s
        // On the first tip the previous button stays hidden.
        assertFalse(tips.findViewById(R.id.tips_dialog_previous_button).isShown());
        click(tips, R.id.tips_dialog_next_button);
        play(1500);
        // drawable with id 0 reads the dot's own image; the second dot is the selected one after
        // next.
        assertEquals(R.drawable.bookplayer_lastpage_tips_selected_dot, drawable(dots.getChildAt(1), 0));
        // On the last tip the next button is hidden.
        assertFalse(tips.findViewById(R.id.tips_dialog_next_button).isShown());
        click(tips, R.id.tips_dialog_previous_button);
        play(1500);
        assertEquals(R.drawable.bookplayer_lastpage_tips_selected_dot, drawable(dots.getChildAt(0), 0));
        // The back button closes the tips dialog.
        click(tips, R.id.tips_dialog_back_button);
        assertFalse(tips.isShown());
    }

    @Test
    public void aParentMarksASuggestedActivityDone() throws Exception {
        LastPageActivity lastPage = readToTheEnd(download("104"));
        // Child mode is on, so the activities button opens the number gate first.
        View gate = openDialog(lastPage, R.id.last_page_suggested_activites_button, ChildModeDialog.class);
        // The gate spells the digits to type as words joined by ", "; indexOf turns a word back
        // into its digit. For example "three" becomes 3, and the button is looked up by the name
        // child_mode_3_button.
        List<String> digits = Arrays.asList("zero one two three four five six seven eight nine".split(" "));
        for (String digit : ((TextView) gate.findViewById(R.id.child_mode_number_text)).getText().toString().split(", ")) {
            click(gate, mApp.getResources().getIdentifier("child_mode_" + digits.indexOf(digit) + "_button", "id", mApp.getPackageName()));
        }
        // Lets the gate close and ActivitiesDialogFragment open.
        Host.pump();
        ListView list = dialog(lastPage, ActivitiesDialogFragment.class).findViewById(R.id.activities_listview);
        // Book 104 has two activities.
        assertEquals(2, list.getCount());
        // Kept so the test can follow this activity after it is marked done.
        BookActivity first = (BookActivity) list.getItemAtPosition(0);
        // Checks the first row, then waits 1 s and pumps. The done activity moves to the second
        // row with its check button hidden, and the row that moves up keeps its button.
        click(list.getChildAt(0), R.id.activities_item_check_button);
        play(1000);
        Host.pump();
        assertEquals(first.getId(), ((ManabookModel) list.getItemAtPosition(1)).getId());
        assertFalse(list.getChildAt(1).findViewById(R.id.activities_item_check_button).isShown());
        assertTrue(list.getChildAt(0).findViewById(R.id.activities_item_check_button).isShown());
        // The cached activity is marked DONE.
        assertEquals(BookActivity.Status.DONE, cached(first.getId(), BookActivity.class).getActivityStatus());
        // Today's stats for the child count one activity done.
        assertEquals(1, cached(mChild.getId(), ChildProfile.class).getStatFromDate(new Date()).getActivitiesDone());
        assertEquals(Arrays.asList(2, 1), facts("Question", first.getId(), "counter_0")); // saved, then done
        // The second fact about the activity, the one sent when it was done, carries the category
        // "activity".
        assertEquals(Arrays.asList("activity"), facts("Question", first.getId(), "fact_categories").get(1));
    }

    /**
     * One mapper shared by the helpers that build models from JSON.
     */
    private static final ManabookMapper JSON = new ManabookMapper();

    /**
     * Builds a Question whose title is "T" and whose description is "D" followed by the id. For
     * example question("4", "regular", "mi_mathematical") has title T4, question_type regular and
     * category_ids ["mi_mathematical"]; with no categories, category_ids is [].
     */
    private static Question question(String id, String type, String... categories) throws Exception {
        return JSON.readValue("{\"id\":\"" + id + "\",\"title\":\"T" + id + "\",\"description\":\"D" + id + "\",\"meta\":{\"question_type\":\""
                + type + "\"},\"category_ids\":" + JSON.writeValueAsString(categories) + "}", Question.class);
    }

    /**
     * The ids of the models, in list order.
     */
    private static List<String> ids(List<? extends ManabookModel> models) {
        return models.stream().map(ManabookModel::getId).collect(Collectors.toList());
    }

    @Test
    public void aBooksQuestionsAreSortedIntoActivitiesTipsAndPlayableOnes() throws Exception {
        // Eight questions of different types and categories for a book with id 9 named Moon.
        BookDataManager data = new BookDataManager(new ArrayList<>(Arrays.asList(question("1", "basic", "mi_linguistic"),
                question("2", "activity", "mi_spatial"), question("3", "tooltip"), question("4", "regular", "mi_mathematical"),
                question("5", "challenge", "mi_kinesthetic"), question("6", "suggestion", "mi_musical"), question("7", "medium"),
                question("8", "challenge", "mi_musical"))), JSON.readValue("{\"id\":\"9\",\"name\":\"Moon\"}", Book.class));

        // Questions 1 (basic) and 2 (activity) become the activities, in list order.
        assertEquals(Arrays.asList("1", "2"), ids(data.getActivities()));
        // a basic question becomes an activity named after the book, its title the description
        assertEquals(Arrays.asList("Moon", "T1", "T2", "D2", "9"), Arrays.asList(data.getActivities().get(0).getActivityTitle(),
                data.getActivities().get(0).getDescription(), data.getActivities().get(1).getActivityTitle(),
                data.getActivities().get(1).getDescription(), data.getActivities().get(1).getBookId()));
        // Question 3, the tooltip, is the only tip.
        assertEquals(Arrays.asList("3"), ids(data.getTips()));
        // kinesthetic, suggested and uncategorised questions are not played
        assertEquals(Arrays.asList("4", "8"), ids(data.getQuestions()));
    }

    @Test
    public void questionsComeInRoundsOfOnePerCategoryAndSavedOnesAsTheyAre() throws Exception {
        // The same linguistic question object is put in the list twice.
        Question ling = question("3", "regular", "mi_linguistic");
        // Repeated 20 times, as the selector picks at random.
        for (int times = 0; times < 20; times++) {
            // Five entries, but only four distinct questions: two mathematical, one linguistic
            // listed twice and one spatial.
            QuestionSelector selector = new QuestionSelector(new ArrayList<>(Arrays.asList(question("1", "regular", "mi_mathematical"),
                    ling, question("2", "regular", "mi_mathematical"), question("4", "regular", "mi_spatial"), ling)), false);
            List<String> served = new ArrayList<>();
            // Takes questions until none is left, removing each one served.
            while (selector.getRandomQuestionsSize() > 0) {
                served.add(selector.getQuestion().getCategories().get(0));
                selector.removeQuestion();
            }
            // The first round serves one question of each of the three categories, in any order.
            assertEquals(new HashSet<>(Arrays.asList("mi_mathematical", "mi_linguistic", "mi_spatial")), new HashSet<>(served.subList(0, 3)));
            // Four are served in all, so the duplicate counts once, and the fourth is the second
            // mathematical question.
            assertEquals(Arrays.asList(4, "mi_mathematical"), Arrays.asList(served.size(), served.get(3)));
        }
        // With the second argument true, a list with one question serves that question.
        assertEquals("3", new QuestionSelector(new ArrayList<>(Arrays.asList(ling)), true).getQuestion().getId());
    }

    @Test
    public void karaokeHighlightsEachWordInItsTimeAndTurnsToTheNextLine() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextView view = new TextView(activity);
        activity.setContentView(view);
        StringBuilder srt = new StringBuilder();
        // For example word 7 runs from 00:00:01,400 to 00:00:01,500: i / 5 = 1 second and i % 5 *
        // 200 = 400 ms.
        for (int i = 0; i < 100; i++) { // word i from i * 200 ms for 100 ms
            srt.append(String.format("%d\n00:00:%02d,%03d --> 00:00:%02d,%03d\nword%d\n\n", i + 1, i / 5, i % 5 * 200, i / 5, i % 5 * 200 + 100, i));
        }
        Phrase phrase = MirelioSrtParser.createPhraseObjectFrom(new ByteArrayInputStream(srt.toString().getBytes()));
        // The words split into lines that fit the screen; more than one line is needed to see the
        // line turn.
        List<String> lines = phrase.getSizePhrase(LayoutUtils.getScreenMaxCharacters(activity));
        assertTrue(lines.size() > 1);
        // Every media file reports 60 s, so the voice keeps playing through the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A raw sound of the app is only the media for the player here.
        MediaPlayer voice = MediaPlayer.create(activity, R.raw.page_flip);
        voice.start();
        // The flag is static and shared across tests, so it is cleared before the thread starts.
        KaraokeThread.pause = false;
        KaraokeThread karaoke = new KaraokeThread(view, voice, phrase, true, activity);
        karaoke.start();

        // At 200 ms word 1 (200 to 300 ms) is the one highlighted, and the first line is shown in
        // upper case.
        play(200);
        assertEquals("WORD1", highlighted(view));
        assertEquals(lines.get(0).toUpperCase(), view.getText().toString());
        // 99 * 200 - 200 = 19600 ms more makes 19800 ms, the start of word 99, which sits on the
        // last line.
        play(99 * 200 - 200);
        assertEquals("WORD99", highlighted(view));
        assertEquals(lines.get(lines.size() - 1).toUpperCase(), view.getText().toString());
        // Stops the karaoke thread at the end of the test.
        karaoke.interrupt();
    }

    @Test
    public void everyAnswerCountsTheRightOnesEarnTheirMedalAndThePointsRaiseTheLevel() throws Exception {
        // The recorder counts the app's FinishSaveQuestionEvents, one per saved question.
        Recorder recorder = new Recorder();
        for (int i = 0; i < 8; i++) { // as the questions dialog saves 5 right challenges (6 points) and 3 wrong answers (1 point)
            ChildResourceData.getInstance().saveQuestion(new SavedQuestion(ChildResourceData.ANSWER, ChildResourceData.CORRECT_ANSWER_VISUAL,
                    ChildResourceData.LEVEL, i < 5 ? 6 : 1, MIUtils.MIType.MI_VISUAL, i < 5, "207"), mApp);
        }
        // The saves finish on their own time, so the queue is pumped until all eight are done.
        while (recorder.events.stream().filter(event -> event instanceof FinishSaveQuestionEvent).count() < 8) {
            Host.pump();
        }
        // Worked through: 5 right answers of 6 points and 3 wrong of 1 make 30 + 3 = 33 points,
        // and the level is 3.
        ChildProfile profile = cached(mChild.getId(), ChildProfile.class);
        assertEquals(3, profile.getLevel());
        // Eight answers in all, five right visual ones, and 33 as the level medal's count of
        // points.
        assertEquals(Arrays.asList(8, 5, 33), Arrays.asList(medal(profile, ChildResourceData.ANSWER).getCurrentCriteria(),
                medal(profile, ChildResourceData.CORRECT_ANSWER_VISUAL).getCurrentCriteria(), medal(profile, ChildResourceData.LEVEL).getCurrentCriteria()));
        assertTrue(profile.getMedals().get(0).isEnabled()); // the medals won come first
        // The last medal in the list is one not yet won.
        assertFalse(profile.getMedals().get(profile.getMedals().size() - 1).isEnabled());
    }

    @Test
    public void thePlayerClosesWithoutABookAndLeavesAPageBlankWhoseImageIsMissing() throws Exception {
        // Without a book extra the player is destroyed at once and shows the error_tryagain toast.
        BookPlayerActivity player = Host.launch(BookPlayerActivity.class, new Intent(mApp, BookPlayerActivity.class));
        assertTrue(player.isDestroyed());
        assertEquals(mApp.getString(R.string.error_tryagain), ShadowToast.getTextOfLatestToast());

        Book book = download("104");
        // The same cache the cached helper reads; one page's image file is deleted from it.
        ManabookCache cache = ManabookCache.getCache(mApp, "kidintdb");
        assertTrue(cache.getFileAttachment(book, book.getPage(1).getImage()).delete());
        // The cache is closed before the player opens the book.
        ManabookCache.closeCache(cache);
        player = open(book);
        // After the left drag the page without an image shows its text and the player does not
        // finish.
        touch(player.findViewById(R.id.book_viewer_root), -300);
        assertTrue(Host.visibleText(player).contains("THE SKY IS FULL"));
        assertFalse(player.isFinishing());
    }

    @Test
    public void theMusicOfAPageSetUpAgainReleasesTheOneBefore() throws Exception {
        BookPlayerActivity player = open(download("104"));
        // The music player of the page as it was first set up, read from the activity's field.
        MediaPlayer music = ReflectionHelpers.getField(player, "musicMediaPlayer");
        player.onWindowFocusChanged(false); // e.g. the notifications pulled down, then up again
        player.onWindowFocusChanged(true);
        // Losing and regaining focus sets the music up again; the first player must have reached
        // END, that is been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void theRecordingScreenAsksOnceAndNotAgainWhenItComesBackFromARefusal() throws Exception {
        BookPlayerActivity player = open(download("104"));
        click(player, R.id.book_viewer_show_preferences);
        click(player, R.id.book_player_menu_record_button);
        // Built through a controller so the test can move its lifecycle by hand.
        ActivityController<RecordingActivity> recording = Robolectric.buildActivity(RecordingActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(recording.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // the system's dialog pauses the screen; the child refuses
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // The permission request pauses the screen; on resume it must not ask again.
        recording.pause().resume();
        // The last request is the very same object, so no new request was made.
        assertTrue(asked == shadowOf(recording.get()).getLastRequestedPermission());
        // Takes the screen down through its lifecycle.
        recording.pause().stop().destroy();
    }

    @Test
    public void theKaraokeLinesFitTheScreenItsThreadEndsWithTheVoiceAndTheAutoscrollerWaitsForIt() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextView karaokeView = new TextView(activity);
        TextView scrollView = new TextView(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(karaokeView);
        layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        activity.setContentView(layout);
        StringBuilder srt = new StringBuilder();
        // For example word 13 is "ab", as 13 % 12 + 1 = 2 letters.
        for (int i = 0; i < 100; i++) { // words of 1 to 12 letters
            srt.append(String.format("%d\n00:00:%02d,%03d --> 00:00:%02d,%03d\n%s\n\n", i + 1, i / 5, i % 5 * 200, i / 5, i % 5 * 200 + 100,
                    "abcdefghijkl".substring(0, i % 12 + 1)));
        }
        Phrase phrase = MirelioSrtParser.createPhraseObjectFrom(new ByteArrayInputStream(srt.toString().getBytes()));
        // The most characters a line may hold on this screen.
        int width = LayoutUtils.getScreenMaxCharacters(activity);
        List<String> lines = phrase.getSizePhrase(width);
        assertTrue(lines.size() > 1);
        // Joining the lines with spaces gives the phrase back, so no word is lost or cut, and no
        // line is longer than the width.
        assertEquals(phrase.getPhrase(), String.join(" ", lines));
        for (String line : lines) {
            assertTrue(line, line.length() <= width);
        }
        // The scrolled view shows every line, one per row, in a 60-pixel-high box.
        scrollView.setText(String.join("\n", lines));

        // the voice not playing (paused, or over): the karaoke thread ends, the autoscroller waits
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Created but not started, so the voice is not playing.
        MediaPlayer voice = MediaPlayer.create(activity, R.raw.page_flip);
        KaraokeThread.pause = false;
        // This time the fourth argument is false, where the other karaoke test passes true.
        KaraokeThread karaoke = new KaraokeThread(karaokeView, voice, phrase, false, activity);
        karaoke.start();
        // The autoscroller follows the same voice.
        AutoscrollerThread autoscroll = new AutoscrollerThread(scrollView, voice);
        autoscroll.start();
        Thread.sleep(1500); // the autoscroller looks after a second
        play(100);
        // With the voice not playing the karaoke thread ends; the join waits at most 2 s.
        karaoke.join(2000);
        assertFalse(karaoke.isAlive());
        // Once the voice plays, time is advanced until the text scrolls, for at most 10 s of wall
        // time.
        voice.start();
        for (long end = System.currentTimeMillis() + 10000; scrollView.getScrollY() == 0 && System.currentTimeMillis() < end; ) {
            play(100);
        }
        assertTrue(scrollView.getScrollY() > 0);
        // Stops the autoscroller, which would otherwise keep waiting.
        autoscroll.interrupt();
    }

    @Test
    public void theQuestionsForAChildShareNoPage() throws Exception {
        // The QuestionSelector of the utils package, written out in full as the other one is
        // imported.
        User child = JSON.readValue("{\"id\":\"1\"}", User.class);
        // Repeated 40 times, as the choice is random.
        for (int times = 0; times < 40; times++) {
            // Questions 1 (pages p1 and p2) and 2 (page p2) share p2, so only one of them may be
            // taken.
            Map<String, Question> selected = new com.mirelio.application.utils.QuestionSelector(child, new ArrayList<>(Arrays.asList(
                    onPages(question("1", "basic"), "p1", "p2"), onPages(question("2", "basic"), "p2"))), false).getQuestions();
            assertEquals(1, selected.size());
        }
        // a regular question on a basic one's page is not taken
        Map<String, Question> selected = new com.mirelio.application.utils.QuestionSelector(child, new ArrayList<>(Arrays.asList(
                onPages(question("1", "basic"), "p1"), onPages(question("3", "regular"), "p1"))), false).getQuestions();
        // The regular question sits on the basic one's page p1, so only question 1 is taken.
        assertEquals(Arrays.asList("1"), ids(new ArrayList<>(selected.values())));
    }

    /**
     * Marks the question downloaded and adds the page ids to it; it changes and returns the same
     * object.
     */
    private static Question onPages(Question question, String... pages) {
        question.setStatus(ManabookModel.Status.DOWNLOADED);
        question.getPageIds().addAll(Arrays.asList(pages));
        return question;
    }

    @Test
    public void deletingTheRecordingsOfABookKeepsThoseOfABookWhoseIdItBegins() throws Exception {
        // A recording of book 104, whose id begins with the id of book 10.
        File other = new File(Utils.getVoiceRecordingPath(mApp, "104", "10401", mChild.getId()));
        assertTrue(other.createNewFile());
        // Book 10 has no recording at first, although 104 has one.
        assertFalse(Utils.existVoiceRecording(mApp, "10", mChild.getId()));
        assertTrue(new File(Utils.getVoiceRecordingPath(mApp, "10", "1001", mChild.getId())).createNewFile());
        // Deleting book 10's recordings must remove page 1001's file and leave book 104's.
        Utils.deleteVoiceRecording(mApp, "10", mChild.getId());
        assertFalse(Utils.existVoiceRecording(mApp, "10", "1001", mChild.getId()));
        assertTrue(other.exists());
    }

    @Test
    public void theOptionViewsLeaveTheBusWithTheirDialog() throws Exception {
        // A question drawn on the last page of book 104.
        View dialog = drawQuestion(readToTheEnd(download("104")));
        View options = dialog.findViewById(R.id.image_question_image_options_options);
        // The text options, the image options and one option image, all looked up before the
        // dialog closes.
        List<View> views = Arrays.asList(dialog.findViewById(R.id.text_question_text_options), options,
                options.findViewById(R.id.options_image_view_option1));
        // Closes the dialog and gives it 1 s.
        click(dialog, R.id.questions_dialog_back_button);
        play(1000);
        List<String> stillOnTheBus = new ArrayList<>();
        for (View view : views) {
            // unregister is used as a probe: the caught IllegalArgumentException means not
            // registered, while a view still registered is removed and named.
            try {
                EventBus.getInstance().unregister(view);
                stillOnTheBus.add(view.getClass().getSimpleName());
            } catch (IllegalArgumentException expected) {
                // not on the bus
            }
        }
        // An empty list means every one of the views left the bus.
        assertEquals(new ArrayList<String>(), stillOnTheBus);
    }

    // ---------------------------------------------------------------------------------------------

    /** A book the child got from the bookshelf, downloaded as BookDetailFragment does */
    private Book download(String id) throws Exception {
        // Registered before loadBook so the BookSyncEvent with the book is caught.
        Recorder recorder = new Recorder();
        run(MireLioService.class, "loadBook", "bookId", id);
        Book book = recorder.last(BookSyncEvent.class).getBook();
        recorder.stop();
        // The book is added to the child's books, then its content and questions are downloaded,
        // each step pumped.
        run(MireLioService.class, "addChildBook", "childId", mChild.getId(), "book", book);
        run(MireLioBookService.class, "downloadBook", "book", book);
        run(MireLioQuestionService.class, "downloadQuestions", "book", book);
        // The cached copy is returned, the one the downloads filled.
        return cached(id, Book.class);
    }

    private BookPlayerActivity open(Book book) {
        // The player reads its book from the "book" extra.
        return Host.launch(BookPlayerActivity.class, new Intent(mApp, BookPlayerActivity.class).putExtra("book", book));
    }

    private LastPageActivity readToTheEnd(Book book) throws Exception {
        BookPlayerActivity player = open(book);
        // Drags left until the player finishes; there is no bound, so a book the player never left
        // would keep the test looping.
        while (!player.isFinishing()) {
            touch(player.findViewById(R.id.book_viewer_root), -300);
        }
        // Lets the last page start before it is taken from the started activities.
        Host.pump();
        return (LastPageActivity) Host.nextActivity();
    }

    private static View openDialog(LastPageActivity lastPage, int button, Class<? extends DialogFragment> dialog) throws Exception {
        // Taps the button and pumps so the dialog fragment is added.
        click(lastPage, button);
        Host.pump();
        return dialog(lastPage, dialog);
    }

    private static View dialog(LastPageActivity activity, Class<? extends DialogFragment> dialog) {
        // Dialogs are found by their class's simple name used as the fragment tag.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialog.getSimpleName())).getView();
    }

    /** A tap on the magic hat of the questions dialog: a question comes out */
    private static View drawQuestion(LastPageActivity lastPage) throws Exception {
        View dialog = openDialog(lastPage, R.id.last_page_questions_button, QuestionSelectorDialogFragment.class);
        // The magic hat brings out a question, which is given 3 s to appear.
        click(dialog, R.id.magic_content);
        play(3000);
        return dialog;
    }

    private static Option pick(View dialog, boolean right) {
        // Looks through the three option images.
        View options = dialog.findViewById(R.id.image_question_image_options_options);
        for (int id : new int[] {R.id.options_image_view_option1, R.id.options_image_view_option2, R.id.options_image_view_option3}) {
            MirelioSelectableImageView option = options.findViewById(id);
            // Taps the first option whose correctness matches and returns its option; if none
            // matches, an AssertionError fails the test.
            if (option.getOption().isCorrect() == right) {
                click(option, 0);
                return option.getOption();
            }
        }
        throw new AssertionError();
    }

    /** The first medal of a kind: its count is the count of that kind */
    static ChildResource medal(ChildProfile profile, int type) {
        // Criteria 1 picks the first medal of the type, whose current criteria holds the running
        // count.
        for (ChildResource medal : profile.getMedals()) {
            if (medal.getSubType() == type && medal.getCriteria() == 1) {
                return medal;
            }
        }
        throw new AssertionError();
    }

    private static int drawable(View root, int id) {
        // Id 0 means the view itself; the result is the resource id the drawable was made from.
        return shadowOf(((ImageView) (id == 0 ? root : root.findViewById(id))).getDrawable()).getCreatedFromResId();
    }

    private <T extends ManabookModel> T cached(String id, Class<T> type) {
        // Opens the cache, reads one model and closes the cache again on each call.
        ManabookCache cache = ManabookCache.getCache(mApp, "kidintdb");
        T model = cache.get(id, type);
        ManabookCache.closeCache(cache);
        return model;
    }

    /** One field of each fact of this child the backend got about one page, content or question */
    private List<Object> facts(String type, String id, String field) throws Exception {
        // Collects the field of each matching fact, in the order the backend received them.
        List<Object> values = new ArrayList<>();
        // Walks a copy of the backend's facts.
        for (Map<String, Object> fact : new ArrayList<>(Host.backend().getFacts())) {
            // The user id is compared through String.valueOf, whatever type it was read as.
            if (type.equals(fact.get("factable_type")) && id.equals(fact.get("factable_id"))
                    && mChild.getId().equals(String.valueOf(fact.get("user_id")))) {
                values.add(fact.get(field));
            }
        }
        return values;
    }

    private void online(boolean online) {
        // A null network info means no connection, so the app is offline.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Lets the time pass in steps. In each, the app's own threads (karaoke, page turns) get to
     * post to the main thread; Host.pump would wait in vain for quiet while the karaoke runs.
     */
    static void play(long ms) throws InterruptedException {
        // Steps of 100 ms: a call with 250 runs for t = 0, 100 and 200, so 300 ms pass.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Three short sleeps let other threads post, and each idle runs what they posted.
            for (int i = 0; i < 3; i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** A tap on the view, then the screen is drawn before the next one */
    static void click(Activity activity, int id) {
        // Taps the view with that id in the activity's window.
        click(activity.getWindow().getDecorView(), id);
    }

    /**
     * Id 0 taps the view itself.
     */
    static void click(View root, int id) {
        (id == 0 ? root : root.findViewById(id)).performClick();
        // Idles the main looper so whatever the tap posted has run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap (dx 0) or a quick drag across the view: to the left turns to the next page */
    static void touch(View view, float dx) throws Exception {
        // Five events 10 ms apart at y 100, from x 400 to x 400 + dx. With dx -300 the x values
        // are 400, 325, 250, 175 and 100.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) { // down, moves, up
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 400 + dx * i / 4, 100, 0));
        }
        // A tap gets 400 ms, a drag 100 ms.
        play(dx == 0 ? 400 : 100);
    }

    static String highlighted(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Exactly one highlighted span is expected, or the assertion fails the test.
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // Returns the text under that one span.
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }
}
