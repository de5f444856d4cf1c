/*
 * Runs the parent zone end to end under Robolectric against Host's local backend. Each test signs
 * up and adds children. startApp then subscribes, launches MainActivity, dismisses the trial
 * dialog and picks a child on the selector, after which openParentZone passes the number gate. The
 * tests read the zone's subscription line, open its screens, and check the statistics dialog. That
 * dialog is fed either by facts sent to the backend or by fact-list events posted straight on the
 * EventBus, and the weekly stats it stores in the "kidintdb" cache are checked too. Dialogs are
 * found by fragment tag on mMain and read through nested view ids, with the default locale set to
 * UK for each test.
 */
package com.mirelio.application.parent;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirelio.application.Host;
import com.mirelio.application.MainActivity;
import com.mirelio.application.R;
import com.mirelio.application.TestApp;
import com.mirelio.application.TestApp.Recorder;
import com.mirelio.application.adapter.StatisticsSideBarAdapter;
import com.mirelio.application.events.ContentFactListEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.PaymentHistoryEvent;
import com.mirelio.application.events.QuestionFactListEvent;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.models.ChildStatistics;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.FactsHelper;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNetworkException;
import jp.co.prirevia.manabook.api.models.Fact;
import jp.co.prirevia.manabook.api.models.Payment;
import jp.co.prirevia.manabook.api.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parent zone from the app's start: behind the subscription, with the child chosen on the
 * selector and the parent gate passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentZoneTest {

    /**
     * One day in milliseconds (86,400,000), used to date facts and payments relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The number words the gate shows. A word's index plus one is its digit, so "three" (index 2)
     * presses child_mode_3_button.
     */
    private static final List<String> WORDS = Arrays.asList("one", "two", "three", "four", "five", "six", "seven", "eight", "nine");

    private Application mApp;
    /**
     * The default locale from before setUp, put back in tearDown so the UK week start does not
     * carry into other tests.
     */
    private Locale mLocale;
    /**
     * Every dialog lookup goes through this activity, and it is reassigned when the activity is
     * recreated.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
        // weeks from Monday, so that "this week" holds today's facts on a Sunday too
        mLocale = Locale.getDefault();
        Locale.setDefault(Locale.UK);
    }

    @After
    public void tearDown() {
        Host.close();
        Locale.setDefault(mLocale);
    }

    @Test
    public void theParentZoneShowsTheSubscriptionAndOpensItsScreens() throws Exception {
        TestApp.signUpAndIn();
        TestApp.addChild("Lu");
        Recorder recorder = new Recorder();
        startApp("Lu");
        View zone = openParentZone();
        recorder.stop();

        // The recorder captured the events between its creation and stop, so this is the payment
        // history the zone received while opening. The first payment's expiry, formatted as
        // dd/MM/yyyy, must match the zone's subscription line.
        Payment payment = recorder.last(PaymentHistoryEvent.class).getPayments().get(0);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(payment.getExpiration()), text(zone, R.id.parentworld_subscribe_value));

        zone.findViewById(R.id.parentworld_activities_button).performClick();
        Host.pump();
        // A new account has no activities, so the dialog shows its empty text.
        assertTrue(Host.visibleText(view("ActivitiesDialogFragment")).contains(mApp.getString(R.string.activities_none)));
        zone.findViewById(R.id.parentworld_settings_button).performClick();
        Host.pump();
        assertNotNull(view("SettingsDialogFragment"));
        zone.findViewById(R.id.parentworld_statistics_button).performClick();
        Host.pump();
        assertEquals("Lu", text(view("StatisticsDialog"), R.id.child_profile_view_name));
        zone.findViewById(R.id.parentworld_subscribe_button).performClick();
        Host.pump();
        assertNotNull(view("SubscribeDialog"));
    }

    @Test
    public void theActivitiesStayOpenWhenTheScreenIsRecreated() throws Exception {
        TestApp.signUpAndIn();
        TestApp.addChild("Lu");
        startApp("Lu");
        openParentZone().findViewById(R.id.parentworld_activities_button).performClick();
        Host.pump();

        // the screen turns: the system recreates the activity and its dialogs
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(mMain), "controller");
        controller.recreate();
        // The recreated activity is a new instance, so mMain must point at it before view() looks
        // up fragments.
        mMain = (MainActivity) controller.get();
        Host.pump();
        assertTrue(Host.visibleText(view("ActivitiesDialogFragment")).contains(mApp.getString(R.string.activities_none)));
    }

    @Test
    public void theSubscriptionLineIsTheExpiryOfAnActivePaymentOrEndlessOrTheError() throws Exception {
        TestApp.signUpAndIn();
        TestApp.addChild("Lu");
        startApp("Lu");
        View zone = openParentZone();
        long future = System.currentTimeMillis() + 40 * DAY;
        String error = mApp.getString(R.string.settings_paymentdate_error);
        String endless = mApp.getString(R.string.settings_paymentdate_endless);

        // An active payment with a future expiry shows that date.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(future)),
                line(zone, payment(true, future, "mirelio_monthly_subscription")));
        // Endless products show the endless text even with no expiry, under either product id used
        // here. They also win over a yearly payment listed before them.
        assertEquals(endless, line(zone, payment(true, null, "mirelio_endless_subscription")));
        assertEquals(endless, line(zone, payment(true, null, "com.mirelio.mirelioEndlessSubscription.1")));
        assertEquals(endless, line(zone, payment(true, future, "mirelio_yearly_subscription"),
                payment(true, null, "mirelio_endless_subscription")));
        // Each of these gives the error text: an expiry one day past, an inactive payment, an
        // active monthly payment with no expiry, and no payment at all.
        assertEquals(error, line(zone, payment(true, System.currentTimeMillis() - DAY, "mirelio_monthly_subscription")));
        assertEquals(error, line(zone, payment(false, future, "mirelio_monthly_subscription")));
        assertEquals(error, line(zone, payment(true, null, "mirelio_monthly_subscription")));
        assertEquals(error, line(zone));
    }

    @Test
    public void statisticsShowTheChildsWeeksFromTheBackendAndLeadToItsDashboard() throws Exception {
        TestApp.signUpAndIn();
        User max = TestApp.addChild("Max");
        User lu = TestApp.addChild("Lu");
        Date now = new Date();
        Date lastWeek = new Date(now.getTime() - 7 * DAY);
        // Two readings today: 65,000 + 5,000 ms is the "01m 10s" below. Only the first reached its
        // last page (3 of 3), so the summary shows two books opened and one completed.
        FactsHelper.sendContentFact(mApp, now, "101", 65000, 3, 3, lu.getAuthToken());
        FactsHelper.sendContentFact(mApp, now, "104", 5000, 1, 2, lu.getAuthToken());
        FactsHelper.sendQuestionFact(mApp, now, "201", "regular", "QuestionOption", "301", lu.getAuthToken(), 2, "");
        FactsHelper.sendQuestionFact(mApp, now, "202", "medium", "QuestionOption", "305", lu.getAuthToken(), 1, "");
        FactsHelper.sendQuestionFact(mApp, now, "207", "challenge", "QuestionOption", null, lu.getAuthToken(), 0, "");
        // The two answers dated last week make the first cloud 1/2, and the three from today give
        // 1/3. So the first cloud is last week and the second is this week.
        FactsHelper.sendQuestionFact(mApp, lastWeek, "201", "regular", "QuestionOption", "302", lu.getAuthToken(), 1, "");
        FactsHelper.sendQuestionFact(mApp, lastWeek, "205", "regular", "QuestionOption", "307", lu.getAuthToken(), 2, "");
        // The other child's answer only shows once the drawer switches to that child.
        FactsHelper.sendQuestionFact(mApp, now, "205", "regular", "QuestionOption", "307", max.getAuthToken(), 2, "");
        View stats = openStatistics("Lu");

        assertEquals(Arrays.asList("1/2", "1/3"), clouds(stats));
        assertEquals(Arrays.asList("2", "1", "01m 10s", "1", "1", "1"), summary(stats));
        // Each MI row shows last week, this week, and the change in the correct share in
        // percentage points. Visual goes from 0/1 (0%) to 1/1 (100%), shown as up 100%. A week
        // with no answers counts as 0%.
        assertEquals(Arrays.asList("0/0", "0/1", "0%", "0/0", "0/1", "0%", "0/1", "1/1", "\u25B2 100%", "1/1", "0/0", "\u25BC 100%"), miRows(stats));

        ListView drawer = (ListView) stats.findViewById(R.id.statistics_drawer_list);
        // There are two children, so 1 minus the selected index is the other drawer entry.
        int other = 1 - ((StatisticsSideBarAdapter) drawer.getAdapter()).getSelected();
        drawer.performItemClick(drawer.getChildAt(other), other, other);
        Host.pump();
        assertEquals("Max", text(stats, R.id.child_profile_view_name));
        // The other child has one correct answer today and none last week.
        assertEquals(Arrays.asList("0/0", "1/1"), clouds(stats));

        stats.findViewById(R.id.profile_button).performClick();
        Host.pump();
        Intent browser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The profile button opens a browser on the backend's redirect-token URL, with the child's
        // home path in the URL fragment.
        assertTrue(browser.getDataString().startsWith(Host.backend().getEndpoint() + "/1/client/redirect_token/go?token="));
        assertEquals("/home/" + max.getId(), browser.getData().getFragment());
        HttpURLConnection go = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be checked
        // directly.
        go.setInstanceFollowRedirects(false);
        assertEquals(302, go.getResponseCode());
        assertEquals("https://www.learning.example/dashboard/", go.getHeaderField("Location"));
    }

    @Test
    public void statisticsCountEachWeeksQuestionsPerMiTypeAndTheReadingOfThisWeek() throws Exception {
        TestApp.signUpAndIn();
        TestApp.addChild("Lu");
        View stats = openStatistics("Lu");
        long now = System.currentTimeMillis();
        List<Fact> contents = Arrays.asList(content(now - 1000, 60000, 4, 4), content(now - 1000, 30000, 1, 4),
                content(now - 20 * DAY, 90000, 2, 2));
        List<Fact> questions = Arrays.asList(
                question(now - 1000, 1, "regular", "mi_mathematical"),
                question(now - 1000, 1, "regular", "mi_mathematical"),
                question(now - 1000, 0, "challenge", "mi_mathematical"),
                question(now - 1000, 0, "parent_mode", "medium", "mi_linguistic"),
                question(now - 1000, -1, "medium", "mi_spatial"),
                question(now - 1000, 1, "regular", "mi_kinesthetic"),
                question(now - 1000, 1, "tooltip", "mi_musical"),
                question(now - 8 * DAY, 1, "challenge", "mi_mathematical"),
                question(now - 8 * DAY, 0, "regular", "mi_mathematical"),
                question(now - 8 * DAY, 1, "regular", "mi_musical"),
                question(now - 30 * DAY, 1, "regular", "mi_linguistic"),
                question(now + DAY, 1, "regular", "mi_linguistic"),
                question(now - 1000, 1, "activity", "regular", "mi_spatial"));
        questions.get(questions.size() - 1).setCounter0(1); // an activity: counter 1 is not an answer

        // Posted straight on the bus in place of the service's results. The statistics dialog
        // opened above receives them.
        EventBus.getInstance().post(new ContentFactListEvent(contents));
        EventBus.getInstance().post(new QuestionFactListEvent(questions));
        Host.pump();

        // this week: 3 math, 1 linguistic (parent mode), 1 skipped visual, 1 kinesthetic; last week: 2 math, 1 musical
        assertEquals(Arrays.asList("2/3", "2/6"), clouds(stats));
        assertEquals(Arrays.asList("3", "2", "01m 30s", "2", "3", "1"), summary(stats));
        // Math change: last week 1/2 is 50% and this week 2/3 is 66.7%. That is up 16.7 points,
        // shown rounded as 17%.
        assertEquals(Arrays.asList("1/2", "2/3", "\u25B2 17%", "0/0", "0/1", "0%", "0/0", "0/1", "0%", "1/1", "0/0", "\u25BC 100%"),
                miRows(stats));
    }

    @Test
    public void statisticsShowTheElephantAndTheLionOfTheDrawerAsTheirAnimals() throws Exception {
        TestApp.signUpAndIn();
        User max = TestApp.addChild("Max");
        User lu = TestApp.addChild("Lu");
        startApp("Lu");
        avatar(lu, "ic_profile_elephant");
        avatar(max, "ic_profile_lion");
        openParentZone().findViewById(R.id.parentworld_statistics_button).performClick();
        Host.pump();
        View stats = view("StatisticsDialog");

        assertEquals(R.drawable.img_animal_profile_statistics_8, image(stats.findViewById(R.id.child_profile_picture)));
        ListView drawer = (ListView) stats.findViewById(R.id.statistics_drawer_list);
        View other = drawer.getChildAt(1 - ((StatisticsSideBarAdapter) drawer.getAdapter()).getSelected());
        assertEquals(R.drawable.img_animal_menu_off_statistics_9, image(other.findViewById(R.id.statistics_side_bar_item_image)));
    }

    @Test
    public void statisticsKeepEachListsCountsWhicheverComesFirstAndHowEverOften() throws Exception {
        TestApp.signUpAndIn();
        User lu = TestApp.addChild("Lu");
        View stats = openStatistics("Lu");
        long now = System.currentTimeMillis();
        // 3,900,000 ms is 65 minutes, shown as "65m 00s".
        List<Fact> contents = Collections.singletonList(content(now - 1000, 3900000, 4, 4));
        List<Fact> questions = Arrays.asList(question(now - 1000, 1, "regular", "mi_mathematical"),
                question(now - 1000, 0, "regular", "mi_linguistic"), question(now - 8 * DAY, 1, "regular", "mi_musical"));

        // the lists come in again, as when the stats load once more, the questions before the contents
        EventBus.getInstance().post(new ContentFactListEvent(contents));
        EventBus.getInstance().post(new QuestionFactListEvent(questions));
        EventBus.getInstance().post(new QuestionFactListEvent(questions));
        EventBus.getInstance().post(new ContentFactListEvent(contents));
        Host.pump();

        // Each list arrives twice, yet every count is taken once. Last week has one correct
        // musical answer; this week has one correct math answer and one wrong linguistic answer.
        assertEquals(Arrays.asList("1/1", "1/2"), clouds(stats));
        assertEquals(Arrays.asList("1", "1", "65m 00s", "1", "1", "0"), summary(stats));
        assertEquals(Arrays.asList("0/0", "1/1", "\u25B2 100%", "0/0", "0/0", "0%", "0/0", "0/1", "0%", "1/1", "0/0", "\u25BC 100%"),
                miRows(stats));
        // This is the cache the app writes to, with each child's weeks stored under "thisweek-"
        // and "lastweek-" plus the child's id. The handle is closed after reading.
        ManabookCache cache = ManabookCache.getCache(mApp, "kidintdb");
        assertEquals(2, cache.get("thisweek-" + lu.getId(), ChildStatistics.class).getTotalQuestions());
        assertEquals(1, cache.get("lastweek-" + lu.getId(), ChildStatistics.class).getTotalCorrectQuestions());
        ManabookCache.closeCache(cache);
    }

    @Test
    public void anotherChildsStatsAreSavedOnlyOnceBothItsListsAreIn() throws Exception {
        TestApp.signUpAndIn();
        User max = TestApp.addChild("Max");
        TestApp.addChild("Lu");
        View stats = openStatistics("Lu");
        // A question list for the first child, posted before the drawer switches to the second.
        EventBus.getInstance().post(new QuestionFactListEvent(
                Collections.singletonList(question(System.currentTimeMillis() - 1000, 1, "regular", "mi_mathematical"))));
        Host.pump();

        ListView drawer = (ListView) stats.findViewById(R.id.statistics_drawer_list);
        int other = 1 - ((StatisticsSideBarAdapter) drawer.getAdapter()).getSelected();
        drawer.performItemClick(drawer.getChildAt(other), other, other);
        // Max's profile and contents come in, his questions are still on their way
        runServicesBut("getQuestionFactList");

        ManabookCache cache = ManabookCache.getCache(mApp, "kidintdb");
        // The second child's stored week exists but holds no questions. The list posted for the
        // first child was not saved under it.
        assertEquals(0, cache.get("thisweek-" + max.getId(), ChildStatistics.class).getTotalQuestions());
        ManabookCache.closeCache(cache);
    }

    @Test
    public void statisticsShowTheStoredWeeksWhenTheBackendCannotBeReached() throws Exception {
        TestApp.signUpAndIn();
        TestApp.addChild("Lu");
        View stats = openStatistics("Lu");
        EventBus.getInstance().post(new QuestionFactListEvent(
                Collections.singletonList(question(System.currentTimeMillis() - 1000, 1, "regular", "mi_mathematical"))));
        Host.pump();
        // Clicking the title goes back to the parent zone, whose statistics button opens the
        // dialog again below.
        stats.findViewById(R.id.title).performClick();
        Host.pump();

        // opened again, each fact list fails, as the service reports it when the backend is out of reach
        view("ParentZoneDialogFragment").findViewById(R.id.parentworld_statistics_button).performClick();
        // Each held fact-list request is answered with a network failure on the bus instead of a
        // result.
        for (Intent held : runServicesBut("FactList")) {
            EventBus.getInstance().post(new ManabookNetworkException("Failed to reach " + held.getAction()));
        }
        Host.pump();

        // The stored weeks are shown instead: nothing last week, and this week the one correct
        // answer posted during the first opening.
        assertEquals(Arrays.asList("0/0", "1/1"), clouds(view("StatisticsDialog")));
        // After the failures, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsShowAboutUsAndSignOutToTheWelcomeScreen() throws Exception {
        TestApp.signUpAndIn();
        TestApp.addChild("Lu");
        startApp("Lu");
        openParentZone().findViewById(R.id.parentworld_settings_button).performClick();
        Host.pump();
        View settings = view("SettingsDialogFragment");

        settings.findViewById(R.id.settings_about_us_button).performClick();
        Host.pump();
        // Advances the main looper's clock by five seconds, so any work the click posted with a
        // delay has run before the about dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View about = view("AboutUsDialog");
        assertEquals("2.7.0.1", text(about, R.id.about_us_version));
        assertTrue(text(about, R.id.about_us_text).endsWith(mApp.getString(R.string.settings_about_aboutustext)));

        settings.findViewById(R.id.settings_sign_out_button).performClick();
        Host.pump();
        // Signing out must clear the auth token, mark the next login as the first, start the
        // welcome screen and finish MainActivity.
        assertNull(Preferences.getAuthToken(mApp));
        assertTrue(Preferences.isFirstLogin(mApp));
        assertTrue(Host.nextActivity() instanceof WelcomeActivity);
        assertTrue(mMain.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------

    /** The signed-in account subscribes, the app starts and the child is chosen on its selector */
    private void startApp(String child) throws Exception {
        // Subscribes before the launch, so the app starts with an active subscription.
        TestApp.subscribe();
        // chosen on the selector below, which makes the child's profile as the app does
        Preferences.clearCurrentChild(mApp);
        // no book language chosen: the library (issue 7) shows no books
        Preferences.setFilterShowEnglish(mApp, false);
        Preferences.setFilterShowSpanish(mApp, false);
        Preferences.setFilterShowPortuguese(mApp, false);
        // Host.launch returns the activity, and every dialog lookup below uses it.
        mMain = Host.launch(MainActivity.class, new Intent(mApp, MainActivity.class));
        Host.pump();
        // The trial dialog is dismissed before the child selector is read.
        view("TrialDialog").findViewById(R.id.trial_ok_button).performClick();
        Host.pump();
        ViewGroup profiles = (ViewGroup) view("ChildSelectorDialog").findViewById(R.id.child_profile_selector_recycler);
        // Clicks the background of every entry whose name matches. If no entry matches, no child
        // is chosen.
        for (int i = 0; i < profiles.getChildCount(); i++) {
            if (text(profiles.getChildAt(i), R.id.profile_selector_name).equals(child)) {
                profiles.getChildAt(i).findViewById(R.id.profile_selector_background).performClick();
            }
        }
        Host.pump();
    }

    /** The menu's config button, then the parent gate's code typed as it reads it */
    private View openParentZone() throws Exception {
        mMain.findViewById(R.id.menu_config_button).performClick();
        Host.pump();
        View gate = view("ChildModeDialog");
        // The gate shows its code as number words separated by ", ". Each word maps to its digit's
        // button, looked up by resource name because the id name is built at run time. A word
        // missing from WORDS gives indexOf -1, which becomes child_mode_0_button.
        for (String digit : text(gate, R.id.child_mode_number_text).split(", ")) {
            String button = "child_mode_" + (WORDS.indexOf(digit) + 1) + "_button";
            gate.findViewById(mApp.getResources().getIdentifier(button, "id", mApp.getPackageName())).performClick();
        }
        Host.pump();
        return view("ParentZoneDialogFragment");
    }

    private View openStatistics(String child) throws Exception {
        startApp(child);
        openParentZone().findViewById(R.id.parentworld_statistics_button).performClick();
        Host.pump();
        return view("StatisticsDialog");
    }

    /** As Host.pump(), but the started service intents whose action ends so are held back, unanswered */
    private List<Intent> runServicesBut(String action) {
        // Takes started services one at a time. Each one not held runs through MireLioService on
        // the spot. The looper is idled after each one, so whatever it triggers is queued before
        // the next service is taken.
        List<Intent> held = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent service; (service = shadowOf(mApp).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // Matching is on the end of the action, so a short suffix such as "FactList" can hold
            // back more than one kind of request.
            if (service.getAction().endsWith(action)) {
                held.add(service);
            } else {
                // A fresh service instance handles each intent and is destroyed right after.
                Robolectric.buildIntentService(MireLioService.class, service).create().handleIntent().destroy();
            }
        }
        return held;
    }

    private View view(String tag) {
        DialogFragment fragment = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has that tag; the fragment's own view can also still be
        // null.
        return fragment == null ? null : fragment.getView();
    }

    private static String text(View root, int... ids) {
        // Each id is searched inside the view found for the previous id, so a path such as row,
        // item, amount reaches the text in that exact row. The last view must be a TextView.
        for (int id : ids) {
            root = root.findViewById(id);
        }
        return ((TextView) root).getText().toString();
    }

    /** The child's avatar, as the profile's edit stores it */
    private void avatar(User child, String drawable) {
        ManabookCache cache = ManabookCache.getCache(mApp, "kidintdb");
        // The profile is stored under the child's id. The avatar is kept as a
        // "package:drawable/name" resource name and written back with update.
        ChildProfile profile = (ChildProfile) cache.get(child.getId(), ChildProfile.class);
        profile.setCurrentAvatarId(mApp.getPackageName() + ":drawable/" + drawable);
        cache.update(profile);
        ManabookCache.closeCache(cache);
    }

    private static int image(View view) {
        // Drawables are compared by the resource id Robolectric recorded when loading them.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String line(View zone, Payment... payments) {
        // The text is read right after the post, with no pump, so the zone must update it while
        // the event is being delivered.
        EventBus.getInstance().post(new PaymentHistoryEvent(Arrays.asList(payments)));
        return text(zone, R.id.parentworld_subscribe_value);
    }

    private static Payment payment(boolean active, Long expires, String product) throws Exception {
        // Builds the payment from JSON. A null expiry is written as JSON null, and the last
        // payment is always dated one day ago.
        return new ObjectMapper().readValue("{\"id\":\"1\",\"active\":" + active + ",\"expires_at\":" + expires
                + ",\"last_payment_at\":" + (System.currentTimeMillis() - DAY)
                + ",\"store_product\":{\"store_product_id\":\"" + product + "\"}}", Payment.class);
    }

    private static List<String> clouds(View stats) {
        // The first cloud holds last week's correct/shown answers and the second holds this
        // week's, as the expected values in the tests show.
        return Arrays.asList(text(stats, R.id.statistics_cloud_1, R.id.cloud_correct_answers_count),
                text(stats, R.id.statistics_cloud_2, R.id.cloud_correct_answers_count));
    }

    /** Books opened and completed, reading time, correct, incorrect and skipped answers of this week */
    private static List<String> summary(View stats) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.stats_books_opened, R.id.stats_books_completed, R.id.stats_speed_reading,
                R.id.stats_correct, R.id.stats_incorrect, R.id.stats_skipped}) {
            texts.add(text(stats, R.id.statistics_count_progress, id, R.id.stat_item_amount));
        }
        return texts;
    }

    /** Math, visual, linguistic and musical rows: last week, this week, change */
    private static List<String> miRows(View stats) {
        List<String> texts = new ArrayList<>();
        for (int row : new int[] {R.id.stats_increase1, R.id.stats_increase2, R.id.stats_increase3, R.id.stats_increase4}) {
            texts.add(text(stats, row, R.id.stats_fragment_mi_1, R.id.stat_item_amount));
            texts.add(text(stats, row, R.id.stats_fragment_mi_2, R.id.stat_item_amount));
            texts.add(text(stats, row, R.id.stats_increase_amount));
        }
        return texts;
    }

    /** A reading of a book: its time, the page reached and the page count */
    private static Fact content(long date, int millis, int page, int pages) {
        // Every reading uses book id 101 and the "finished" category, so readings differ only in
        // date and counters.
        return new Fact.Builder().authToken("token").factDate(new Date(date)).factableType("Content").factableId("101").counter0(millis)
                .counter1(page).counter2(pages).factCategories(Collections.singletonList("finished")).build();
    }

    /** A question fact: its answer (1 right, 0 wrong, -1 skipped), its fact categories, then its MI category */
    private static Fact question(long date, int answer, String... categories) {
        // All arguments but the last become fact categories. For example, ("parent_mode",
        // "medium", "mi_linguistic") gives fact categories [parent_mode, medium] and MI category
        // mi_linguistic. At least one category is needed, because subList(0, -1) throws.
        List<String> factCategories = new ArrayList<>(Arrays.asList(categories).subList(0, categories.length - 1));
        return new Fact.Builder().authToken("token").factDate(new Date(date)).factableType("Question").factableId("201").answer(answer)
                .factCategories(factCategories).questionCategories(Collections.singletonList(categories[categories.length - 1]))
                .build();
    }
}
