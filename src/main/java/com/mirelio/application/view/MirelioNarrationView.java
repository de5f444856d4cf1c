package com.mirelio.application.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.MirelioOptionViewClickedEvent;
import com.mirelio.application.events.MirelioQuestionOptionsViewMediaPlayerStoppedEvent;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;

import java.io.FileInputStream;
import java.io.IOException;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Option;
import jp.co.prirevia.manabook.api.models.Resource;

/**
 * Custom view of a question option
 */
public class MirelioNarrationView extends LinearLayout implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    /**
     * Event bus
     */
    private EventBus eventBus;

    /**
     * Context of this view
     */
    private Context context;

    /**
     * View references
     */
    private TextView textView;
    private ImageView leftImageView;
    private ImageView rightImageView;

    /**
     * Option represented by this view
     */
    private Option option;

    /**
     * Media player to play option's voices;
     */
    public MediaPlayer mediaPlayer;

    /**
     * Cache the option's sound attachments are read from
     */
    private ManabookCache manabookCache;

    /**
     * Registering on the bus lets every option view receive the stop event sent when the question
     * title is clicked.
     */
    public MirelioNarrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        inflate(getContext(), R.layout.mirelio_sound_indicator_linear_layout, this);
        eventBus = EventBus.getInstance();
        eventBus.register(this);

        // Sound attachments are read from the "kidintdb" cache.
        manabookCache = ManabookCache.getCache(context, "kidintdb");

        // initViews must run first because configViews uses textView.
        initViews();
        configViews();
    }

    /**
     * Initializes view references
     */
    private void initViews(){
        leftImageView = (ImageView) findViewById(R.id.left_image_view);
        rightImageView = (ImageView) findViewById(R.id.right_image_view);
        textView = (TextView) findViewById(R.id.text_view);

    }

    /**
     * Configures the views, to have special fonts or other configurations
     */
    private void configViews(){
        textView.setTypeface(LayoutUtils.getCookiesNewTypeface(context));
        textView.setOnClickListener(this);

    }

    /**
     * Method to set the option of this view
     * @param option Option object
     */
    public void setOption(Option option) {
        this.option = option;
        textView.setText(this.option.getDescription());

        // The listener stays attached until the text wraps. Single-line text keeps it running on
        // every layout pass.
        final ViewTreeObserver treeObserver = textView.getViewTreeObserver();

        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            /* This is for trigger the method when the view is inflated completely, so then we can get the actual number of lines and modify the text size  */
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {

                if(textView.getLineCount() > 1){ //If the text occupies more than a line
                    // Removed before resizing so the relayout caused by the new size does not
                    // shrink it again. The removal call needs API 16, hence TargetApi.
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (Utils.isTablet(context)){
                        // setTextSize(float) is in sp: 20 on tablets, 12 otherwise.
                        textView.setTextSize(20);
                    }
                    else{
                        textView.setTextSize(12);
                    }
                }
            }
        });
    }

    /**
     * When the user clicks in the option view we send an event to a subscriber
     * @param view View that is clicked
     */
    @Override
    public void onClick(View view) {
        // Posts this view so the subscriber knows which option was chosen.
        eventBus.post(new MirelioOptionViewClickedEvent(this));
    }

    /**
     * Plays the sound of this view's option
     */
    public void playSound() {
        // Nothing plays until setOption has been called.
        if (option != null) {
            playSound(option, option.getVoice(), this);
            showSoundBars();
        }
    }

    /**
     * Plays a given sound resource of a model
     *
     * @param data         Data to play the sound
     * @param sound        Sound resource
     * @param soundOnCompletionListener Listener to subscribe on sound completion
     */
    private void playSound(ManabookModel data, Resource sound, MediaPlayer.OnCompletionListener soundOnCompletionListener) {
        try {
            // setMediaPlayer must have supplied a player first. The lock is the player itself, so
            // views given the same player do not interleave stop, reset and prepare.
            synchronized (mediaPlayer) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // reset returns the player to idle, which setDataSource requires. Order matters:
                // reset, listener, source, prepare, start.
                mediaPlayer.reset();
                mediaPlayer.setOnCompletionListener(soundOnCompletionListener);
                setMediaPlayerData(data, sound);
                // prepare is synchronous and blocks the caller until the source is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();

                showSoundBars();
            }
        } catch (IOException ioException) {
            // Load failures are only logged, and the player stays unprepared.
            Log.e("TAG", "Error loading sound", ioException);
        } catch (ManabookNotFoundException e) {
            Log.e("TAG", "Sound not found", e);
        }
    }

    /**
     * Sets media player data source
     *
     * @param data  Data to play the sound
     * @param sound Sound resource
     * @throws IOException
     */
    private void setMediaPlayerData(ManabookModel data, Resource sound) throws IOException {
        // getAttachment must return a FileInputStream here, otherwise the cast throws.
        FileInputStream fileInputStream = (FileInputStream) manabookCache.getAttachment(data, sound);
        mediaPlayer.setDataSource(fileInputStream.getFD());
        // Closing the stream once setDataSource has returned is allowed because the player has its
        // own reference to the descriptor.
        fileInputStream.close();
    }

    /**
     * Makes sound indicator bars visible on the left and right side of the textview
     */
    private void showSoundBars(){
        leftImageView.setVisibility(VISIBLE);
        rightImageView.setVisibility(VISIBLE);
    }

    /**
     * After audio stops, hide the indicator bars
     */
    private void hideSoundBars(){
        // INVISIBLE keeps the bars' width, so the text does not shift when they hide.
        leftImageView.setVisibility(INVISIBLE);
        rightImageView.setVisibility(INVISIBLE);
    }

    /**
     * Shows this view with the selected option background
     */
    public void setOptionAsChecked(){
        textView.setBackgroundResource(R.drawable.question_option_selected_shape);
    }

    /**
     * Restores the default option background and hides the indicator bars
     */
    public void setOptionAsUnchecked(){
        textView.setBackgroundResource(R.drawable.question_option_shape);
        hideSoundBars();
    }

    /**
     * Method to set an external self media player to play the option's sound
     * @param mediaPlayer Media player to play sounds
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer ){
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * When the sound finishes we hide the indicator bars
     * @param mediaPlayer Media player
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only the view that last started the player gets this call, since playSound replaces the
        // completion listener.
        hideSoundBars();
    }

    /**
     * When some clicks in the question title we stop the media player, so every option will receive this too.
     * @param questionOptionsViewMediaPlayerStoppedEvent User clicked in question title
     */
    @Subscribe
    public void questionTitleClicked(MirelioQuestionOptionsViewMediaPlayerStoppedEvent questionOptionsViewMediaPlayerStoppedEvent){
        if(mediaPlayer!=null) {
            // stop then reset leaves the player idle. The next playSound starts again from reset.
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        hideSoundBars();
    }

    /**
     * Returns the option of this view
     * @return Option of this view
     */
    public Option getOption() {
        return option;
    }

}
