/*
 * One selectable, rounded image standing for a question Option. setOption loads the option's image
 * from a ManabookCache, and a click is posted to the EventBus as a
 * MirelioSelectableImageViewClickedEvent. The enclosing options view then calls setOptionAsChecked
 * or setOptionAsUnchecked and playSound. The MediaPlayer is not created here: setMediaPlayer must
 * supply one, shared with sibling options, before playSound runs, and a
 * MirelioQuestionOptionsViewMediaPlayerStoppedEvent stops whatever that player is playing.
 */
package com.mirelio.application.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.joooonho.SelectableRoundedImageView;
import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.MirelioQuestionOptionsViewMediaPlayerStoppedEvent;
import com.mirelio.application.events.MirelioSelectableImageViewClickedEvent;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;

import java.io.FileInputStream;
import java.io.IOException;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Option;
import jp.co.prirevia.manabook.api.models.Resource;

public class MirelioSelectableImageView extends RelativeLayout implements View.OnClickListener {
    private SelectableRoundedImageView imageContainer;
    private Context context;

    /**
     * Track of the option that this view contains.
     */
    private Option option;
    private ManabookCache manabookCache;
    public MediaPlayer mediaPlayer;
    private EventBus eventBus;

    public MirelioSelectableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(getContext(), R.layout.mirelio_selectable_image_view, this);

        // Opens the cache named "kidintdb", which later serves both the option's image and its
        // voice attachment.
        manabookCache = ManabookCache.getCache(context, "kidintdb");

        eventBus = EventBus.getInstance();
        eventBus.register(this);

        // Find reference to the needed views.
        imageContainer = (SelectableRoundedImageView) findViewById(R.id.mirelio_selectable_image_view_image_container);

        // The whole layout is the click target, not only the image container.
        setOnClickListener(this);
    }

    /**
     * Needs option set: setOption is the only caller, so passing a null Option fails on
     * option.getImage(). Software layering is applied before the image is loaded.
     */
    private void configViews() {
        imageContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        Utils.setImageFromResource(getContext(), manabookCache, imageContainer, option,
            option.getImage(), false);
    }

    /**
     * Sets the option of this view.
     */
    public void setOption(Option option) {
        this.option = option;
        configViews();
    }

    @Override
    public void onClick(View v) {
        eventBus.post(new MirelioSelectableImageViewClickedEvent(this));
    }

    /**
     * Set this option view as checked.
     */
    public void setOptionAsChecked() {
        // Checked and unchecked differ only in border colour, login_orange versus transparent; the
        // image itself is unchanged.
        imageContainer.setBorderColor(ContextCompat.getColor(context, R.color.login_orange));
    }

    /**
     * Set this option view as unchecked.
     */
    public void setOptionAsUnchecked() {
        imageContainer.setBorderColor(ContextCompat.getColor(context, R.color.transparent));
    }

    /**
     * Plays the option's voice, if it has one.
     */
    public void playSound() {
        // An option without a voice leaves the shared player untouched, so a sound still playing
        // from another option keeps playing.
        if (option.hasVoice()) {
            playSound(option, option.getVoice());
        }
    }

    private void playSound(ManabookModel model, Resource resource) {
        try {
            // Locks on the shared player so views sharing it cannot interleave their stop, reset
            // and prepare steps; if setMediaPlayer was never called, this fails with
            // NullPointerException.
            synchronized (mediaPlayer) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // reset returns the player to idle, the only state from which setDataSource is
                // allowed, so it must run even when nothing was playing.
                mediaPlayer.reset();
                setMediaPlayerData(model, resource);
                // prepare loads synchronously on the calling thread before start; a load failure
                // ends in the IOException log below with no sound.
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (IOException ex) {
            Log.e("TAG", "Error loading sound", ex);
        } catch (ManabookNotFoundException ex) {
            Log.e("TAG", "Sound not found", ex);
        }
    }

    private void setMediaPlayerData(ManabookModel model, Resource resource) throws IOException {
        // The cache's attachment stream is cast to FileInputStream to get a file descriptor. The
        // finally closes it even when setDataSource throws, and the player does not need the
        // descriptor once setDataSource has returned.
        FileInputStream fileInputStream = (FileInputStream) manabookCache.getAttachment(model, resource);

        try {
            mediaPlayer.setDataSource(fileInputStream.getFD());
        } finally {
            fileInputStream.close();
        }
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Subscribe
    public void questionTitleClicked(MirelioQuestionOptionsViewMediaPlayerStoppedEvent event) {
        // Every option view sharing this player receives the event, so the same player may be
        // stopped and reset once per view.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    public Option getOption() {
        return option;
    }

    public void clearImageView() {
        // Resource id 0 makes the ImageView drop its drawable, leaving the option blank.
        imageContainer.setImageResource(0);
    }

    // Leaves the bus with its screen: a closed screen's view handles no more events
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        eventBus.unregister(this);
    }
}
