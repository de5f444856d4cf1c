/*
 * Shows a full-screen parent menu that loads the current child's activities from the local cache
 * and lays out and sizes its buttons and labels. Taps open the activities, settings, statistics or
 * subscribe dialogs, or fade the menu out and dismiss it. When online, onViewCreated starts a
 * service action for the payment history. The label under the subscribe button is filled when a
 * PaymentHistoryEvent reaches the event bus, which this fragment listens to only between onResume
 * and onPause. The cache opened in onCreate is closed in onDestroyView.
 */
package com.mirelio.application.parent.zone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.bookplayer.last.page.BookDataManager;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.PaymentHistoryEvent;
import com.mirelio.application.models.BookActivity;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.FlurryHelper;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Payment;
import jp.co.prirevia.manabook.api.models.Question;

/**
 * Parent zone dialog
 */

public class ParentZoneDialogFragment extends DialogFragment implements View.OnClickListener {

    private Context context;
    private EventBus mBus;
    private ManabookCache manabookCache;

    private ImageButton backButton;
    private ImageButton activitiesButton;
    private ImageButton newsfeedButton;
    private ImageButton statisticsButton;
    private ImageButton settingsButton;
    private Button subscribeButton;

    private TextView title;
    private TextView activitiesLabel;
    private TextView statisticsLabel;
    private TextView settingsLabel;
    private TextView subscribeTitle;
    private TextView subscribeSubtitle;
    private TextView subscribeValue;

    private View view;

    ArrayList<BookActivity> activitiesList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache handle is opened here and closed again in onDestroyView, so both the activity
        // lookup below and any later use must fall within that span.
        manabookCache = ManabookCache.getCache(App.get(), "kidintdb");
        context = getActivity();
        mBus = EventBus.getInstance();

        // STYLE_NO_FRAME with a fullscreen no-title theme makes the dialog cover the whole screen
        // without dialog chrome.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);

        // With cancel disabled, the back key and outside touches do not close the dialog; the back
        // button's fade-out path in onClick is what dismisses it.
        setCancelable(false);

        // The child is looked up by the id stored in preferences, and each of its activity ids is
        // resolved to a cached BookActivity in the same order, giving the list handed to
        // ActivitiesDialogFragment.
        ChildProfile childProfile = manabookCache.get(Preferences.getCurrentChildId(App.get()), ChildProfile.class);

        activitiesList = new ArrayList<>();

        for (String id : childProfile.getActivitiesIds()) {
            activitiesList.add(manabookCache.get(id, BookActivity.class));
        }

        BookDataManager.printList(activitiesList);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog framework adds the returned view itself.
        view = inflater.inflate(R.layout.parent_world_fragment, container, false);

        // initViews must run first, because setViewsFont, resizeViews and the text-size code below
        // all use the fields it fills.
        initViews(view);
        Typeface typeface = LayoutUtils.getCookiesNewTypeface(context);
        setViewsFont(typeface);
        Display display = LayoutUtils.getScreenDisplay(getActivity());
        resizeViews(display, new Point());

        int width = LayoutUtils.getScreenWidth(context);

