/*
 * Holds the controls for recording one page, with the book loaded from the cache. onCreate reads
 * the arguments, works out the recording path for the current child and loads the book, and
 * onCreateView binds the page and the three buttons. The two flags mIsRecording and mIsPlaying,
 * together with whether the recording file exists, drive every button state in updateButtons.
 * Start calls set the flags only when the handler accepts the work, and onStopCallback clears them
 * when it ends. Pausing the fragment always stops any recording or playback.
 */
package com.mirelio.application.bookplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirelio.application.R;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.utils.VoiceStatusViewHandler;

import java.io.IOException;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Page;

/**
 * Shows one page of a book (its illustration and text) and lets the child record their own voice
 * reading it, listen to the recording, record it again or delete it. The recording is stored at
 * {@link Utils#getVoiceRecordingPath(Context, String, String, String)}, where the book player
 * plays it instead of the narration when the recorded voice is selected.
 * <p>
 * {@link RecordingActivity} turns the pages, one fragment per page.
 */
public class RecordingFragment extends Fragment implements View.OnClickListener, VoiceStatusViewHandler.OnStopCallback {

    private static final String TAG = "RecordingFragment";

    /**
     * Keys written by newInstance and read back in onCreate; the arguments bundle is kept when the
     * system recreates the fragment.
     */
    private static final String ARG_BOOK_ID = "bookId";
    private static final String ARG_PAGE_ID = "pageId";
    private static final String ARG_PAGE_NUM = "pageNum";

    // A recording stops by itself after this time
    private static final long MAX_RECORDING_DURATION = 60 * 1000;

    /**
     * Set either by setmContext or, if that was not called first, by onAttach with the application
     * context.
     */
    private Context mContext;
    private OnPermissionDeniedListener mListener;

    private String mBookId;
    private String mPageId;
    private int mPageNum;
    /**
     * Read once in onCreate, so the recording path stays tied to the child that was current when
     * the fragment was created.
     */
    private String mChildId;
    private String mRecordingPath;

    private ManabookCache mCache;
    private Book mBook;

    private ImageButton mRecordButton;
    private ImageButton mPlayButton;
    private ImageButton mDeleteButton;
    private VoiceStatusViewHandler mVoiceStatusViewHandler;

    /**
     * Both are cleared together in onStopCallback, so they stay correct only if every stop reaches
     * that callback.
     */
    private boolean mIsRecording = false;
    private boolean mIsPlaying = false;

    public interface OnPermissionDeniedListener {
        void onPermissionDenied();
    }

