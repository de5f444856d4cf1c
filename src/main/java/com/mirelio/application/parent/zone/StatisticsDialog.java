/*
 * Shows one child's reading and question statistics for this week and last week in a full-screen
 * dialog that cannot be cancelled, with a drawer for switching to another child. Loading is
 * asynchronous: the execute methods start MireLioService with action intents, and the replies
 * reach the Subscribe handlers through the bus registration made in onResume. questionFactsLoaded
 * and contentFactsLoaded fill one shared set of per-week counters, and the update methods copy
 * those counters into the views. Once both fact lists have arrived, saveStats writes the counters
 * back to two cached ChildStatistics records. When the device is offline, or when a remote load
 * fails, the counters are filled from those cached records instead.
 */
package com.mirelio.application.parent.zone;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.mirelio.application.BuildConfig;
import com.mirelio.application.R;
import com.mirelio.application.adapter.StatisticsSideBarAdapter;
import com.mirelio.application.events.ActivityDetailsClosedEvent;
import com.mirelio.application.events.ContentFactListEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.LoadChildrenEvent;
import com.mirelio.application.events.NewChildProfileLoadFailedEvent;
import com.mirelio.application.events.NewChildProfileLoadedEvent;
import com.mirelio.application.events.QuestionFactListEvent;
import com.mirelio.application.events.RedirectTokenFailureEvent;
import com.mirelio.application.events.RedirectTokenSuccessEvent;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.models.ChildStatistics;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.ChildProfileAvatar;
import com.mirelio.application.utils.MIUtils;
import com.mirelio.application.utils.MIUtils.MIType;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.models.Fact;
import jp.co.prirevia.manabook.api.models.User;

/**
 * Statistics fragment handles loading of stats for a {@link com.mirelio.application.models.ChildProfile}
 * Displays:
 * reading summary of content read this week
 * questions answered per mi over last week and this week and the change in questions answered correctly
 */
public class StatisticsDialog extends DialogFragment {
    public static final String TAG = "StatisticsDialog";
    // UI & Views
    private StatisticsSideBarAdapter mDrawerAdapter;
    /**
     * Root layout whose background onResume swaps to the night drawable; onResume checks it for
     * null before using it.
     */
    @BindView(R.id.main_linear)
    LinearLayout activityMainLinear;
    /**
     * Container holding the six summary rows: books opened, books completed, reading time,
     * correct, incorrect and skipped. loadReadingAndQuestionSummary and
     * updateReadingAndQuestionSummary look up the rows inside it by child id.
     */
    @BindView(R.id.statistics_count_progress)
    View statisticsCountProgress;
    // Fields
    private ManabookCache mCache;
    /**
     * Cached per-child records stored under "lastweek-"+childId and "thisweek-"+childId.
     * onChildStatsLoaded assigns them; the offline and fallback paths read them, and saveStats
     * overwrites them. They stay null until the first profile event arrives.
     */
    private ChildStatistics LastWeekStats, ThisWeekStats;
    /**
     * Loaded once in onCreate from the app assets. It is applied in initViews, loadClouds and
     * initWeek, which all run after onCreate because they are reached from onCreateView.
     */
    private Typeface font;
    // events and fact loading
    private EventBus mBus;
    /**
     * Gets its adapter only when a LoadChildrenEvent arrives, so the drawer stays empty until the
     * children list has loaded.
     */
    @BindView(R.id.statistics_drawer_list)
    ListView mDrawerList;
    // utilities
    String childId;
    // helpful flags to remind us to load data
    private boolean
            loadLocalData = true;
    /**
     * Filled with the profile name in onChildStatsLoaded. Until then it keeps whatever text the
     * layout gives it.
     */
    @BindView(R.id.child_profile_view_name)
    TextView profileName;
    // cloud and mi summary at the top of the statistics page
    @BindView(R.id.statistics_cloud_1)
    View cloud1;
    /**
     * cloud1 shows last week's correct/total questions and cloud2 shows this week's, matching the
     * week labels that loadClouds sets. updateCloud writes both counts.
     */
    @BindView(R.id.statistics_cloud_2)
    View cloud2;
    // histogram of progress per mi
    @BindView(R.id.stats_increase1)
    View increaseView1;
    @BindView(R.id.stats_increase2)
    View increaseView2;
    @BindView(R.id.stats_increase3)
    View increaseView3;
    @BindView(R.id.stats_increase4)
    View increaseView4;
    /**
     * The three reading rows are bound here and also sit inside statisticsCountProgress under the
     * same ids. updateReadingAndQuestionSummary writes their amounts through these fields, while
     * loadReadingAndQuestionSummary reaches them through the container.
     */
    @BindView(R.id.stats_books_opened)
    View statsBooksOpened;
    @BindView(R.id.stats_books_completed)
    View statsBooksCompleted;
    @BindView(R.id.stats_speed_reading)
    View statsSpeedReading;
    @BindView(R.id.child_profile_bg)
    ImageView mProfileBackground;
    @BindView(R.id.child_profile_picture)
    ImageView mProfilePicture;
    // per mi stats parsed from child stats object
    private int mathThisWeekTotal = 0, mathLastWeekTotal = 0;
    /**
     * Per-MI question totals for each week. They are recounted from facts in questionFactsLoaded,
     * copied from cache in updateWeekData, and zeroed by resetData.
     */
    private int musicalThisWeekTotal = 0, musicalLastWeekTotal = 0;
    private int lingThisWeekTotal = 0, lingLastWeekTotal = 0;
    private int visoThisWeekTotal = 0, visoLastWeekTotal = 0;
    /**
     * Correct-answer counts that pair with the totals above, per MI and per week. updateQuestions
     * shows each pair as correct/total and divides them to get the weekly rate used in the
     * percentage change.
     */
    private int mathThisWeekCorrect = 0, mathLastWeekCorrect = 0;
    private int musicalThisWeekCorrect = 0, musicalLastWeekCorrect = 0;
    private int lingThisWeekCorrect = 0, lingLastWeekCorrect = 0;
    private int visoThisWeekCorrect = 0, visoLastWeekCorrect = 0;
    // content variables
    private long millisThisWeek = 0;
    /**
     * Set to the number of content facts returned for this week, so every returned fact counts as
     * an opened book.
     */
    private int countOpenBooksThisWeek = 0;
    private int countCompletedBooksThisWeek = 0;
    /**
     * questionFactsLoaded builds this from its parent-mode and regular tallies, not by adding up
     * the four per-MI totals.
     */
    private int totalQuestionsThisWeek = 0;
    private int totalCorrectQuestionsThisWeek = 0;
    private int totalSkippedQuestionsThisWeek = 0;
    /**
     * Derived from total minus correct minus skipped in questionFactsLoaded. It is recomputed only
     * when this week has at least one question.
     */
    private int totalIncorrectQuestionsThisWeek = 0;
    private int totalQuestionsLastWeek = 0;
    private int totalCorrectQuestionsLastWeek = 0;
    // time of day, used to pick the night background
    private int hourOfTheDay = 0;
    /**
     * Hour and minute are captured once in onCreate and are not refreshed afterwards. onResume
     * therefore tests the time at which the fragment was created.
     */
    private int minutes = 0;
    @BindView(R.id.title)
    TextView mTitle;
    // on click listener buttons
    @BindView(R.id.profile_button)
    Button profile_button;
    @BindView(R.id.about_button)
    Button about_button;
    @BindView(R.id.stats_fragment_title1)
    TextView ProgressLastWeekTitle;
    @BindView(R.id.stats_fragment_title2)
    TextView ProgressThisWeekTitle;
    @BindView(R.id.stats_fragment_activities_done_txt1)
    TextView StatsFragmentActivitiesDoneTxt1;
    @BindView(R.id.stats_fragment_activities_done_number1)
    TextView statsFragmentActivitiesDoneNumber1;
    @BindView(R.id.stats_fragment_activities_done_txt2)
    TextView StatsFragmentActivitiesDoneTxt2;
    @BindView(R.id.stats_fragment_activities_done_number2)
    TextView statsFragmentActivitiesDoneNumber2;
    @BindView(R.id.reading_summary_title)
    TextView readingSummaryTitle;
    @BindView(R.id.question_summary_title)
    TextView questionSummaryTitle;
    @BindView(R.id.multiple_intelligens_title)
    TextView multipleIntelligensTitle;
    @BindView(R.id.scroll_view_main)
    ScrollView scrollViewMain;
    /**
     * getDates sets these bounds. start_date_questions opens last week, start_date_contents opens
     * this week and closes last week, and end_date lies past the end of this week. The question
     * request spans both weeks, while the content request starts at this week.
     */
    private Date start_date_questions = null;
    private Date start_date_contents = null;
    private Date end_date = null;
    /**
     * Both flags are cleared before each pair of requests and set by the matching handler.
     * Whichever handler runs second sees both flags true and saves the counters.
     */
    private boolean isQuestionsLoaded = false;
    private boolean isContentLoaded = false;

