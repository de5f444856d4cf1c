/*
 * Text-style counterpart of the image options view: three MirelioNarrationView children share one
 * MediaPlayer and are driven by MirelioOptionViewClickedEvent from the app-wide EventBus. On a
 * click it posts a QuestionOptionSelectedEvent carrying either the clicked view's Option, whose
 * sound it also plays, or a value carried by the event itself. It then stops the question title
 * player and checks the clicked view while unchecking the others. Views must be inflated and found
 * before the shared player is handed out, and setOptions fills the three views in order.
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
import com.mirelio.application.events.MirelioOptionViewClickedEvent;
import com.mirelio.application.events.QuestionOptionSelectedEvent;
import com.mirelio.application.utils.LayoutUtils;
import com.squareup.otto.Subscribe;

import jp.co.prirevia.manabook.api.models.Option;

public class MirelioQuestionOptionsView extends LinearLayout {
    private MirelioNarrationView viewOption1;
    private MirelioNarrationView viewOption2;
    private MirelioNarrationView viewOption3;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private EventBus eventBus;
    private MirelioNarrationView[] optionViews;
    private MediaPlayer questionTitleMediaPlayer;

    public MirelioQuestionOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.mirelio_question_options_view, this);

        eventBus = EventBus.getInstance();
        eventBus.register(this);
        initViews();
        configViews();
        // Created after initViews so it holds the found views, not the null fields they start as.
        optionViews = new MirelioNarrationView[]{viewOption1, viewOption2, viewOption3};
    }

    private void initViews() {
        viewOption1 = (MirelioNarrationView) findViewById(R.id.options_view_option1);
        viewOption2 = (MirelioNarrationView) findViewById(R.id.options_view_option2);
        viewOption3 = (MirelioNarrationView) findViewById(R.id.options_view_option3);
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
    public void optionClicked(MirelioOptionViewClickedEvent event) {
        // isOption picks the source of the answer: when true, the clicked view's Option is sent
        // and its voice played; otherwise the event's own value is sent and nothing is played.
        if (event.isOption()) {
            eventBus.post(new QuestionOptionSelectedEvent(event.getView().getOption()));
            event.getView().playSound();
        } else {
            eventBus.post(new QuestionOptionSelectedEvent(event.getValue()));
        }
        // Any exception from stop is logged and swallowed, and hideSoundBars still runs
        // afterwards, so the sound bars are hidden even when stopping fails.
        if (questionTitleMediaPlayer != null) {
            try {
                questionTitleMediaPlayer.stop();
            } catch (Exception e) {
                Log.e("", "Exception while stopping questionTitleMediaPlayer");
            }
            QuestionSelectorDialogFragment.hideSoundBars();
        }
        // Runs in both branches, so the event must always carry a view; its id decides which of
        // the three gets checked.
        for (MirelioNarrationView optionView : optionViews) {
            if (event.getView().getId() ==
                    optionView.getId()) {
                optionView.setOptionAsChecked();
            } else {
                optionView.setOptionAsUnchecked();
            }
        }
    }

    /**
     * Only clears the checked state; the views keep their options and content.
     */
    public void cleanView() {
        viewOption1.setOptionAsUnchecked();
        viewOption2.setOptionAsUnchecked();
        viewOption3.setOptionAsUnchecked();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setExternalMediaPlayer(MediaPlayer questionTitleMediaPlayer) {
        this.questionTitleMediaPlayer = questionTitleMediaPlayer;
    }

    /**
     * The option player is stopped and reset whenever it is non-null, whether or not it is
     * playing; the title player is only reset.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        if (questionTitleMediaPlayer != null) {
            questionTitleMediaPlayer.reset();
        }
    }

    /**
     * Each option's height is set through LayoutUtils.resizeViewHeight from the activity's screen
     * display, passing 9 for all three.
     */
    public void resizeOptionsViews(Activity activity) {
        LayoutUtils.resizeViewHeight(viewOption1, LayoutUtils.getScreenDisplay(activity),
                new Point(), 9);
        LayoutUtils.resizeViewHeight(viewOption2, LayoutUtils.getScreenDisplay(activity),
                new Point(), 9);
        LayoutUtils.resizeViewHeight(viewOption3, LayoutUtils.getScreenDisplay(activity),
                new Point(), 9);
    }

    // Leaves the bus with its screen: a closed screen's view handles no more events
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        eventBus.unregister(this);
    }
}