    public static RecordingFragment newInstance(String bookId, String pageId, int pageNum) {
        RecordingFragment fragment = new RecordingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BOOK_ID, bookId);
        args.putString(ARG_PAGE_ID, pageId);
        args.putInt(ARG_PAGE_NUM, pageNum);
        fragment.setArguments(args);
        return fragment;
    }

    public void setmContext(Context context) {
        mContext = context;
    }

    public void setOnPermissionDeniedListener(OnPermissionDeniedListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built with newInstance, which always sets the arguments.
        mBookId = getArguments().getString(ARG_BOOK_ID);
        mPageId = getArguments().getString(ARG_PAGE_ID);
        mPageNum = getArguments().getInt(ARG_PAGE_NUM);
        mChildId = Preferences.getCurrentChildId(mContext);
        mRecordingPath = Utils.getVoiceRecordingPath(mContext, mBookId, mPageId, mChildId);

        // Opened here and closed in onDestroy; the book is read once and reused by onCreateView.
        mCache = ManabookCache.getCache(mContext, "kidintdb");
        mBook = mCache.get(mBookId, Book.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recording_fragment, container, false);
        // mPageNum is a zero-based index into the book's pages, so the label adds one: index 0 of
        // a 12-page book reads as page 1 of 12.
        Page page = mBook.getPage(mPageNum);
        int pageCount = mBook.getPages().size();

        ImageView pageImage = (ImageView) rootView.findViewById(R.id.recording_page_image);
        // When the page has no image, the ImageView keeps whatever the layout gives it.
        if (page.hasImage()) {
            Utils.setImageFromResource(mContext, mCache, pageImage, mBook, page.getImage(), false);
        }

        TextView pageText = (TextView) rootView.findViewById(R.id.recording_page_text);
        pageText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The preference defaults to true, so text is upper-cased unless the setting was turned
        // off.
        if (isUppercase()) {
            pageText.setText(page.getSubtitle().toUpperCase());
        } else {
            pageText.setText(page.getSubtitle());
        }

        TextView pageNumber = (TextView) rootView.findViewById(R.id.recording_page_number);
        pageNumber.setText(getString(R.string.recording_page_number, mPageNum + 1, pageCount));

        mRecordButton = (ImageButton) rootView.findViewById(R.id.recording_record_button);
        mPlayButton = (ImageButton) rootView.findViewById(R.id.recording_play_button);
        mDeleteButton = (ImageButton) rootView.findViewById(R.id.recording_delete_button);
        mRecordButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);

        // The fragment registers as the stop callback, so the handler can reset the flags and
        // buttons when a recording or playback ends.
        mVoiceStatusViewHandler = new VoiceStatusViewHandler(rootView.findViewById(R.id.recording_status));
        mVoiceStatusViewHandler.setOnStopCallback(this);

        // The first state comes only from whether a recording file already exists, because both
        // flags start false.
        updateButtons();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the page (or the screen) ends the recording or the playback
        stopVoice();
    }

    @Override
    public void onDestroy() {
        // Nulling the field makes a second call do nothing.
        super.onDestroy();
        if (mCache != null) {
            ManabookCache.closeCache(mCache);
            mCache = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Record and play each act as a toggle on their own flag. Delete first stops any activity,
        // so the file is no longer in use, and then refreshes, because a missing file hides play
        // and delete.
        switch (view.getId()) {
            case R.id.recording_record_button:
                if (mIsRecording) {
                    stopVoice();
                } else {
                    startRecording();
                }
                break;
            case R.id.recording_play_button:
                if (mIsPlaying) {
                    stopVoice();
                } else {
                    startPlaying();
                }
                break;
            case R.id.recording_delete_button:
                stopVoice();
                deleteRecording();
                updateButtons();
                break;
        }
    }

    /**
     * Called by the {@link VoiceStatusViewHandler} when a recording or a playback ends, stopped or
     * after its time ran out.
     */
    @Override
    public void onStopCallback() {
        // Both flags are cleared whichever activity ended, because only one can be running at a
        // time.
        mIsRecording = false;
        mIsPlaying = false;
        // The callback can come when the fragment has no view; then only the flags are reset.
        if (getView() != null) {
            getView().findViewById(R.id.recording_status).setVisibility(View.GONE);
            updateButtons();
        }
    }

    private void startRecording() {
        // Permission is checked on every press. When it is missing, the listener handles it and
        // nothing is recorded.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (mListener != null) {
                mListener.onPermissionDenied();
            }
            return;
        }

        // Stops playback first so the two never overlap.
        stopVoice();
        try {
            // A new recording replaces the previous one of this page
            mVoiceStatusViewHandler.record(mRecordingPath, MAX_RECORDING_DURATION);
            // Set only after record returns without throwing, so a failed start leaves the flag
            // false.
            mIsRecording = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot record the voice", e);
            // A failed start can leave a partial file behind; deleting it keeps the play and
            // delete buttons hidden.
            deleteRecording();
            Toast.makeText(getActivity(), R.string.error_tryagain, Toast.LENGTH_SHORT).show();
        }
        updateButtons();
    }

    private void startPlaying() {
        // Without a file there is nothing to play, and the click is ignored.
        if (!hasRecording()) {
            return;
        }

        stopVoice();
        try {
            mVoiceStatusViewHandler.play(mRecordingPath);
            mIsPlaying = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot play the recording", e);
            Toast.makeText(getActivity(), R.string.error_tryagain, Toast.LENGTH_SHORT).show();
        }
        updateButtons();
    }

    /**
     * Stops the recording or the playback in progress, if any.
     */
    private void stopVoice() {
        // The handler is null before onCreateView, for example when onPause comes first; a free
        // handler means there is nothing to stop.
        if (mVoiceStatusViewHandler == null || mVoiceStatusViewHandler.isFree()) {
            return;
        }
        // Captured before stopping, because the stop can report back through onStopCallback, which
        // clears mIsRecording.
        boolean wasRecording = mIsRecording;
        try {
            mVoiceStatusViewHandler.stop();
        } catch (RuntimeException e) {
            // MediaRecorder fails to stop when nothing was recorded yet: drop the empty file
            Log.e(TAG, "Failed to stop", e);
            if (wasRecording) {
                deleteRecording();
            }
            // Calls the callback directly on failure so the flags and buttons reset as if the
            // handler had reported the stop.
            onStopCallback();
        }
    }

    /**
     * Keyed by the same book, page and child ids as mRecordingPath.
     */
    private void deleteRecording() {
        Utils.deleteVoiceRecording(mContext, mBookId, mPageId, mChildId);
    }

    private boolean hasRecording() {
        return Utils.existVoiceRecording(mContext, mBookId, mPageId, mChildId);
    }

    /**
     * While recording, play is shown but disabled and delete is disabled; while playing, record
     * and delete are disabled. With no file and no recording, play and delete are hidden.
     */
    private void updateButtons() {
        boolean hasRecording = hasRecording();

        mRecordButton.setImageResource(mIsRecording ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_btn_speak_now);
        mRecordButton.setContentDescription(getString(mIsRecording ? R.string.recording_stop
                : R.string.recording_record));
        mRecordButton.setEnabled(!mIsPlaying);

        mPlayButton.setImageResource(mIsPlaying ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        mPlayButton.setContentDescription(getString(mIsPlaying ? R.string.recording_stop
                : R.string.recording_play));
        mPlayButton.setEnabled(hasRecording && !mIsRecording);
        // INVISIBLE rather than GONE keeps the space of the hidden buttons in the layout.
        mPlayButton.setVisibility(hasRecording || mIsRecording ? View.VISIBLE : View.INVISIBLE);

        mDeleteButton.setEnabled(hasRecording && !mIsRecording && !mIsPlaying);
        mDeleteButton.setVisibility(hasRecording || mIsRecording ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Read on every call, so a change to the setting shows the next time the view is created.
     */
    private boolean isUppercase() {
        return mContext.getSharedPreferences(BookPlayerActivity.PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .getBoolean(BookPlayerActivity.PREFERENCES_UPPERCASE_MODE, true);
    }
}