    /**
     * The id travels in the arguments bundle under "childId", the key onCreate reads back.
     * Arguments are restored when the system re-creates the fragment, so the id survives that.
     */
    public static StatisticsDialog newInstance(String id) {
        StatisticsDialog statsDialog = new StatisticsDialog();
        Bundle args = new Bundle();
        args.putString("childId", id);
        statsDialog.setArguments(args);
        return statsDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding must come before initViews, which dereferences the bound views. onCreate has
        // already run at this point, so font, the adapter and user are set.
        View v = inflater.inflate(R.layout.statistics_main, container, false);
        ButterKnife.bind(this, v);
        initViews();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView. The initLoadStats call below sets user from the
        // cache, which initViews needs for the profile button text, and it starts the service
        // requests whose replies are handled once onResume registers this fragment.
        mBus = EventBus.getInstance();
        getActivity().getWindow().setBackgroundDrawable(null);
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/CookiesNew.ttf");
        mDrawerAdapter = new StatisticsSideBarAdapter(getActivity());
        //get hour will determine whether to use a good night background
        Calendar cal = Calendar.getInstance();
        hourOfTheDay = cal.get(Calendar.HOUR_OF_DAY);
        minutes = cal.get(Calendar.MINUTE);
        // get the child id passed into the dialog
        childId = getArguments().getString("childId", "");
        // load children into the drawer list for selection of stats for another profile
        executeLoadChildren();
        // fetch the data for stats view from remote server
        initLoadStats();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Disabling cancel and outside touch, together with the key listener that consumes BACK,
        // leaves clickDismiss as the way this class closes the dialog. The empty FrameLayout is
        // replaced when DialogFragment sets the view from onCreateView as the dialog content.
        setCancelable(false);
        final FrameLayout mainLayout = new FrameLayout(getActivity());
        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mainLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A transparent window background with match-parent size and the fullscreen flag lets the
        // inflated layout fill the whole screen without a frame.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // swallow the back key
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true marks BACK as handled for both its down and up events, so the
                    // dialog never reacts to it. Every other key returns false and keeps its
                    // default handling.
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is balanced by unregister in onPause, so the Subscribe methods are
        // tied to the foreground period of the fragment.
        mBus.register(this);
        // Both tests must pass. For example, 20:45 switches to the night background, 21:10 fails
        // the minute test, and 19:50 fails the hour test.
        if ((hourOfTheDay > 19) && (minutes > 30)) {
            if (activityMainLinear != null)
                activityMainLinear.setBackgroundResource(R.drawable.background_night);
            else Log.e(TAG, "activityMainLinear is null");
        }
        // This value is recomputed again in onChildStatsLoaded before it is used, so it mostly
        // records connectivity at resume time.
        loadLocalData = !Utils.hasInternet(getActivity());
        showProgress();
        // Runs on every resume, so each return to the foreground reloads the profile and both fact
        // lists. On first display it follows the call already made from onCreate.
        initLoadStats();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering first stops handlers from touching views after pause. Dismissing the
        // shared loading dialog keeps a spinner from showProgress from staying on screen.
        mBus.unregister(this);
        App.get().dismissLoadingDialog();
    }

    /**
     * Filled by onChildLoadEvent. drawerClick indexes it by drawer position, so it must hold the
     * same items in the same order as the adapter.
     */
    private List<User> children;

