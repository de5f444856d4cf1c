/*
 * Shows a full-screen dialog that cannot be cancelled, listing a set of book activities. The list
 * comes from the constructor, or after the system recreates the dialog it is rebuilt from ids
 * saved in onSaveInstanceState and read back from the cache opened in onCreate. onViewCreated
 * gives each activity a cover bitmap if it has none, writes each one to the cache, sorts by status
 * and passes the same list and cache to BookActivitiesAdapter, which changes that list in place.
 * The event bus is registered only between onResume and onPause. Dismissing posts a
 * BackToLastPageEvent, and the cache is closed in onDestroy.
 */
package com.mirelio.application.parent.zone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.bookplayer.last.page.BookDataManager;
import com.mirelio.application.comparators.ActivityStatusComparator;
import com.mirelio.application.events.BackToLastPageEvent;
import com.mirelio.application.events.EmptyActivitiesListEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.models.BookActivity;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.BitmapUtilities;
import com.mirelio.application.utils.LayoutUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.Book;

public class ActivitiesDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "ActivitiesDialogFragment";
    public static final int FROM_BOOKPLAYER = 0;
    public static final int FROM_SETTINGS = 1;


    private Context context;
    private View view;
    private ImageButton backButton;

    private TextView noActivitiesText;
    private ArrayList<BookActivity> bookActivities;
    private ProgressBar progressBar;

    private int from;

    private EventBus mBus;

    //DATAMODEL
    private ManabookCache mCache;

    /**
     * Used when the system recreates the fragment; bookActivities stays null, which onCreate takes
     * as the sign to restore from saved ids.
     */
    public ActivitiesDialogFragment(){}

    /**
     * Duplicates are dropped using BookActivity's equals and hashCode; for example [A, B, A]
     * becomes two entries. The caller's own list is changed in place and its order is lost, which
     * the sort in onViewCreated restores by status.
     */
    public ActivitiesDialogFragment(ArrayList<BookActivity> bookActivities, int from) {
        //CLEAR THE DUPLICATES
        Set<BookActivity> hs = new HashSet<>();
        hs.addAll(bookActivities);
        bookActivities.clear();
        bookActivities.addAll(hs);

        this.bookActivities = bookActivities;
        this.from = from;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // Sends a started-service request to load the current child profile; nothing here waits
        // for it to finish.
        executeLoadCurrentChildProfile();

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentBackgroundFullscreenStyle);

        setCancelable(false);

        mBus = EventBus.getInstance();

        // This one handle is shared with the adapter and closed in onDestroy.
        mCache = ManabookCache.getCache(App.get(), "kidintdb");

        //RECREATED BY THE SYSTEM: RELOAD THE SHOWN ACTIVITIES FROM THE CACHE
        if (bookActivities == null) {
            bookActivities = new ArrayList<>();
            for (String id : savedInstanceState.getStringArrayList("activityIds"))
                bookActivities.add(mCache.get(id, BookActivity.class));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> ids = new ArrayList<>();
        for (BookActivity activity : bookActivities)
            ids.add(activity.getId());
        outState.putStringArrayList("activityIds", ids);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activities_dialog_fragment, container, false);

        backButton = (ImageButton) view.findViewById(R.id.activities_back_button);
        noActivitiesText = (TextView) view.findViewById(R.id.activities_no_activities);
        TextView title = (TextView) view.findViewById(R.id.activities_title);


        title.setTypeface(LayoutUtils.getCookiesNewTypeface(context));
        noActivitiesText.setTypeface(LayoutUtils.getCookiesNewTypeface(context));

        progressBar = (ProgressBar) view.findViewById(R.id.loading_dialog);

        // The whole dialog fades in over 500 ms.
        YoYo.with(Techniques.FadeIn)
                .duration(500)
                .playOn(view);

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView activities = (ListView) view.findViewById(R.id.activities_listview);

        backButton.setOnClickListener(this);

        BookDataManager.printList(bookActivities);

        for(BookActivity activity : bookActivities) {

            // A cover is built only once per activity; activities already DONE also get the done
            // treatment of the cover at this point.
            if (activity.getBookCoverPage() == null) {

                activity.setBookCoverPage(BitmapUtilities.getRoundedCornerBitmap(
                        BitmapUtilities.getBitmapFromResource(mCache.get(activity.getBookId(), Book.class), mCache, getContext()), Color.WHITE,
                        50, 20, getActivity()));

                if(activity.getActivityStatus().equals(BookActivity.Status.DONE)) {

                    activity.setBookCoverPage(BitmapUtilities.setActivityBookCoverDone(
                            activity.getBookCoverPage(), context));

                }
            }

            BookDataManager.printList(bookActivities);

            //UPDATE CACHE
            mCache.update(activity);

        }

        // The adapter gets this exact list instance, so its in-place changes are what
        // onSaveInstanceState later saves.
        if (bookActivities.size() > 0) {

            //SORT BY DONE OR NOT DONE
            Collections.sort(bookActivities, new ActivityStatusComparator());

            //LOAD ADAPTER
            activities.setAdapter(new BookActivitiesAdapter(getContext(), R.layout.activities_list_item, bookActivities, getActivity(), mCache));
       }
        else {
            // TEXT TO SAY NO ACTIVITIES
           noActivitiesText.setVisibility(View.VISIBLE);
       }

       // The loading indicator is hidden in both branches.
       progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The back button does not dismiss at once; fadeOut dismisses when its animation ends.
        if (v.getId() == R.id.activities_back_button) {
            fadeOut(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register and unregister must stay paired in resume and pause, so bus events reach this
        // dialog only while it is in front.
        mBus.register(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ManabookCache.closeCache(mCache);

    }

    /**
     * Simple fade out animation for the dialog.
     */
    private void fadeOut(View fadeView) {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0); // from alpha 1 (opaque) to alpha 0 (transparent)
        fadeOut.setDuration(300); //set duration in milliseconds

        /** set animation according to the created one above.*/
        fadeView.setAnimation(fadeOut);
        /** start animation */
        fadeView.startAnimation(fadeOut);

        /** set animation listener to dismiss the dialog when anim has finished execution */
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    @Subscribe
    public void onEmptyActivitesListEvent(EmptyActivitiesListEvent event) {
        noActivitiesText.setVisibility(View.VISIBLE);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        mBus.post(new BackToLastPageEvent());

    }

    /*
    * MANAGER
    * */
    private void executeLoadCurrentChildProfile() {
        Intent mireLioServIntent = new Intent(getActivity(), MireLioService.class);
        mireLioServIntent.setAction("loadCurrentChildProfile");

        getActivity().startService(mireLioServIntent);
    }

}
