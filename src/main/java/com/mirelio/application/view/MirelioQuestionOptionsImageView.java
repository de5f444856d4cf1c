/*
 * Shows three image answer options for a question and coordinates them through the app-wide
 * EventBus. The constructor inflates the layout and finds the three MirelioSelectableImageView
 * children. It hands each of them the same MediaPlayer, so starting one option's sound resets
 * whatever another option was playing. A click on any option reaches optionClicked through the
 * bus, which re-posts the chosen Option as a QuestionOptionSelectedEvent and silences the question
 * title player given by setExternalMediaPlayer. It then plays the option's voice and moves the
 * checked border to the clicked view. setOptions must run before a click can play a sound, and
 * cleanView blanks the selection and images again.
 */
package com.mirelio.application.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.mirelio.application.R;
import com.mirelio.application.bookplayer.last.page.QuestionSelectorDialogFragment;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.MirelioSelectableImageViewClickedEvent;
import com.mirelio.application.events.QuestionOptionSelectedEvent;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;

import jp.co.prirevia.manabook.api.models.Option;

public class MirelioQuestionOptionsImageView extends LinearLayout {

    private MirelioSelectableImageView viewOption1;
    private MirelioSelectableImageView viewOption2;
    private MirelioSelectableImageView viewOption3;
    /**
     * One player owned by this container and lent to all three options; getMediaPlayer exposes it
     * and stopMediaPlayer stops it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private EventBus eventBus;
    private MirelioSelectableImageView[] optionViews;
    /**
     * Player for the question title, supplied from outside; it stays null until
     * setExternalMediaPlayer is called, and while null, clicks skip stopping it.
     */
    private MediaPlayer questionTitleMediaPlayer;

    public MirelioQuestionOptionsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must come before initViews, since findViewById only finds the option children once the
        // layout is inflated into this view.
        inflate(getContext(), R.layout.mirelio_question_options_image_view, this);

        eventBus = EventBus.getInstance();
        eventBus.register(this);
        initViews();
        configViews();
        // Built after initViews because the array copies the field values at this moment; built
        // any earlier, it would hold three nulls.
        optionViews = new MirelioSelectableImageView[]{viewOption1, viewOption2, viewOption3};
    }

    private void initViews() {
        viewOption1 = (MirelioSelectableImageView) findViewById(R.id.options_image_view_option1);
        viewOption2 = (MirelioSelectableImageView) findViewById(R.id.options_image_view_option2);
        viewOption3 = (MirelioSelectableImageView) findViewById(R.id.options_image_view_option3);
    }

    private void configViews() {
        viewOption1.setMediaPlayer(mediaPlayer);
        viewOption2.setMediaPlayer(mediaPlayer);
        viewOption3.setMediaPlayer(mediaPlayer);

    }

    /**
     * Sets the three options shown by this view.
     */
    public void setOptions(Option firstOption, Option secondOption, Option thirdOption) {
        viewOption1.setOption(firstOption);
        viewOption2.setOption(secondOption);
        viewOption3.setOption(thirdOption);
    }

    // Handles a click on an option: plays its sound and marks it as checked.
    @Subscribe
    public void optionClicked(MirelioSelectableImageViewClickedEvent event) {
        // The clicked view's Option, which setOptions gave it, is forwarded on the bus as the
        // selected answer before any sound handling.
        eventBus.post(new QuestionOptionSelectedEvent(event.getMirelioSelectableImageView().getOption()));
        // MediaPlayer.stop throws IllegalStateException when the player is in a state that cannot
        // be stopped. The catch only logs it, and the click still plays its sound and updates the
        // checks, but hideSoundBars is skipped in that case because it follows stop inside the
        // try.
        try {
            if (questionTitleMediaPlayer != null) {
                questionTitleMediaPlayer.stop();

                QuestionSelectorDialogFragment.hideSoundBars();
            }
        } catch (IllegalStateException e) {
            Log.e(MirelioQuestionOptionsImageView.class.getSimpleName(), "optionClicked exception", e);
        }

        event.getMirelioSelectableImageView().playSound();

        // Compares view ids rather than references: the view whose id matches the clicked one gets
        // the checked border and every other option is unchecked.
        for (MirelioSelectableImageView optionView : optionViews) {
            if (event.getMirelioSelectableImageView().getId() ==
                    optionView.getId()) {
                optionView.setOptionAsChecked();
            } else {
                optionView.setOptionAsUnchecked();
            }
        }
    }

    /**
     * Unchecks all three and removes their images, leaving the options blank until setOptions is
     * called again.
     */
    public void cleanView() {
        viewOption1.setOptionAsUnchecked();
        viewOption2.setOptionAsUnchecked();
        viewOption3.setOptionAsUnchecked();

        viewOption1.clearImageView();
        viewOption2.clearImageView();
        viewOption3.clearImageView();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setExternalMediaPlayer(MediaPlayer questionTitleMediaPlayer) {
        this.questionTitleMediaPlayer = questionTitleMediaPlayer;
    }

    /**
     * The option player is stopped only while playing, then reset to idle so the next playSound
     * can set a new data source; the title player is only reset, never stopped first.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        if (questionTitleMediaPlayer != null) {
            questionTitleMediaPlayer.reset();
        }
    }

    /**
     * Each option is resized against the activity's screen display with a fresh Point; tablets
     * pass 20 and 25 to LayoutUtils.resizeView, other devices pass 18 and 22.
     */
    public void resizeOptionsViews(Activity activity) {
        if (Utils.isTablet(getContext())) {
            LayoutUtils.resizeView(viewOption1, LayoutUtils.getScreenDisplay(activity),
                new Point(), 20, 25);
            LayoutUtils.resizeView(viewOption2, LayoutUtils.getScreenDisplay(activity),
                new Point(), 20, 25);
            LayoutUtils.resizeView(viewOption3, LayoutUtils.getScreenDisplay(activity),
                new Point(), 20, 25);
        } else {
            LayoutUtils.resizeView(viewOption1, LayoutUtils.getScreenDisplay(activity),
                new Point(), 18, 22);
            LayoutUtils.resizeView(viewOption2, LayoutUtils.getScreenDisplay(activity),
                new Point(), 18, 22);
            LayoutUtils.resizeView(viewOption3, LayoutUtils.getScreenDisplay(activity),
                new Point(), 18, 22);
        }
    }

    // Leaves the bus with its screen: a closed screen's view handles no more events
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        eventBus.unregister(this);
    }
}