    @Subscribe
    public void onChildLoadEvent(LoadChildrenEvent event) {
        // The event's list is copied, and the adapter receives that same copy, which keeps drawer
        // positions aligned with indices into children. setSelectedId marks the current child by
        // id because its position is not known here.
        children = new ArrayList<>(event.getChildren());
        mDrawerAdapter.setData(children);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerAdapter.setSelectedId(childId);
        mDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * load all the data for the stats fragment for the supplied child id. If has internet hit service
     * and fetch remote data from server. If not, the stats stored on the phone are shown once the
     * child profile has been loaded
     */
    private List<String> usersIds = new ArrayList<>();
    /**
     * Category filter for the content request; initLoadStats adds "finished" to it and drawerClick
     * reuses it unchanged.
     */
    private List<String> factCategories = new ArrayList<>();
    /**
     * User record read from the cache by childId in initLoadStats; initViews takes its first name
     * for the profile button.
     */
    private User user = null;

    /**
     * Opens the cache, requests the child profile, and computes the week bounds, which the two
     * requests need. Only when online, it then asks for content facts from this week's start and
     * question facts from last week's start, both up to end_date. Each request gets its own copy
     * of the lists. Offline, nothing more is requested, and the cached stats are shown when the
     * profile event arrives.
     */
    public void initLoadStats() {
        mCache = ManabookCache.getCache(getActivity(), "kidintdb");
        executeLoadNewChildProfile(childId);
        user = mCache.get(childId, User.class);
        getDates();
        usersIds.add(childId);
        factCategories.add("finished");
        // Clearing both flags before the requests means a save can only follow replies to this
        // pair, not a leftover from an earlier load.
        isQuestionsLoaded = false;
        isContentLoaded = false;
        String userToken = Preferences.getAuthToken(getActivity());
        if (Utils.hasInternet(getActivity())) {
            executeGetContentFactList(start_date_contents, end_date, new ArrayList<>(usersIds), null, null,
                    new ArrayList<>(factCategories), null,
                    null, userToken);
            executeGetQuestionFactList(start_date_questions, end_date, new ArrayList<>(usersIds), null, null,
                    null, null, null, null, userToken);
        }
    }

    /**
     * change active child stats being viewed
     *
     * @param position the drawer item that has been clicked
     */
    @OnItemClick(R.id.statistics_drawer_list)
    void drawerClick(int position) {
         // The progress shown here is dismissed by updateCloud, which the question handler and the
         // local display paths reach, or by onPause. childId is switched before anything else
         // because the service intents, the cache keys and the redirect URL all read it.
         showProgress();

        childId = children.get(position).getId();
        mDrawerAdapter.setSelected(position);
        mDrawerAdapter.notifyDataSetChanged();

        // usersIds is rebuilt so only the new child is queried. The week bounds from the last
        // getDates call are reused as they are.
        usersIds = new ArrayList<>();
        usersIds.add(childId);
        isQuestionsLoaded = false;
        isContentLoaded = false;
        final String userToken = Preferences.getAuthToken(getActivity());
        executeLoadNewChildProfile(childId);
        if (Utils.hasInternet(getActivity())) {
            executeGetContentFactList(start_date_contents, end_date, new ArrayList<>(usersIds), null, null,
                    new ArrayList<>(factCategories), null,
                    null, userToken);
            executeGetQuestionFactList(start_date_questions, end_date, new ArrayList<>(usersIds), null, null,
                    null, null, null, null, userToken);
        }
    }

    /**
     * initial view of the statistics fragment, load the initial view of the week stats data
     */
    public void initViews() {
        // setup up current week clouds
        loadClouds(cloud1, cloud2);
        // fancy, reading data and problem-solving data view for statistic data
        loadReadingAndQuestionSummary(statisticsCountProgress, 0);
        // Types 0 to 5 select books opened, completed, reading speed, correct, incorrect and
        // skipped in the switch of loadReadingAndQuestionSummary. Each call sets only that row's
        // title and icon; the amounts are written later.
        loadReadingAndQuestionSummary(statisticsCountProgress, 1);
        loadReadingAndQuestionSummary(statisticsCountProgress, 2);
        loadReadingAndQuestionSummary(statisticsCountProgress, 3);
        loadReadingAndQuestionSummary(statisticsCountProgress, 4);
        loadReadingAndQuestionSummary(statisticsCountProgress, 5);

        // Both rows of each increase view get one MI's label. The pairing here (view 1 math, 2
        // visual, 3 linguistic, 4 musical) must match updateQuestions, which reads the views in
        // that same order.
        loadMIProgressBar(MIType.MI_MATH, increaseView1);
        loadMIProgressBar(MIType.MI_VISUAL, increaseView2);
        loadMIProgressBar(MIType.MI_LINGUISTIC, increaseView3);
        loadMIProgressBar(MIType.MI_MUSICAL, increaseView4);
        // initializes the week increase information in the stats page
        initWeek();

        mTitle.setTypeface(font);
        profile_button.setTypeface(font);
        about_button.setTypeface(font);
        profileName.setTypeface(font);
        // user comes from the cache lookup that onCreate triggers through initLoadStats.
        // onChildStatsLoaded later replaces this text with the loaded profile's name.
        profile_button.setText(String.format(getString(R.string.pw_statistics_more_button), user.getFirstName()));
        readingSummaryTitle.setTypeface(font);
        questionSummaryTitle.setTypeface(font);
        multipleIntelligensTitle.setTypeface(font);
        // View.setFadingEdgeLength takes its length in pixels.
        scrollViewMain.setFadingEdgeLength(113);
    }

    /**
     * Both clouds use one layout, so the same ids are looked up inside each. Here only the count
     * text gets the font and the week labels get their strings; updateCloud writes the counts
     * later.
     */
    private void loadClouds(View cloud1, View cloud2) {
        TextView t1 = (TextView) cloud1.findViewById(R.id.cloud_correct_answers_count);
        TextView t2 = (TextView) cloud2.findViewById(R.id.cloud_correct_answers_count);
        TextView t3 = (TextView) cloud1.findViewById(R.id.cloud_correct_answers_count_week);
        TextView t4 = (TextView) cloud2.findViewById(R.id.cloud_correct_answers_count_week);
        t1.setTypeface(font);
        t2.setTypeface(font);
        t3.setText(getString(R.string.pw_statistics_cloud_lastweek));
        t4.setText(getString(R.string.pw_statistics_cloud_thisweek));
    }

    /**
     * Sets up the ui view with updated textviews
     */
    private void loadReadingAndQuestionSummary(View countProgress, int type) {

        View books = countProgress.findViewById(R.id.stats_books_opened);
        View completed = countProgress.findViewById(R.id.stats_books_completed);
        View speed = countProgress.findViewById(R.id.stats_speed_reading);
        View correct = countProgress.findViewById(R.id.stats_correct);
        View incorrect = countProgress.findViewById(R.id.stats_incorrect);
        View skipped = countProgress.findViewById(R.id.stats_skipped);

        // type selects one of the six rows found above. The same index then picks the row's text
        // and icon from MIUtils.
        View v = null;
        switch (type) {
            case 0:
                v = books;
                break;
            case 1:
                v = completed;
                break;
            case 2:
                v = speed;
                break;
            case 3:
                v = correct;
                break;
            case 4:
                v = incorrect;
                break;
            case 5:
                v = skipped;
                break;
        }

        TextView itemTitle = (TextView) v.findViewById(R.id.stat_item_title);
        ImageView itemMI = (ImageView) v.findViewById(R.id.stat_item_mi);
        // MIUtils maps the type index to a title and a circle icon, so the 0 to 5 order used in
        // initViews must agree with those helpers.
        itemTitle.setText(MIUtils.getStatsQuestionAndReadingSummary(type));
        itemMI.setImageResource(MIUtils.getCircleStatsQuestionAndReadingSummary(type));
    }

    /**
     * click dimisses the fragment
     */
    @OnClick(R.id.title)
    void clickDismiss() {
        // Within this class, this click on the title is the only place that closes the dialog,
        // because onCreateDialog blocks cancel, outside touch and BACK.
        this.dismiss();
    }

    /**
     * show the user more data about their child
     */
    @OnClick(R.id.profile_button)
    void clickProfileButton() {
        // Shows progress, then asks the service for a redirect token. onRedirectTokenSuccessEvent
        // opens the browser, and onRedirectTokenFailureEvent only hides the progress.
        showProgress();
        executeGetRedirectToken();
    }

    @OnClick(R.id.about_button)
    void clickAboutButton() {
        String url = "https://www.learning.example/cl/mi";
        // ACTION_VIEW with an https URI lets whichever installed app handles web pages open the
        // fixed address.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Launches System's web browser when a valid redirect token has been received
     */
    @Subscribe
    public void onRedirectTokenSuccessEvent(RedirectTokenSuccessEvent event) {
        // The URL joins the build-time endpoint with the token and a redirect target that ends in
        // childId. After a drawerClick, it therefore points at the child currently shown.
        Log.d(TAG, "redirect token success");
        // create url to the dashboard of the current child based on the redirect token
        String url = BuildConfig.MANABOOK_ENDPOINT + "/1/client/redirect_token/go?"
                + "token="
                + event.getRedirectToken()
                + "&redirect_to="
                + "https://www.learning.example/dashboard/#/home"
                + "/"
                + childId;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // The browser is started before the progress is hidden. If no app can handle the URI,
        // startActivity throws, and hideProgress is not reached.
        startActivity(i);
        hideProgress();
    }

    @Subscribe
    public void onRedirectTokenFailureEvent(RedirectTokenFailureEvent event) {
        // On failure the progress is hidden and nothing is shown to the user.
        hideProgress();
    }

    public void hideProgress() {
        // The loading dialog lives in the App singleton, so show and hide calls from any screen
        // act on the same dialog.
        App.get().dismissLoadingDialog();
    }

    public void showProgress() {
        // Needs the host activity, so it is only called while the fragment is attached.
        App.get().showLoadingDialog(getActivity());
    }

    /**
     * init the stats fragment week titles
     */
    private void initWeek() {
        // Applies the font to the week titles and the activities-done labels and numbers.
        // updateQuestions writes the numbers later.
        ProgressLastWeekTitle.setTypeface(font);
        StatsFragmentActivitiesDoneTxt1.setTypeface(font);
        statsFragmentActivitiesDoneNumber1.setTypeface(font);
        ProgressThisWeekTitle.setTypeface(font);
        StatsFragmentActivitiesDoneTxt2.setTypeface(font);
        statsFragmentActivitiesDoneNumber2.setTypeface(font);
    }

    /**
     * Sets up the ui view with updated textviews
     */
    private void loadMIProgressBar(MIType type, View increaseView) {
        // Each increase view holds two rows: mi_1 for last week and mi_2 for this week.
        View stats_1 = increaseView.findViewById(R.id.stats_fragment_mi_1);
        View stats_2 = increaseView.findViewById(R.id.stats_fragment_mi_2);
        View v1 = null, v2 = null;

        // Every case picks the same two rows, so type only decides the title, its color and the
        // icon.
        switch (type) {
            case MI_MATH:
                v1 = stats_1;
                v2 = stats_2;
                break;
            case MI_MUSICAL:
                v1 = stats_1;
                v2 = stats_2;
                break;
            case MI_LINGUISTIC:
                v1 = stats_1;
                v2 = stats_2;
                break;
            case MI_VISUAL:
                v1 = stats_1;
                v2 = stats_2;
                break;
        }

        TextView item1Title = (TextView) v1.findViewById(R.id.stat_item_title);
        ImageView item1MI = (ImageView) v1.findViewById(R.id.stat_item_mi);
        TextView item1Progress = (TextView) v1.findViewById(R.id.stat_item_amount);
        // Both amounts start as "0/0" until updateQuestions writes real counts.
        item1Progress.setText("0/0");
        item1Title.setText(MIUtils.getNameFromMi(type));
        item1Title.setTextColor(ContextCompat.getColor(getActivity(), MIUtils.getColorResFromMI(type)));
        item1MI.setImageResource(MIUtils.getCircleResFromMi(type));

        TextView item2Title = (TextView) v2.findViewById(R.id.stat_item_title);
        ImageView item2MI = (ImageView) v2.findViewById(R.id.stat_item_mi);
        TextView item2Progress = (TextView) v2.findViewById(R.id.stat_item_amount);
        item2Progress.setText("0/0");
        item2Title.setText(MIUtils.getNameFromMi(type));
        item2Title.setTextColor(ContextCompat.getColor(getActivity(), MIUtils.getColorResFromMI(type)));
        item2MI.setImageResource(MIUtils.getCircleResFromMi(type));
    }

    /**
     * Reset number stats data
     */
    private void resetData() {
        // Zeroes the per-MI counters and book counts. The week totals, skipped, incorrect and read
        // time are not touched, because both callers run updateWeekData for both weeks right
        // after, which overwrites them.
        mathThisWeekTotal = 0;
        mathLastWeekTotal = 0;
        musicalThisWeekTotal = 0;
        musicalLastWeekTotal = 0;
        lingThisWeekTotal = 0;
        lingLastWeekTotal = 0;
        visoThisWeekTotal = 0;
        visoLastWeekTotal = 0;
        mathThisWeekCorrect = 0;
        mathLastWeekCorrect = 0;
        musicalThisWeekCorrect = 0;
        musicalLastWeekCorrect = 0;
        lingThisWeekCorrect = 0;
        lingLastWeekCorrect = 0;
        visoThisWeekCorrect = 0;
        visoLastWeekCorrect = 0;
        countOpenBooksThisWeek = 0;
        countCompletedBooksThisWeek = 0;
    }

    @Subscribe
    public void onChildStatsLoaded(final NewChildProfileLoadedEvent event) {
        ChildProfile profile = event.getChildProfile();
        // getIdentifier is called with null type and package, so the profile must supply fully
        // qualified resource names. A name that does not resolve yields 0.
        ChildProfileAvatar avatar = new ChildProfileAvatar();

        // load the child view profile pic and background
        mProfileBackground.setImageResource(
                getResources().getIdentifier(
                        profile.getCurrentBackgroundId(),
                        null,
                        null));
        mProfilePicture.setImageResource(getResources().getIdentifier(
                avatar.getCorrectProfilePicture(profile.getCurrentAvatarId()),
                null,
                null));
        // load the profile name into the ui components
        profileName.setText(profile.getName());
        // Overwrites the button text set from the cached user in initViews, now with the freshly
        // loaded profile's name.
        profile_button.setText(String.format(getString(R.string.pw_statistics_more_button), profile.getName()));
        // if no childstatistic objects created and still loading up, then create new ones
        List<String> statsList = profile.getChildStatisticsIds();
        // An empty id list means this child has no cached records yet. Two new ChildStatistics are
        // created and inserted, and their keys, in the same pattern the else branch looks up, are
        // added to the profile. The profile is then updated so the next load takes the else
        // branch.
        if (statsList.size() == 0) {
            LastWeekStats = new ChildStatistics("lastweek", childId, start_date_questions);
            ThisWeekStats = new ChildStatistics("thisweek", childId, start_date_contents);
            statsList.add("lastweek-" + childId);
            statsList.add("thisweek-" + childId);
            mCache.insert(LastWeekStats);
            mCache.insert(ThisWeekStats);
            profile.setChildStatisticsIds(statsList);
            mCache.update(profile);
        } else {
            LastWeekStats = mCache.get("lastweek-" + childId, ChildStatistics.class);
            ThisWeekStats = mCache.get("thisweek-" + childId, ChildStatistics.class);
        }
        // if not connected to internet,
        // immediately show the stats information stored on the phone
        loadLocalData = !Utils.hasInternet(getActivity());
        // When offline, the counters are filled from both cached records and all three sections
        // are redrawn. updateCloud also dismisses the progress dialog, and the flag is cleared
        // afterwards.
        if (loadLocalData) {
            resetData();
            updateWeekData(LastWeekStats, false);
            updateWeekData(ThisWeekStats, true);
            updateReadingAndQuestionSummary(statisticsCountProgress);
            updateQuestions();
            updateCloud(cloud1, cloud2);
            loadLocalData = false;
        }
    }

    /**
     * refresh the content and questions statistics
     *
     * @param countProgress initialized view for child stats
     */
    private void updateReadingAndQuestionSummary(View countProgress) {
        // Writes only amounts; titles and icons come from loadReadingAndQuestionSummary. The
        // reading time is shown as minutes and seconds through getFormatterTime.
        View correct = countProgress.findViewById(R.id.stats_correct);
        View incorrect = countProgress.findViewById(R.id.stats_incorrect);
        View skipped = countProgress.findViewById(R.id.stats_skipped);
        TextView correctT = (TextView) correct.findViewById(R.id.stat_item_amount);
        TextView incorrectT = (TextView) incorrect.findViewById(R.id.stat_item_amount);
        TextView skippedT = (TextView) skipped.findViewById(R.id.stat_item_amount);
        TextView booksOpened = (TextView) statsBooksOpened.findViewById(R.id.stat_item_amount);
        TextView booksCompleted = (TextView) statsBooksCompleted.findViewById(R.id.stat_item_amount);
        TextView speedReading = (TextView) statsSpeedReading.findViewById(R.id.stat_item_amount);

        booksOpened.setText(countOpenBooksThisWeek + "");
        booksCompleted.setText(countCompletedBooksThisWeek + "");
        speedReading.setText(getFormatterTime(millisThisWeek));
        correctT.setText(totalCorrectQuestionsThisWeek + "");
        incorrectT.setText(totalIncorrectQuestionsThisWeek + "");
        skippedT.setText(totalSkippedQuestionsThisWeek + "");
    }

    private void updateQuestions() {
        // View.findViewById matches the view itself first, so each of these lookups returns the
        // bound increaseView. Inside each one, mi_1 is last week and mi_2 is this week.
        View increaseView1b = increaseView1.findViewById(R.id.stats_increase1);
        View increaseView2b = increaseView2.findViewById(R.id.stats_increase2);
        View increaseView3b = increaseView3.findViewById(R.id.stats_increase3);
        View increaseView4b = increaseView4.findViewById(R.id.stats_increase4);

        View stats_math_lastweek = increaseView1b.findViewById(R.id.stats_fragment_mi_1);
        View stats_visual_lastweek = increaseView2b.findViewById(R.id.stats_fragment_mi_1);
        View stats_linguistic_lastweek = increaseView3b.findViewById(R.id.stats_fragment_mi_1);
        View stats_music_lastweek = increaseView4b.findViewById(R.id.stats_fragment_mi_1);
        View increase_view_math = increaseView1b.findViewById(R.id.stats_increase_amount_view);
        View increase_view_visual = increaseView2b.findViewById(R.id.stats_increase_amount_view);
        View increase_view_linguistic = increaseView3b.findViewById(R.id.stats_increase_amount_view);
        View increase_view_music = increaseView4b.findViewById(R.id.stats_increase_amount_view);
        View stats_math_thisweek = increaseView1b.findViewById(R.id.stats_fragment_mi_2);
        View stats_visual_thisweek = increaseView2b.findViewById(R.id.stats_fragment_mi_2);
        View stats_linguistic_thisweek = increaseView3b.findViewById(R.id.stats_fragment_mi_2);
        View stats_music_thisweek = increaseView4b.findViewById(R.id.stats_fragment_mi_2);

        TextView increase_math_lastweek_t = (TextView) stats_math_lastweek.findViewById(R.id.stat_item_amount);
        TextView increase_visual_lastweek_t = (TextView) stats_visual_lastweek.findViewById(R.id.stat_item_amount);
        TextView increase_linguistic_lastweek_t = (TextView) stats_linguistic_lastweek.findViewById(R.id.stat_item_amount);
        TextView increase_music_lastweek_t = (TextView) stats_music_lastweek.findViewById(R.id.stat_item_amount);
        TextView increase_math_thisweek_t = (TextView) stats_math_thisweek.findViewById(R.id.stat_item_amount);
        TextView increase_visual_thisweek_t = (TextView) stats_visual_thisweek.findViewById(R.id.stat_item_amount);
        TextView increase_linguistic_thisweek_t = (TextView) stats_linguistic_thisweek.findViewById(R.id.stat_item_amount);
        TextView increase_music_thisweek_t = (TextView) stats_music_thisweek.findViewById(R.id.stat_item_amount);

        setProgressForMI(increase_math_thisweek_t, mathThisWeekCorrect, mathThisWeekTotal);
        setProgressForMI(increase_music_thisweek_t, musicalThisWeekCorrect, musicalThisWeekTotal);
        setProgressForMI(increase_linguistic_thisweek_t, lingThisWeekCorrect, lingThisWeekTotal);
        setProgressForMI(increase_visual_thisweek_t, visoThisWeekCorrect, visoThisWeekTotal);
        setProgressForMI(increase_math_lastweek_t, mathLastWeekCorrect, mathLastWeekTotal);
        setProgressForMI(increase_music_lastweek_t, musicalLastWeekCorrect, musicalLastWeekTotal);
        setProgressForMI(increase_linguistic_lastweek_t, lingLastWeekCorrect, lingLastWeekTotal);
        setProgressForMI(increase_visual_lastweek_t, visoLastWeekCorrect, visoLastWeekTotal);

        // These two numbers repeat the cloud counts as correct/total, with 1 for last week and 2
        // for this week.
        statsFragmentActivitiesDoneNumber1.setText(totalCorrectQuestionsLastWeek + "/" + totalQuestionsLastWeek);
        statsFragmentActivitiesDoneNumber2.setText(totalCorrectQuestionsThisWeek + "/" + totalQuestionsThisWeek);
        // calculate increases, display percentages
        setIncreasePercentage(increase_view_math, (float) mathLastWeekCorrect / mathLastWeekTotal, (float) mathThisWeekCorrect / mathThisWeekTotal, R.color.int_8);
        // Each rate is correct divided by total as a float. With a total of 0 the division is 0/0,
        // which gives NaN, and setIncreasePercentage turns that into 0. Each MI has its own
        // background color resource.
        setIncreasePercentage(increase_view_visual, (float) visoLastWeekCorrect / visoLastWeekTotal, (float) visoThisWeekCorrect / visoThisWeekTotal, R.color.int_7);
        setIncreasePercentage(increase_view_linguistic, (float) lingLastWeekCorrect / lingLastWeekTotal, (float) lingThisWeekCorrect / lingThisWeekTotal, R.color.int_1);
        setIncreasePercentage(increase_view_music, (float) musicalLastWeekCorrect / musicalLastWeekTotal, (float) musicalThisWeekCorrect / musicalThisWeekTotal, R.color.int_6);
    }

    /**
     * Last step of every display path. It writes both weekly correct/total counts, for example
     * "6/10".
     */
    private void updateCloud(View cloud1, View cloud2) {
        // count totals for last week
        TextView cloud1T = (TextView) cloud1.findViewById(R.id.cloud_correct_answers_count);
        // count totals for this week
        TextView cloud2T = (TextView) cloud2.findViewById(R.id.cloud_correct_answers_count);
        // correct answers count for questions
        cloud1T.setText(totalCorrectQuestionsLastWeek + "/" + totalQuestionsLastWeek);
        cloud2T.setText(totalCorrectQuestionsThisWeek + "/" + totalQuestionsThisWeek);

        // Dismisses the progress from showProgress, so every path that reaches updateCloud ends
        // the loading indicator.
        hideProgress();
    }

    /**
     * child stats failed to load from server and local store
     *
     * @param event remote child stats load failed
     */
    @Subscribe
    public void onChildStatsFailedLoaded(NewChildProfileLoadFailedEvent event) {
        // Only logs and shows a toast. The counters, the views and the progress dialog are left as
        // they are.
        Log.e(TAG, "Child stats load failed", event.getCause());
        Toast.makeText(getActivity(), getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void onLoadingRemoteFailed(ManabookException m) {
        Log.e(TAG, "Child stats load failed, ManabookException: ", m.getCause());
        loadLocalData = true;
        // show the stats stored on the phone instead
        resetData();
        updateWeekData(LastWeekStats, false);
        updateWeekData(ThisWeekStats, true);
        updateReadingAndQuestionSummary(statisticsCountProgress);
        updateQuestions();
        updateCloud(cloud1, cloud2);
    }

    /**
     * Copy the stored child statistics into the counters of last week or this week
     */
    private void updateWeekData(ChildStatistics stats, boolean thisWeek) {
        // Last-week records carry only question counts. The reading, skipped and incorrect fields
        // therefore come from the this-week record alone, matching what saveStats stores.
        if (thisWeek) {
            mathThisWeekCorrect = stats.getCorrectMathQuestions();
            lingThisWeekCorrect = stats.getCorrectLingQuestions();
            musicalThisWeekCorrect = stats.getCorrectMusicalQuestions();
            visoThisWeekCorrect = stats.getCorrectVisoQuestions();
            mathThisWeekTotal = stats.getTotalMathQuestions();
            lingThisWeekTotal = stats.getTotalLingQuestions();
            musicalThisWeekTotal = stats.getTotalMusicalQuestions();
            visoThisWeekTotal = stats.getTotalVisoQuestions();
            totalQuestionsThisWeek = stats.getTotalQuestions();
            totalCorrectQuestionsThisWeek = stats.getTotalCorrectQuestions();
            countCompletedBooksThisWeek = stats.getcountCompletedBooks();
            countOpenBooksThisWeek = stats.getCountOpenBooks();
            totalSkippedQuestionsThisWeek = stats.getTotalSkippedQuestions();
            totalIncorrectQuestionsThisWeek = stats.getTotalIncorrectQuestions();
            millisThisWeek = stats.getReadTimeMillis();
        } else {
            mathLastWeekCorrect = stats.getCorrectMathQuestions();
            lingLastWeekCorrect = stats.getCorrectLingQuestions();
            musicalLastWeekCorrect = stats.getCorrectMusicalQuestions();
            visoLastWeekCorrect = stats.getCorrectVisoQuestions();
            mathLastWeekTotal = stats.getTotalMathQuestions();
            lingLastWeekTotal = stats.getTotalLingQuestions();
            musicalLastWeekTotal = stats.getTotalMusicalQuestions();
            visoLastWeekTotal = stats.getTotalVisoQuestions();
            totalQuestionsLastWeek = stats.getTotalQuestions();
            totalCorrectQuestionsLastWeek = stats.getTotalCorrectQuestions();
        }
    }

    @Subscribe
    public void contentFactsLoaded(ContentFactListEvent event) {
        // Marks content as arrived before counting. This handler only updates counters; the
        // reading rows show them when updateReadingAndQuestionSummary next runs. If questions have
        // already arrived, both flags are true here and the counters are saved.
        isContentLoaded = true;
        //Reset global data relative to this week's reading
        countCompletedBooksThisWeek = 0;
        millisThisWeek = 0;
        //Count number of open books this week
        countOpenBooksThisWeek = event.getFactList().size();
        //Process facts last week and this week
        for (int k = 0; k < event.getFactList().size(); k++) {
            // count total completed books this week
            if (event.getFactList().get(k).getCounter1() == event.getFactList().get(k).getCounter2())
                countCompletedBooksThisWeek++;
            // this week / reading section
            if (isFinished(event.getFactList().get(k).getFactCategories()))
                if (start_date_contents.compareTo(event.getFactList().get(k).getFactDate()) <= 0 &&
                        new Date().compareTo(event.getFactList().get(k).getFactDate()) >= 0) {
                    // Only facts with a finished category dated from this week's start through now
                    // add counter0 as read milliseconds. For example, 120000 and 60000 sum to
                    // 180000, shown as "03m 00s". Completed books are counted above when counter1
                    // equals counter2, whatever the date or category.
                    millisThisWeek += event.getFactList().get(k).getCounter0();
                }
        }
        // Logs the read time in the same minutes and seconds format used on screen.
        Log.d(TAG, "read time this week: " + getFormatterTime(millisThisWeek));

        //If both questions and contents were loaded then, save data
        if (isQuestionsLoaded && isContentLoaded) {
            //SAVE LAST WEEK STATS
            saveStats(LastWeekStats, false, start_date_questions, mathLastWeekCorrect, musicalLastWeekCorrect, lingLastWeekCorrect, visoLastWeekCorrect, mathLastWeekTotal, musicalLastWeekTotal, lingLastWeekTotal, visoLastWeekTotal, 0, 0, 0, 0, 0);
            //SAVE THIS WEEK STATS
            saveStats(ThisWeekStats, true, start_date_contents, mathThisWeekCorrect, musicalThisWeekCorrect, lingThisWeekCorrect, visoThisWeekCorrect, mathThisWeekTotal, musicalThisWeekTotal, lingThisWeekTotal, visoThisWeekTotal, millisThisWeek, countOpenBooksThisWeek, countCompletedBooksThisWeek, totalSkippedQuestionsThisWeek, totalIncorrectQuestionsThisWeek);
        }
    }

    @Subscribe
    public void questionFactsLoaded(QuestionFactListEvent event) {
        // Every per-MI counter for both weeks, plus this week's correct, skipped and incorrect, is
        // zeroed so the facts below rebuild them from scratch. The week totals are reassigned
        // after the loop.
        isQuestionsLoaded = true;
        // reset totals for this week

        mathThisWeekTotal = 0;
        musicalThisWeekTotal = 0;
        lingThisWeekTotal = 0;
        visoThisWeekTotal = 0;
        mathLastWeekTotal = 0;
        musicalLastWeekTotal = 0;
        lingLastWeekTotal = 0;
        visoLastWeekTotal = 0;
        totalCorrectQuestionsThisWeek = 0;
        totalSkippedQuestionsThisWeek = 0;
        totalIncorrectQuestionsThisWeek = 0;
        mathThisWeekCorrect = 0;
        musicalThisWeekCorrect = 0;
        lingThisWeekCorrect = 0;
        visoThisWeekCorrect = 0;
        mathLastWeekCorrect = 0;
        musicalLastWeekCorrect = 0;
        lingLastWeekCorrect = 0;
        visoLastWeekCorrect = 0;
        // Parent-mode and regular questions are tallied apart, but they are only ever added
        // together for the week totals.
        int thisWeekParent = 0;
        int thisWeekRegular = 0;
        int lastWeekParent = 0;
        int lastWeekRegular = 0;
        for (int k = 0; k < event.getFactList().size(); k++) {
            // Each fact falls into at most one window. This week runs from start_date_contents
            // through now; last week runs from start_date_questions up to, but not including,
            // start_date_contents. Facts dated later than now or earlier than last week are
            // ignored.
            Fact readingFact = event.getFactList().get(k);
            //flag the current fact if it's the correct choice selected
            boolean isCorrectFact = isCorrect(readingFact);
            boolean skippedFact = isSkipped(readingFact);
            // problem solving section
            // this week
            if (start_date_contents.compareTo(readingFact.getFactDate()) <= 0 && new Date().compareTo(readingFact.getFactDate()) >= 0) {
                // In this week only, an activity fact whose counter0 is 1 is dropped before the
                // question test; the last-week branch has no such filter.
                if (isActivity(readingFact.getFactCategories()) && readingFact.getCounter0() == 1)
                    continue;
                // Facts without a regular, medium or challenge category are not questions and do
                // not count toward any total.
                if (!isQuestion(readingFact.getFactCategories()))
                    continue;
                // count this week totals
                if (isFactParentMode(readingFact.getFactCategories()))
                    thisWeekParent++;
                else
                    thisWeekRegular++;

                // sort this week total questions per mi intelligence
                switch (MIUtils.getMiIntelligenceFromCategory(readingFact.getQuestionCategories())) {
                    // Skipped answers are tallied only for this week and only inside a matched MI
                    // case. Correct answers raise the per-MI correct count.
                    case MI_MATH:
                        mathThisWeekTotal++;
                        if (isCorrectFact)
                            mathThisWeekCorrect++;
                        if (skippedFact)
                            totalSkippedQuestionsThisWeek++;
                        break;
                    case MI_MUSICAL:
                        musicalThisWeekTotal++;
                        if (isCorrectFact)
                            musicalThisWeekCorrect++;
                        if (skippedFact)
                            totalSkippedQuestionsThisWeek++;
                        break;
                    case MI_LINGUISTIC:
                        lingThisWeekTotal++;
                        if (isCorrectFact)
                            lingThisWeekCorrect++;
                        if (skippedFact)
                            totalSkippedQuestionsThisWeek++;
                        break;
                    case MI_VISUAL:
                        visoThisWeekTotal++;
                        if (isCorrectFact)
                            visoThisWeekCorrect++;
                        if (skippedFact)
                            totalSkippedQuestionsThisWeek++;
                        break;
                }//end switch
            } else if (start_date_questions.compareTo(readingFact.getFactDate()) <= 0 && start_date_contents.compareTo(readingFact.getFactDate()) > 0) {
                // Last week counts only totals and correct answers per MI; skipped answers are not
                // tracked for last week.
                if (!isQuestion(readingFact.getFactCategories()))
                    continue;
                // count last week totals
                if (isFactParentMode(readingFact.getFactCategories()))
                    lastWeekParent++;
                else
                    lastWeekRegular++;

                // sort last week total questions per mi intelligence
                switch (MIUtils.getMiIntelligenceFromCategory(readingFact.getQuestionCategories())) {
                    case MI_MATH:
                        mathLastWeekTotal++;
                        if (isCorrectFact)
                            mathLastWeekCorrect++;
                        break;
                    case MI_MUSICAL:
                        musicalLastWeekTotal++;
                        if (isCorrectFact)
                            musicalLastWeekCorrect++;
                        break;
                    case MI_LINGUISTIC:
                        lingLastWeekTotal++;
                        if (isCorrectFact)
                            lingLastWeekCorrect++;
                        break;
                    case MI_VISUAL:
                        visoLastWeekTotal++;
                        if (isCorrectFact)
                            visoLastWeekCorrect++;
                        break;
                }//end switch
            }
        }
        // Example: 7 regular and 3 parent-mode questions give a total of 10, and correct is the
        // sum of the four MI correct counts.
        totalQuestionsThisWeek = thisWeekParent + thisWeekRegular;
        totalCorrectQuestionsThisWeek = mathThisWeekCorrect + musicalThisWeekCorrect + lingThisWeekCorrect + visoThisWeekCorrect;
        // Incorrect is the remainder: 10 questions with 6 correct and 1 skipped give 3. With no
        // questions, the 0 from the reset stays.
        if (totalQuestionsThisWeek > 0)
            totalIncorrectQuestionsThisWeek = totalQuestionsThisWeek - totalCorrectQuestionsThisWeek - totalSkippedQuestionsThisWeek;
        totalQuestionsLastWeek = lastWeekParent + lastWeekRegular;
        totalCorrectQuestionsLastWeek = mathLastWeekCorrect + musicalLastWeekCorrect + lingLastWeekCorrect + visoLastWeekCorrect;

        //UPDATE 3 PART OF STATS VIEW
        updateReadingAndQuestionSummary(statisticsCountProgress);
        // All three sections are redrawn from the new counters, and updateCloud dismisses the
        // progress. The save then follows if content has already arrived.
        updateQuestions();
        updateCloud(cloud1, cloud2);

        //If both questions and contents were loaded then, save data
        if (isQuestionsLoaded && isContentLoaded) {
            //SAVE LAST WEEK STATS
            saveStats(LastWeekStats, false, start_date_questions, mathLastWeekCorrect, musicalLastWeekCorrect, lingLastWeekCorrect, visoLastWeekCorrect, mathLastWeekTotal, musicalLastWeekTotal, lingLastWeekTotal, visoLastWeekTotal, 0, 0, 0, 0, 0);
            //SAVE THIS WEEK STATS
            saveStats(ThisWeekStats, true, start_date_contents, mathThisWeekCorrect, musicalThisWeekCorrect, lingThisWeekCorrect, visoThisWeekCorrect, mathThisWeekTotal, musicalThisWeekTotal, lingThisWeekTotal, visoThisWeekTotal, millisThisWeek, countOpenBooksThisWeek, countCompletedBooksThisWeek, totalSkippedQuestionsThisWeek, totalIncorrectQuestionsThisWeek);
        }
    }

    public void saveStats(ChildStatistics statistics, boolean isThisWeek, Date date,
                          int mathCorrectQuestions, int musicalCorrectQuestions, int lingCorrectQuestions, int visoCorrectQuestions,
                          int mathTotalQuestions, int musicalTotalQuestions, int lingTotalQuestions, int visoTotalQuestions,
                          long millisRead, int countOpenBooks, int countCompletedBooks, int totalSkippedQuestions, int totalIncorrectQuestions) {
        // Writes into the cached object and persists it with update. Last-week calls pass zeros
        // for the reading fields, and the isThisWeek check skips those fields, so the stored
        // values are not overwritten.
        statistics.setDate(date);
        statistics.setCorrectMathQuestions(mathCorrectQuestions);
        statistics.setCorrectMusicalQuestions(musicalCorrectQuestions);
        statistics.setCorrectLingQuestions(lingCorrectQuestions);
        statistics.setCorrectVisoQuestions(visoCorrectQuestions);
        statistics.setTotalMathQuestions(mathTotalQuestions);
        statistics.setTotalMusicalQuestions(musicalTotalQuestions);
        statistics.setTotalLingQuestions(lingTotalQuestions);
        statistics.setTotalVisoQuestions(visoTotalQuestions);
        //Only set values if this week
        if (isThisWeek) {
            statistics.setReadTimeMillis(millisRead);
            statistics.setCountOpenBooks(countOpenBooks);
            statistics.setcountCompletedBooks(countCompletedBooks);
            statistics.setTotalSkippedQuestions(totalSkippedQuestions);
            statistics.setTotalIncorrectQuestions(totalIncorrectQuestions);
        }
        mCache.update(statistics);
    }

    /**
     * Asks the service to reload the current child profile; this handler does not change the
     * displayed counters itself.
     */
    @Subscribe
    public void detailsClosed(ActivityDetailsClosedEvent activityDetailsClosedEvent) {
        //Reload the child profile in this fragment from service
        executeLoadCurrentChildProfile();
    }

    /**
     * Sets the progress for the corresponding MI Progress
     */
    private void setProgressForMI(TextView textProgress, int correctQuestions, int totalQuestions) {
        // Shows correct over total, for example "3/5"; a week with no questions shows "0/0".
        Log.d(TAG, "setting progress: " + correctQuestions + ", total: " + totalQuestions);
        textProgress.setText(correctQuestions + "/" + totalQuestions);
    }

    /**
     * shows the change between last week's and this week's share of correct answers for one mi
     */
    private void setIncreasePercentage(View viewParent, float percentageLeft, float percentageRight, int resColor) {
        viewParent.setBackgroundColor(getResources().getColor(resColor));
        TextView textPercentage = (TextView) viewParent.findViewById(R.id.stats_increase_amount);
        // A NaN rate comes from 0/0 when a week has no questions for this MI; treating it as 0
        // keeps the rounding below defined.
        if (Float.isNaN(percentageLeft))
            percentageLeft = 0.0f;
        if (Float.isNaN(percentageRight))
            percentageRight = 0.0f;
        // The difference of two rates, times 100, is rounded to whole points. For example, last
        // week 1/2 = 0.5 and this week 3/4 = 0.75 give 25.
        int displayPercentage = Math.round((percentageRight - percentageLeft) * 100);
        Log.d(TAG, "percentage last week:" + percentageLeft + "percentage this week:" + percentageRight + "final percentage: " + displayPercentage);
        // A positive change gets the first HTML entity prefix and a negative one the second, with
        // the magnitude shown. A difference that rounds to zero shows plain "0%". Html.fromHtml
        // turns each entity into its character.
        if (displayPercentage > 0)
            textPercentage.setText(Html.fromHtml("&#x25B2; " + displayPercentage + "%"));
        else if (displayPercentage < 0)
            textPercentage.setText(Html.fromHtml("&#x25BC; " + Math.abs(displayPercentage) + "%"));
        else
            textPercentage.setText("0%");
    }

    // get dates for synchronizing calls
    private void getDates() {
        // Calendar.set with MONDAY moves to the Monday of the calendar's current week, which
        // depends on the locale's first day of the week. The clock time is kept. Example: with
        // Monday the 10th, this week starts Sunday the 9th, last week starts the 2nd, and end_date
        // is the 2nd plus 15 days, Monday the 17th.
        Calendar cal = Calendar.getInstance();
        // move calendar to the Monday of this week
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // the day before is the start date of this week
        cal.add(Calendar.DATE, -1);
        start_date_contents = cal.getTime();
        // one week earlier is the start date of last week
        cal.add(Calendar.DATE, -7);
        start_date_questions = cal.getTime();
        cal.add(Calendar.DATE, 15);
        end_date = cal.getTime();
    }

    private boolean isFactParentMode(List<String> categories) {
        // Matching is by substring, so any category containing "parent_mode" anywhere marks the
        // fact as parent mode.
        for (String category : categories) {
            if (category.contains("parent_mode"))
                return true;
        }
        return false;
    }

    private boolean isFinished(List<String> categories) {
        // Any category containing "finished" marks the content fact as finished;
        // contentFactsLoaded adds reading time only for those.
        for (String category : categories) {
            if (category.contains("finished"))
                return true;
        }
        return false;
    }

    private boolean isActivity(List<String> categories) {
        // Any category containing "activity" counts. questionFactsLoaded combines this with
        // counter0 == 1 to drop facts in this week only.
        for (String category : categories) {
            if (category.contains("activity"))
                return true;
        }
        return false;
    }

    private boolean isQuestion(List<String> categories) {
        // Any one of the three substrings is enough, and an empty category list is never a
        // question.
        for (String category : categories) {
            if (category.contains("regular") ||
                    category.contains("medium") ||
                    category.contains("challenge")) {
                return true;
            }
        }
        return false;
    }

    private boolean isCorrect(Fact fact) {
        // An answer of 1 is correct and -1 is skipped; any other value ends up counted as
        // incorrect through the subtraction in questionFactsLoaded.
        return fact.getAnswer() == 1;
    }

    private boolean isSkipped(Fact fact) {
        return fact.getAnswer() == -1;
    }

    /**
     * formats a duration as minutes and seconds
     */
    private String getFormatterTime(long millis) {
        // Minutes are not wrapped at the hour: 125000 ms gives "02m 05s", and 3700000 ms gives
        // "61m 40s".
        return String.format("%02dm %02ds",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1)
        );
    }

    ////////////////////////////////////
    ////   START SERVICES
    ////////////////////////////////////

    // LOAD CHILDREN FOR THE DRAWER LIST
    private void executeLoadChildren() {
        // Fire-and-forget service start; the children list comes back to onChildLoadEvent as a
        // LoadChildrenEvent.
        Intent getChildrenList = new Intent(getActivity(), MireLioService.class);
        getChildrenList.setAction("loadChildren");
        getActivity().startService(getChildrenList);
    }

    private void executeLoadCurrentChildProfile() {
        // Carries no child id extra, so the service chooses which profile counts as current.
        Intent getChildProfileList = new Intent(getActivity(), MireLioService.class);
        getChildProfileList.setAction("loadCurrentChildProfile");
        getActivity().startService(getChildProfileList);
    }

    private void executeLoadNewChildProfile(String childId) {
        // The id goes under the "childId" extra. onChildStatsLoaded and onChildStatsFailedLoaded
        // subscribe to the loaded and failed profile events.
        Intent getChildProfileList = new Intent(getActivity(), MireLioService.class);
        getChildProfileList.setAction("loadNewChildProfile");
        getChildProfileList.putExtra("childId", childId);
        getActivity().startService(getChildProfileList);
    }

    // GET FACT LISTS
    private void executeGetContentFactList(Date start_date,
                                           Date end_date,
                                           ArrayList usersIds,
                                           ArrayList contentIds,
                                           ArrayList pageIds,
                                           ArrayList factCategories,
                                           ArrayList contentCategories,
                                           ArrayList groupBy,
                                           String userToken) {
        Intent getContentFactList = new Intent(getActivity(), MireLioService.class);
        getContentFactList.setAction("getContentFactList");
        // Dates are sent as epoch milliseconds, so getDates must have run first. A null date here
        // would throw on getTime.
        getContentFactList.putExtra("startDate", start_date.getTime());
        getContentFactList.putExtra("endDate", end_date.getTime());
        getContentFactList.putParcelableArrayListExtra("userIds", usersIds);
        // Every caller in this class passes null for contentIds, pageIds, contentCategories and
        // groupBy, so those extras are set to null.
        getContentFactList.putParcelableArrayListExtra("contentIds", contentIds);
        getContentFactList.putParcelableArrayListExtra("pageIds", pageIds);
        getContentFactList.putParcelableArrayListExtra("factCategories", factCategories);
        getContentFactList.putParcelableArrayListExtra("contentCategories", contentCategories);
        getContentFactList.putParcelableArrayListExtra("groupBy", groupBy);
        getContentFactList.putExtra("userToken", userToken);
        getActivity().startService(getContentFactList);
    }

    private void executeGetQuestionFactList(Date start_date,
                                            Date end_date,
                                            ArrayList usersIds,
                                            ArrayList contentIds,
                                            ArrayList pageIds,
                                            ArrayList factCategories,
                                            ArrayList questionCategories,
                                            ArrayList contentCategories,
                                            ArrayList groupBy,
                                            String userToken
    ) {
        Intent getQuestionFactList = new Intent(getActivity(), MireLioService.class);
        getQuestionFactList.setAction("getQuestionFactList");
        // Same encoding as the content request. This request starts at last week's start so both
        // weeks come back in a single list.
        getQuestionFactList.putExtra("startDate", start_date.getTime());
        getQuestionFactList.putExtra("endDate", end_date.getTime());
        getQuestionFactList.putParcelableArrayListExtra("userIds", usersIds);
        getQuestionFactList.putParcelableArrayListExtra("contentIds", contentIds);
        getQuestionFactList.putParcelableArrayListExtra("pageIds", pageIds);
        // Every caller in this class passes only userIds here; all the other list extras are null.
        getQuestionFactList.putParcelableArrayListExtra("factCategories", factCategories);
        getQuestionFactList.putParcelableArrayListExtra("questionCategories", questionCategories);
        getQuestionFactList.putParcelableArrayListExtra("contentCategories", contentCategories);
        getQuestionFactList.putParcelableArrayListExtra("groupBy", groupBy);
        getQuestionFactList.putExtra("userToken", userToken);
        getActivity().startService(getQuestionFactList);
    }

    private void executeGetRedirectToken() {
        // Carries no child id. The child is appended to the redirect URL later, in
        // onRedirectTokenSuccessEvent, using the childId current at that time.
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("getRedirectToken");
        getActivity().startService(intent);
    }
}
