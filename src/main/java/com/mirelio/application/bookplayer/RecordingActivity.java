/*
 * Runs a page-by-page recording screen for one book. onCreate reads the book id and start page
 * from the intent and loads the book's page list from the cache, and onResume shows a
 * RecordingFragment for the current page. The next and previous buttons move one page within
 * bounds by swapping in a fragment tagged with the book id and page number. The record-audio
 * permission is checked when a new page fragment is made and again when a fragment reports a
 * denial through the listener set in onAttachFragment. Appboy sessions follow onStart and onStop,
 * and in-app messages follow onResume and onPause.
 */
package com.mirelio.application.bookplayer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.appboy.Appboy;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.mirelio.application.R;
import com.mirelio.application.dialogs.RecordPremissionDialog;
import com.mirelio.application.utils.PermissionUtil;
import com.mirelio.application.utils.Preferences;

import java.util.List;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Page;

public class RecordingActivity extends FragmentActivity implements RecordingFragment.OnPermissionDeniedListener{

    private static final String TAG = "RecordingActivity";

    private String mBookId;
    private int mRecentPageNumber;

    /**
     * Intent keys: the book id to look up in the cache, and an int page index that defaults to 0.
     */
    public final static String EXTRA_BOOK_ID = "book_id";
    public final static String EXTRA_PAGE = "page_id";

    RecordingFragment recordingFragment;
    List<Page> pages;

    private boolean mUseFragments = true;
    private int mCurrentPage;
    private int mPagesCount;

    /**
     * Request code passed to requestPermissions for the record-audio prompt.
     */
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.record_activity);
        Intent intent = getIntent();
        mBookId = intent.getStringExtra(EXTRA_BOOK_ID);
        ManabookCache manabookCache = ManabookCache.getCache(this, "kidintdb");
        // The book has to be in the cache, since its page list is read without a check; the page
        // count is fixed from that list.
        Book book = manabookCache.get(mBookId, Book.class);
        pages = book.getPages();
        mPagesCount = pages.size();
        // Used directly as an index into pages, so it must lie between 0 and mPagesCount - 1.
        mRecentPageNumber = getIntent().getIntExtra(EXTRA_PAGE, 0);
        // Only the page list is kept past this point, so the cache is closed straight away.
        ManabookCache.closeCache(manabookCache);
    }

    private void checkRecordAudioPermission(){
        // Both the asking case and the previously denied case lead to the system prompt; the
        // disabled case shows a dialog instead, and a grant is stored in preferences.
        PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO, new PermissionUtil.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                showPermissionDialog();
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                onPermissionAsk();
            }

            @Override
            public void onPermissionDisabled() {
                RecordPremissionDialog.newInstance(R.string.register_info_alert_title, R.string.record_permission_denied).show(getSupportFragmentManager(), "recordPremissionDialog");
            }

            @Override
            public void onPermissionGranted(){
                Preferences.setRecordPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO, true);
            }
        });
    }

    private void showPermissionDialog(){
        ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
    }

    @Override
    public void onResume() {

        super.onResume();

        if( mUseFragments )
        {
            // Rebuilds the last page shown, which is needed because onSaveInstanceState removes
            // the fragment.
            changeFragment( mRecentPageNumber );
        }
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);
    }

    private void changeFragment( int pageNum )
    {
        // Stored so that the next onResume returns to this page.
        mRecentPageNumber = pageNum;
        String pageId = pages.get(mRecentPageNumber).getId();
        FragmentTransaction trans = getSupportFragmentManager()
                .beginTransaction();

        // The tag joins book id and page number, e.g. book "b1" page 2 gives
        // "RecordingActivityb1_2"; a fragment found under it is reused with its state, otherwise a
        // new one is created.
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag( TAG + mBookId + "_" + pageNum );
        if( oldFragment == null )
        {
            recordingFragment = new RecordingFragment();
            recordingFragment = RecordingFragment.newInstance( mBookId, pageId, pageNum );
        }
        else
        {
            recordingFragment = (RecordingFragment)oldFragment;
        }

        // The fragment gets the application context, not the activity.
        recordingFragment.setmContext(getApplicationContext());
        trans.replace(R.id.recording_fragment, recordingFragment, TAG + mBookId + "_" + pageNum);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.commit();

        synchronized( this )
        {
            mCurrentPage = pageNum;
        }
        // Only for a page shown anew: back from the permission dialog, the screen asks no more
        if (oldFragment == null) {
            checkRecordAudioPermission();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle state)
    {
        // The shown fragment is removed before state is saved, so the framework does not restore
        // it, and onResume builds it again from mRecentPageNumber. The commit must come before
        // super, because committing after state is saved throws IllegalStateException.
        if( mUseFragments )
        {
            FragmentTransaction trans = getSupportFragmentManager()
                    .beginTransaction();
            trans.remove(getSupportFragmentManager().findFragmentById(
                    R.id.recording_fragment));
            trans.commit();
        }
        super.onSaveInstanceState(state);
    }

    public void onNextPageClick( View view )
    {
        // With 5 pages and mCurrentPage 4, nextPage is 5, which is not below 5, so nothing
        // happens.
        int nextPage = mCurrentPage + 1;
        if( nextPage < mPagesCount )
            changeFragment(nextPage);
    }

    public void onPreviousPageClick( View view )
    {
        // On page 0 the check fails and the page stays.
        if( mCurrentPage - 1 >= 0)
            changeFragment(mCurrentPage - 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opened here is closed in onStop.
        Appboy.getInstance(this).openSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Appboy.getInstance(this).closeSession(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Pairs with the registration in onResume.
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
    }

    @Override
    public void onPermissionDenied() {
        checkRecordAudioPermission();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Runs for every attached fragment, including ones reused by tag or restored, so each gets
        // this activity as its denial listener whether or not changeFragment created it.
        if(fragment instanceof RecordingFragment){
            RecordingFragment recordingFragment = (RecordingFragment) fragment;
            recordingFragment.setOnPermissionDeniedListener(this);
        }
    }
}