        // Tablets get larger label text. A density-1 tablet wider than 1024 pixels, for example
        // 1280, also gets a 35sp subscribe button. On phones only screens 480 pixels wide or less
        // change the button, shrinking it to 14sp.
        if (Utils.isTablet(context)) {
            activitiesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            statisticsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            settingsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            subscribeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            subscribeSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            subscribeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            if (Utils.getScreenDensity(context) == 1 && (width > 1024)) {
                subscribeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
            }
        } else {
            if (width <= 480) {
                subscribeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }

        // The 1000 ms fade-in is the counterpart of the 300 ms fade-out in fadeOut.
        YoYo.with(Techniques.FadeIn).duration(1000).playOn(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached here, after onCreateView has filled the button fields.
        setButtonsOnClickListener();

        // Offline, the error text is shown at once because no service request is made, so no
        // payment event will update the label.
        if (Utils.hasInternet(getActivity())) {
            executeGetPaymentHistory();
        } else {
            subscribeValue.setText(getResources().getString(R.string.settings_paymentdate_error));

        }
    }

    @Override
    public void onClick(View v) {
        // Child dialogs are shown on the activity's fragment manager, so they stack above this
        // dialog instead of replacing it.
        FragmentManager fm = getActivity().getSupportFragmentManager();

        switch (v.getId()) {
            case R.id.parentworld_back_button:
                fadeOut(view);
                break;
            case R.id.parentworld_activities_button:
                new ActivitiesDialogFragment(activitiesList, ActivitiesDialogFragment.FROM_SETTINGS).show(fm, ActivitiesDialogFragment.class.getSimpleName());

                break;
            case R.id.parentworld_settings_button:
                new SettingsDialogFragment().show(fm, SettingsDialogFragment.class.getSimpleName());
                break;
            case R.id.parentworld_statistics_button:
                FlurryHelper.logMenuEvent(getActivity(), "statistics");

                // The statistics dialog opens only if none with its tag is already present and the
                // activity is not finishing, so quick repeated taps cannot stack two copies.
                Fragment fragmentByTag = fm.findFragmentByTag(StatisticsDialog.TAG);
                String currentChildId = Preferences.getCurrentChildId(getActivity());

                if (fragmentByTag == null && !getActivity().isFinishing())
                    StatisticsDialog.newInstance(currentChildId).show(fm, StatisticsDialog.TAG);
                break;
            case R.id.parentworld_subscribe_button:
                App.showSubscribeDialog(getActivity(), true);
                break;
        }
    }

    /**
     * Builds a BookActivity keyed by the question id, taking the book id and name from the book
     * and the title and description from the question.
     */
    private BookActivity fromQuestionToActivity(Question question, Book book) {
        BookActivity activity = new BookActivity(question.getId());
        activity.setBookId(book.getId());
        activity.setBookTitle(book.getName());
        activity.setDescription(question.getDescription());
        activity.setActivityTitle(question.getTitle());
        return activity;
    }

    /**
     * Fades the view from fully opaque to transparent over 300 ms. The dialog is dismissed only
     * when the animation ends, so the fade is visible before the view goes away.
     */
    private void fadeOut(final View view) {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(300);
        view.setAnimation(fadeOut);
        view.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void initViews(View view) {
        subscribeButton = (Button) view.findViewById(R.id.parentworld_subscribe_button);

        backButton = (ImageButton) view.findViewById(R.id.parentworld_back_button);
        activitiesButton = (ImageButton) view.findViewById(R.id.parentworld_activities_button);
        newsfeedButton = (ImageButton) view.findViewById(R.id.parentworld_newsfeed_button);
        statisticsButton = (ImageButton) view.findViewById(R.id.parentworld_statistics_button);
        settingsButton = (ImageButton) view.findViewById(R.id.parentworld_settings_button);

        title = (TextView) view.findViewById(R.id.parentworld_title);
        activitiesLabel = (TextView) view.findViewById(R.id.parentworld_activities_title);
        statisticsLabel = (TextView) view.findViewById(R.id.parentworld_statistics_title);
        settingsLabel = (TextView) view.findViewById(R.id.parentworld_settings_title);
        subscribeTitle = (TextView) view.findViewById(R.id.parentworld_subscribe_title);
        subscribeSubtitle = (TextView) view.findViewById(R.id.parentworld_subscribe_subtitle);
        subscribeValue = (TextView) view.findViewById(R.id.parentworld_subscribe_value);
    }

    private void setViewsFont(Typeface font) {
        title.setTypeface(font);
        activitiesLabel.setTypeface(font);
        statisticsLabel.setTypeface(font);
        settingsLabel.setTypeface(font);
        subscribeTitle.setTypeface(font);
        subscribeButton.setTypeface(font);
    }

    /**
     * The subscribe button is always resized with 25 and 15. The four image buttons use 18 and 25
     * on tablets of extra-high density or more, and 15 and 25 otherwise.
     */
    private void resizeViews(Display display, Point size) {
        LayoutUtils.resizeView(subscribeButton, display, size, 25, 15);
        if (Utils.isTablet(getActivity()) && getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            LayoutUtils.resizeView(activitiesButton, display, size, 18, 25);
            LayoutUtils.resizeView(newsfeedButton, display, size, 18, 25);
            LayoutUtils.resizeView(statisticsButton, display, size, 18, 25);
            LayoutUtils.resizeView(settingsButton, display, size, 18, 25);
        } else {
            LayoutUtils.resizeView(activitiesButton, display, size, 15, 25);
            LayoutUtils.resizeView(newsfeedButton, display, size, 15, 25);
            LayoutUtils.resizeView(statisticsButton, display, size, 15, 25);
            LayoutUtils.resizeView(settingsButton, display, size, 15, 25);
        }
        // For the "pt" language setting the subscribe button gets a second resize with the same
        // values on every screen 480 pixels wide or less and on every non-tablet. Only wider
        // tablets skip it.
        if (Preferences.getLanguage(getActivity()).toString().equals("pt")) {
            int width = LayoutUtils.getScreenWidth(context);
            if (width <= 480) {
                LayoutUtils.resizeView(subscribeButton, display, size, 25, 15);
            } else if (!Utils.isTablet(context)){
                if (width > 480) {
                    LayoutUtils.resizeView(subscribeButton, display, size, 25, 15);
                }
            }
        }
    }

    /**
     * All six buttons share this fragment as listener, and onClick tells them apart by view id.
     */
    private void setButtonsOnClickListener() {
        backButton.setOnClickListener(this);
        activitiesButton.setOnClickListener(this);
        newsfeedButton.setOnClickListener(this);
        statisticsButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
    }

    // EVENT BUS RECEIVER
    // Get payment event
    @Subscribe
    public void onPaymentHistoryLoaded(PaymentHistoryEvent event) {
        Date date = new Date();
        // 0: no active subscription, 1: subscription with expiration date, 2: endless subscription
        int flag = 0;
        Payment activePayment = null;

        for (int i = 0; i < event.getPayments().size(); i++) {
            if (event.getPayments().get(i).isActive() && (event.getPayments().get(i).getExpiration() != null)) {
                if (event.getPayments().get(i).isActive() && (event.getPayments().get(i).getExpiration().getTime() >= date.getTime())) {
                    flag = 1;
                    activePayment = event.getPayments().get(i);
                    date = event.getPayments().get(i).getLastPayment();
                }
            } else if (event.getPayments().get(i).isActive() &&
                    ((event.getPayments().get(i).getProduct().getProductId().equals("mirelio_endless_subscription")) ||
                            (event.getPayments().get(i).getProduct().getProductId().equals("com.mirelio.mirelioEndlessSubscription.1"))
                    )) {
                flag = 2;
            }
        }

        if (flag == 0) {
            subscribeValue.setText(getResources().getString(R.string.settings_paymentdate_error));
        } else if (flag == 1) {
            // Flag 1 guarantees activePayment was set in the loop, so it is not null here. Its
            // expiration is shown as day/month/four-digit year.
            DateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
            subscribeValue.setText(formatDate.format(activePayment.getExpiration()));
        } else if (flag == 2) {
            subscribeValue.setText(getResources().getString(R.string.settings_paymentdate_endless));

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keep the subscriber off the bus
        // while the fragment is paused. A payment event posted during that time does not reach it.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the cache opened in onCreate, balancing that getCache call.
        ManabookCache.closeCache(manabookCache);
    }


    /**
     * Starts MireLioService with the "getPaymentHistory" action. This fragment does not wait for a
     * reply; it only updates the label when a PaymentHistoryEvent arrives through
     * onPaymentHistoryLoaded.
     */
    private void executeGetPaymentHistory() {
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("getPaymentHistory");
        getActivity().startService(intent);
    }
}
