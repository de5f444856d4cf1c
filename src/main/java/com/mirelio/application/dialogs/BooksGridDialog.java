/*
 * Full-screen dialog that lists the books for one age band, or every book for the recommended
 * band, in a grid of two or three columns. onCreate reads the band from the "bookAge" argument and
 * starts a book sync through the service. onCreateView binds the views with ButterKnife, shows the
 * progress child and sets the title for the band. While the fragment is resumed it is registered
 * on the event bus: a BooksSyncEvent fills the grid, and a ManabookException is only logged.
 * onConfigurationChanged switches the column count when the screen rotates.
 */
package com.mirelio.application.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirelio.application.R;
import com.mirelio.application.childprofile.ChildProfileBookListAdapter;
import com.mirelio.application.events.BooksSyncEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.models.Book;

public class BooksGridDialog extends DialogFragment {

    public static final String TAG = BooksGridDialog.class.getSimpleName();

    /**
     * Age-band codes passed as the "bookAge" argument. The same values drive the title switch and
     * the recommended-age filter in onBooksSync.
     */
    public static final int EXTRA_RECOMMENDED = 0;
    public static final int EXTRA_AGE_1_2 = 1;
    public static final int EXTRA_AGE_3_4 = 3;
    public static final int EXTRA_AGE_5_6 = 5;
    public static final int EXTRA_AGE_8 = 8;

    @BindView(R.id.child_resource_title)
    TextView mTitleView;

    @BindView(R.id.child_resource_icon)
    ImageView mAgeIcon;

    @BindView(R.id.child_resource_recycler)
    RecyclerView mRecyclerView;

    @BindView(R.id.child_resource_flipper)
    ViewFlipper mFlipper;

    @BindView(R.id.child_resource_progress)
    ProgressBar mProgressBar;

    /**
     * Default band, replaced in onCreate by the argument. Bundle.getInt returns 0, the recommended
     * band, when the key is absent.
     */
    int bookAge = EXTRA_AGE_3_4;

    private EventBus mBus;
    private GridLayoutManager layoutManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.child_resource_grid, container, false);
        ButterKnife.bind(this, view);

        // Views are only bound here, so they are set up after binding
        afterViewsLoad();
        afterViewsEvent();

        return view;
    }

    public BooksGridDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBus = EventBus.getInstance();
        bookAge = getArguments().getInt("bookAge");
        
        // Starts with two columns; afterViewsEvent and onConfigurationChanged later set 3 for
        // landscape and 2 for portrait.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        App.get().setCurrentActivity(getActivity());
        // The sync starts as soon as the fragment is created, and its result arrives later as a
        // bus event.
        loadBookAge();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A bare FrameLayout is the first content; DialogFragment later replaces it with the view
        // returned by onCreateView.
        FrameLayout frameLayout = new FrameLayout(getActivity());

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(frameLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The fullscreen flag hides the status bar. Together with the transparent background and
        // MATCH_PARENT size, this lets the grid layout cover the whole screen.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return dialog;
    }

    void afterViewsLoad() {
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/CookiesNew.ttf");

        mTitleView.setTypeface(type);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only from onResume to onPause, so sync events posted while the dialog
        // is not resumed are not delivered to it.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @OnClick(R.id.btn_back)
    public void onBackClick() {
        this.dismiss();
    }

    public void loadBookAge() {
        // Only starts a sync; the books appear once onBooksSync receives the event.
        executeSyncBooks();
    }

    void afterViewsEvent() {

        // The progress bar stays in view until onBooksSync switches the flipper to the recycler.
        mFlipper.setDisplayedChild(mFlipper.indexOfChild(mProgressBar));

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager.setSpanCount(3);
        } else {
            layoutManager.setSpanCount(2);
        }

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mAgeIcon.setImageResource(R.drawable.blue_k);

        // Picks the title for each band and hides the age icon for the recommended band. A code
        // that no case matches keeps the title text from the layout.
        switch (bookAge) {
            case EXTRA_RECOMMENDED:
                mTitleView.setText(getResources().getString(R.string.library_recommended_title));
                mAgeIcon.setVisibility(View.GONE);
                break;
            case EXTRA_AGE_1_2:
                mTitleView.setText(getResources().getString(R.string.library_ages_0_2_title));
                break;
            case EXTRA_AGE_3_4:
                mTitleView.setText(getResources().getString(R.string.library_ages_3_4_title));
                break;
            case EXTRA_AGE_5_6:
                mTitleView.setText(getResources().getString(R.string.library_ages_5_7_title));
                break;
            case EXTRA_AGE_8:
                mTitleView.setText(getResources().getString(R.string.library_ages_8_title));
                break;
        }
    }

    @Subscribe
    public void onBooksSync(BooksSyncEvent event) {

        mFlipper.setDisplayedChild(mFlipper.indexOfChild(mRecyclerView));

        List<Book> filter = new ArrayList<>();

        // A new adapter is built for every sync event, so each event replaces the whole list
        // shown.
        ChildProfileBookListAdapter mChildProfileBookListAdapter = new ChildProfileBookListAdapter(getActivity(),
                getActivity().getSupportFragmentManager());

        // The recommended band shows every synced book without filtering.
        if (bookAge == EXTRA_RECOMMENDED) {
            mChildProfileBookListAdapter.setData(event.getBooks());
        }

        else {
            // Each band code matches exactly one recommended-age tier: 1 to AGE_TIER_1, 3 to
            // AGE_TIER_2, 5 to AGE_TIER_3, 8 to AGE_TIER_4. For band 3, a book tagged AGE_TIER_2
            // is kept and one tagged AGE_TIER_1 is skipped. Any other band code produces an empty
            // list.
            for (Book book : event.getBooks()) {
                if (bookAge == EXTRA_AGE_1_2 && book.getRecommendedAge().equals(Book.RecommendedAge.AGE_TIER_1)) {
                    filter.add(book);
                }
                else if (bookAge == EXTRA_AGE_3_4 && book.getRecommendedAge().equals(Book.RecommendedAge.AGE_TIER_2)) {
                    filter.add(book);
                }
                else if (bookAge == EXTRA_AGE_5_6 && book.getRecommendedAge().equals(Book.RecommendedAge.AGE_TIER_3)) {
                    filter.add(book);
                }
                else if (bookAge == EXTRA_AGE_8 && book.getRecommendedAge().equals(Book.RecommendedAge.AGE_TIER_4)) {
                    filter.add(book);
                }
            }

            mChildProfileBookListAdapter.setData(filter);
        }

        mRecyclerView.setAdapter(mChildProfileBookListAdapter);
    }

    @Subscribe
    public void onBookSyncError(ManabookException exception) {
        // A failed sync is only logged at debug level. The flipper is not switched, so the
        // progress bar stays shown.
        Log.d(TAG, "Failed to sync books", exception);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Uses the same column rule as afterViewsEvent, three in landscape and two in portrait;
        // any other orientation value leaves the count as it was.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            layoutManager.setSpanCount(3);
            mRecyclerView.setLayoutManager(layoutManager);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            layoutManager.setSpanCount(2);
            mRecyclerView.setLayoutManager(layoutManager);
        }
    }

    private void executeSyncBooks() {
        // Asks the service to sync through the "syncBooks" action; the outcome comes back to
        // onBooksSync or onBookSyncError through the bus.
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("syncBooks");
        getActivity().startService(intent);
    }
}
