/*
 * Highlights the lines of a Phrase in a TextView word by word, in step with a MediaPlayer's
 * playback position. The constructor wraps the phrase into screen-width lines and sets the span of
 * the first word. Then run repeats rounds. In each round the worker posts a Runnable to the view
 * and blocks on subtitleView. On the UI thread, that Runnable advances the line and word indices
 * from the player position, colors the current word and notifies the worker. The Runnable
 * interrupts the thread once playback stops, the words or lines run out, or it throws, and that
 * ends run.
 */
package com.mirelio.application.karaoke;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.mirelio.application.R;
import com.mirelio.application.utils.LayoutUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class KaraokeThread extends Thread {
    /**
     * Karaoke subtitle view
     */
    private final TextView subtitleView;

    /**
     * Use to store the current state of the karaoke
     */
    public static volatile boolean pause = false;
    /**
     * Karaoke phrase
     */
    private final Phrase phrase;

    /**
     * Will change value to upperCase or lowerCase the text
     */
    private final boolean isInUpperCase;

    /**
     * Media player to get the current position when playing of the voice
     */
    private MediaPlayer voiceMediaPlayer;

    /**
     * Index of the phrase line currently displayed
     */
    private int countPhrases = 0;

    /**
     * Index of the word currently highlighted
     */
    private int countWords = 0;

    /**
     * Start position in a phrase
     * End position in a phrase
     */
    private int startPos = 0, endPos = 0;

    /**
     * SpannableString to format the text
     */
    private SpannableString wordToSpan;

    /**
     * Text that will be displayed
     */
    private String subtitleText;

    /**
     * Used to calculate the size of one phrase and to resolve the highlight color
     */
    private Context context;

    /**
     * This arraylist is used for displaying each single phrase data
     */
    private ArrayList<String> phraseArrayList;

    public KaraokeThread(TextView subtitleView, MediaPlayer voiceMediaPlayer, Phrase phrase, boolean upperCase, Context context) {
        super("Karaoke Thread");
        if (subtitleView == null)
            throw new NullPointerException("subtitleView null");

        if (voiceMediaPlayer == null)
            throw new NullPointerException("voiceMediaPlayer null");

        this.subtitleView = subtitleView;
        this.voiceMediaPlayer = voiceMediaPlayer;
        this.phrase = phrase;
        this.isInUpperCase = upperCase;
        this.context = context;
        // The first word spans [0, length) of the first line. The phrase needs at least one word,
        // because get(0) on an empty list throws.
        this.endPos = startPos + phrase.getWords().get(countWords).getValue().length();

        // The index math below assumes these lines hold the words in order, separated by single
        // spaces.
        phraseArrayList = phrase.getSizePhrase(LayoutUtils.getScreenMaxCharacters(context));
    }

    @Override
    public void run() {
        // pause is static, so every instance shares it, and it is read only here, before each
        // outer round. If it is already true, run returns without posting anything.
        while (!pause && !isInterrupted()) {
            final AtomicBoolean stop = new AtomicBoolean(false);

            while (!stop.get() && !this.isInterrupted()) {
                // Each round gets a fresh flag that tells the worker whether this round's Runnable
                // has already run, so its notify is not lost.
                final AtomicBoolean wait = new AtomicBoolean(true);

                this.subtitleView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (KaraokeThread.this) {
                                // countPhrases is checked as well because the line switch below
                                // can move it past the last line.
                                if (!stop.get() && voiceMediaPlayer.isPlaying() &&
                                        (countWords < phrase.getWords().size() && countPhrases < phraseArrayList.size())) {

                                    if (isInUpperCase) {
                                        subtitleText = phraseArrayList.get(countPhrases).toUpperCase();
                                    } else {
                                        subtitleText = phraseArrayList.get(countPhrases);
                                    }

                                    wordToSpan = new SpannableString(subtitleText);

                                    // When the word does not fit on the current line, move to the
                                    // next line and restart at column 0. For example, in "hello
                                    // there" (length 11) a next word "friend" at [12,18) becomes
                                    // [0,6) on the next line. The switch shows on the next round,
                                    // since subtitleText still holds the old line.
                                    if (endPos > subtitleText.length()){
                                        countPhrases++;
                                        startPos = 0;
                                        endPos = startPos + phrase.getWords().get(countWords).getValue().length();
                                    }

                                    // Once the player passes the current word's end time, step to
                                    // the next word, but never past the last one. startPos skips
                                    // the single separating space, so "hello" at [0,5) is followed
                                    // by "there" at [6,11).
                                    if (voiceMediaPlayer.getCurrentPosition() > phrase.getWords().get(countWords).getEndTime() &&
                                            countWords < phrase.getWords().size() - 1) {
                                        countWords++;
                                        startPos = endPos + 1;
                                        endPos = startPos + phrase.getWords().get(countWords).getValue().length();
                                    }

                                    if (voiceMediaPlayer.getCurrentPosition() >= phrase.getWords().get(countWords).getStartTime() &&
                                            voiceMediaPlayer.getCurrentPosition() < phrase.getWords().get(countWords).getEndTime()) {

                                        // A word that has just run past the line end is not
                                        // colored this round, because the next round switches
                                        // lines first.
                                        if (endPos <= wordToSpan.length()) {
                                            // The SpannableString is rebuilt every round, so only
                                            // the current word carries the color.
                                            wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.app_dark_blue)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            subtitleView.setText(wordToSpan);
                                        }
                                    }
                                    // wait is cleared and the notify sent under subtitleView, the
                                    // same lock the worker checks wait under. So the worker either
                                    // sees false or is already waiting when the notify comes.
                                    synchronized (subtitleView) {
                                        subtitleView.notifyAll();
                                        wait.set(false);
                                    }
                                } else {
                                    // Voice paused or over, or no word left: the karaoke thread ends
                                    KaraokeThread.this.interrupt();
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception thrown here ends the thread the same way.
                            KaraokeThread.this.interrupt();
                        }
                    }
                });

                if (!stop.get()) {
                    synchronized (this.subtitleView) {
                        try {
                            // Waiting is skipped if the Runnable already ran. An interrupt from
                            // the Runnable either wakes this wait or makes it throw at once.
                            if (wait.get()) {
                                this.subtitleView.wait();
                            }
                        } catch (InterruptedException e) {
                            synchronized (this) {
                                stop.set(true);
                            }
                            // Catching InterruptedException clears the interrupt flag, and setting
                            // it again lets both loops exit.
                            interrupt(); // stopped for good, not only this round
                        }
                    }
                }
            }

            // Wakes any thread waiting on this thread object's monitor at the end of each outer
            // round.
            synchronized (this) {
                this.notifyAll();
            }
        }
    }


    /**
     * Before any round has built text, returns the current line with no highlight, cased like the
     * display. Afterwards it returns the last built SpannableString, even one not yet set on the
     * view.
     */
    public SpannableString getWordToSpan(){
        if (wordToSpan == null){
            if (isInUpperCase){
                return new SpannableString(phraseArrayList.get(countPhrases).toUpperCase());
            }else{
                return new SpannableString(phraseArrayList.get(countPhrases));
            }
        }else{
            return wordToSpan;
        }
    }
}
