package com.mirelio.application.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirelio.application.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Handles a {@link View} to represent status about one of two main actions: <ul> <li> Record a voice
 * into a file. <li> Play a voice from a file. </ul> These actions are exclusive, during recording no
 * play action is allowed and vice-versa. The view should be completely rendered and inflated since it
 * will be used in this class to find the ProgressBar {@link android.R.id#progress}, and the
 * TextView
 * {@link android.R.id#text1} to show the time passed or the percentage remaining of the recording
 * time and properly show the recording progress in the view as soon as
 * {@link VoiceStatusViewHandler#play(Uri)} or {@link VoiceStatusViewHandler#record(Uri, long)} is called.
 */
public class VoiceStatusViewHandler {

    /**
     * Tick interval in milliseconds for the progress updates.
     */
    private static final int UPDATE_INTERVAL = 100;
    private static final String TAG = VoiceStatusViewHandler.class.getSimpleName();

    private final View mStatusView;
    private final TextView mTimeView;
    private final ProgressBar mProgressBar;

    private StopCountDownTimer mTimer;
    private OnStopCallback mOnStopCallback;

    /**
     * @param view The view used to show recording status.
     */
    public VoiceStatusViewHandler(View view) {
        if (view == null) {
            throw new NullPointerException();
        }

        this.mStatusView = view;
        this.mProgressBar =
                (ProgressBar)view.findViewById(android.R.id.progress);
        this.mTimeView =
                (TextView)view.findViewById(android.R.id.text1);
    }

    /**
     * Start playing the recording data at the audio file path.
     *
     * @param data The Uri of the audio data stream to be played.
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public synchronized void play(Uri data) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Ends any running playback or recording first, so only one action runs at a time.
        stop();

        MediaPlayer mPlayer = new MediaPlayer();

        ParcelFileDescriptor fd = mStatusView.getContext().getContentResolver()
                .openFileDescriptor(data, "r");
        mPlayer.setDataSource(fd.getFileDescriptor());
        mPlayer.prepare();
        mPlayer.start();

        // The player must be prepared before this point, because the timer takes its length from
        // getDuration.
        mTimer = new PlayerCountDownTimer(mPlayer); //Duration of mediaPlayer
        mTimer.start();

        mStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Start playing the recording data at the audio file path.
     *
     * @param filePath The path of the audio data stream to be played.
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public synchronized void play(String filePath) throws IllegalArgumentException,
            IllegalStateException, IOException {
        stop();

        MediaPlayer mPlayer = new MediaPlayer();

        mPlayer.setDataSource(filePath);
        mPlayer.prepare();
        mPlayer.start();

        mTimer = new PlayerCountDownTimer(mPlayer); //Duration of mediaPlayer
        mTimer.start();

        mStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Start recording data into an audio file path. Once completed the data stream will be written to
     * the file passed.
     * <p>
     * The recording will last until {@link VoiceStatusViewHandler#stop()} is called or after
     * {@code maxDuration} is reached.
     *
     * @param data The Uri of the audio data stream to be recorded.
     * @param maxDurationMillis The time the recording should last before automatically being stopped.
     * @throws IllegalStateException
     * @throws IOException
     */
    public synchronized void record(Uri data, long maxDurationMillis) throws IllegalStateException,
            IOException {
        stop();

        MediaRecorder mRecorder = new MediaRecorder();
        // MediaRecorder requires this order: audio source, output format, output file and encoder,
        // then prepare and start.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        ParcelFileDescriptor fd = mStatusView.getContext().getContentResolver()
                .openFileDescriptor(data, "w");
        mRecorder.setOutputFile(fd.getFileDescriptor());

        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        mRecorder.prepare();
        mRecorder.start();

        // When maxDurationMillis runs out, onFinish ends the recording.
        mTimer = new RecordingCountDownTimer(mRecorder, maxDurationMillis);
        mTimer.start();

        mStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Start recording data into an audio file path. Once completed the data stream will be written to
     * the file passed.
     * <p>
     * The recording will last until {@link VoiceStatusViewHandler#stop()} is called or after
     * {@code maxDuration} is reached.
     *
     * @param filePath The path of the audio data stream to be recorded.
     * @param maxDurationMillis The time the recording should last before automatically being stopped.
     * @throws IllegalStateException
     * @throws IOException
     */
    public synchronized void record(String filePath, long maxDurationMillis) throws IllegalStateException,
            IOException {
        stop();

        MediaRecorder mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(filePath);

        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        mRecorder.prepare();
        mRecorder.start();

        mTimer = new RecordingCountDownTimer(mRecorder, maxDurationMillis);
        mTimer.start();

        mStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Stop any action and reset UI state.
     */
    public synchronized void stop() {
        // The timer's stop cancels it, releases the player or recorder and calls the stop
        // callback. It also clears mTimer itself.
        if (mTimer != null) {
            mTimer.stop();
        }
        mTimer = null;

    }

    /**
     * @return {@code true} if no action is currently running.
     */
    public synchronized boolean isFree() {
        // hide clears mTimer when playback or recording ends on its own, so this turns true
        // without any stop call.
        return mTimer == null;
    }

    /**
     * Set this before any play or record call, because hide invokes the callback without a null
     * check.
     */
    public synchronized void setOnStopCallback(OnStopCallback onStopCallback) {
        this.mOnStopCallback = onStopCallback;
    }

    /**
     * Gets the duration of the file.
     *
     * @param filePath The path of the file to be loaded.
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public long getDuration(String filePath) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Returns 0 for a null or empty path. The duration is in milliseconds as reported by
        // MediaPlayer.
        MediaPlayer mPlayer = new MediaPlayer();
        long duration = 0L;
        if (TextUtils.isEmpty(filePath)) return duration;
        File file = new File(filePath);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            mPlayer.reset();
            mPlayer.setDataSource(fis.getFD());
            mPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "IOException Cannot load the audio file: ", e);
        } finally {
            try {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // closing it here does not affect the duration read below.
                if (fis != null) fis.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException Failed to close descriptor", e);
            }
        }

        // This line is reached even when loading failed, because the IOException above is only
        // logged.
        duration = mPlayer.getDuration();
        mPlayer.release();
        return duration;
    }

    public interface OnStopCallback {
        void onStopCallback();
    }

    /**
     * Base class for the recording and playback of supported file audio data.
     */
    private abstract static class StopCountDownTimer extends CountDownTimer {
        public StopCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Ends the action early: cancels the countdown and releases the player or recorder.
         */
        public abstract void stop();
    }

    /**
     * CountDownTimer which shows its progress on the MediaPlayer progress bar.
     */
    private class PlayerCountDownTimer extends StopCountDownTimer {
        private final String TIMER_FORMAT =
                mStatusView.getContext().getString(R.string.bookplayer_recordplayer_timerformat);
        private final MediaPlayer mPlayer;
        private final long mCountdownDuration;
        private boolean released =false;

        public PlayerCountDownTimer(MediaPlayer mediaPlayer) {
            // The countdown lasts as long as the clip, so onFinish fires about when playback ends.
            super(mediaPlayer.getDuration(), UPDATE_INTERVAL);
            this.mPlayer = mediaPlayer;
            this.mCountdownDuration = mediaPlayer.getDuration();

            // For playback the text is set only here; onTick moves only the progress bar.
            mTimeView.setText(R.string.bookplayer_recordplayer_title_status_recording);
        }

        @Override
        public void onFinish() {
            hide();
        }

        /**
         * Progress is the elapsed percentage. Example: a 10000 ms clip with 2500 ms left gives 100
         * - 25 = 75.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // Calculate progress of the timer
            long progress = 100 - (millisUntilFinished * 100 / mCountdownDuration);
            long minutes = millisUntilFinished / 1000 / 60;
            long seconds = millisUntilFinished / 1000 % 60;
            long centiseconds = millisUntilFinished % 1000 / 100;

            int progressReduced = (int)progress;

            // Change progress bar in view
            mProgressBar.setProgress(progressReduced);
        }

        @Override
        public void stop() {
            cancel();
            hide();
        }

        private void hide() {
            // released prevents a second stop and release when both onFinish and stop reach this
            // point.
            if (!released) {
                // mTimer is cleared under the handler lock, so isFree, play, record and stop all
                // see the end consistently.
                synchronized (VoiceStatusViewHandler.this) {
                    mTimer = null;
                    mOnStopCallback.onStopCallback();
                }
                mPlayer.stop();
                mPlayer.release();
                released = true;
            }
        }
    }

    /**
     * CountDownTimer which shows its progress on the MediaRecorder progress bar.
     */
    private class RecordingCountDownTimer extends StopCountDownTimer {
        private final String TIMER_FORMAT =
                mStatusView.getContext().getString(R.string.bookplayer_recordplayer_timerformat);
        private final MediaRecorder mRecorder;
        private final long mCountdownDuration;
        private boolean released = false;

        public RecordingCountDownTimer(MediaRecorder mediaRecorder, long countdownDuration) {
            super(countdownDuration, UPDATE_INTERVAL);
            this.mRecorder = mediaRecorder;
            this.mCountdownDuration = countdownDuration;
        }

        @Override
        public void onFinish() {
            hide();
        }

        /**
         * Example: a 60000 ms limit with 15000 ms left gives progress 75.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // Calculate progress of the timer
            long progress = 100 - (millisUntilFinished * 100 / mCountdownDuration);
            long minutes = millisUntilFinished / 1000 / 60;
            long seconds = millisUntilFinished / 1000 % 60;
            // Example: 65400 ms left gives 1, 5 and 4 for minutes, seconds and the centiseconds
            // field.
            long centiseconds = millisUntilFinished % 1000 / 100;

            // Change text and progress bars in view
            String text = String.format(Locale.getDefault(), TIMER_FORMAT, minutes, seconds, centiseconds, progress);
            mTimeView.setText(text);
            // For recording the bar shows the remaining share, 25 in the example above, while
            // playback shows the elapsed share.
            mProgressBar.setProgress(100 - (int) progress);
        }

        @Override
        public void stop() {
            cancel();
            hide();
        }

        private void hide() {
            if (!released) {
                synchronized (VoiceStatusViewHandler.this) {
                    mTimer = null;
                    mOnStopCallback.onStopCallback();
                }
                // The recorder is stopped only after the callback has run, both on timeout and on
                // a manual stop.
                mRecorder.stop();
                mRecorder.release();
                released = true;
            }
        }
    }
}
