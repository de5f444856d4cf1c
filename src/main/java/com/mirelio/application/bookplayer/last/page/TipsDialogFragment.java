/*
 * Shows a full-screen dialog that steps through a list of tip questions one at a time, showing
 * each tip's bitmap, playing its voice resource and marking the current position in a row of dots.
 * The constructor removes duplicate questions, onCreate loads one bitmap per tip from the cache,
 * and onCreateView builds the dots and shows the first tip. Next and previous clicks move
 * currentPosition, goToTip redraws the image, sound and dots, and hideButtons fades the navigation
 * buttons at the ends of the list. One MediaPlayer serves every playback path and is stopped and
 * released when the dialog closes, and closing posts BackToLastPageEvent on the event bus.
 */
package com.mirelio.application.bookplayer.last.page;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.events.BackToLastPageEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.utils.BitmapUtilities;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.nineoldandroids.animation.Animator;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.Resource;

public class TipsDialogFragment extends DialogFragment implements View.OnClickListener {
    private LinearLayout viewPagerCountDots;
    private Button backButton, nextButton, previousButton;
    private TextView title;
    private EventBus eventBus;
    private ImageView[] dots;
    private int dotsCount;
    private MediaPlayer mediaPlayer;
    private ManabookCache manabookCache;
    private ImageView imageContainer;
    private LinearLayout imageRootContainer;
    /**
     * Direction of the latest navigation click: true for next, false for previous. hideButtons
     * combines it with currentPosition to pick which button to fade.
     */
    private boolean forwards = false;
    /**
     * One bitmap per entry of tipsList at the same index, filled in onCreate, so currentPosition
     * indexes both lists.
     */
    private ArrayList<Bitmap> images = new ArrayList<Bitmap>();
    private int currentPosition = 0;
    private List<Question> tipsList = new ArrayList<>();

    /**
     * Duplicates are judged by Question's equals and hashCode and dropped through a HashSet, so
     * the order follows the set and not the input. For example, [A, B, A] becomes two entries. The
     * caller's list is cleared, refilled in place and kept by reference.
     */
    public TipsDialogFragment(List<Question> tips) {
        mediaPlayer = new MediaPlayer();
        Set<Question> set = new HashSet<Question>();
        set.addAll(tips);
        tips.clear();
        tips.addAll(set);
        tipsList = tips;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);
        eventBus = EventBus.getInstance();
        // The back key and outside touches do not close the dialog, so it closes only through the
        // back button, onPause or an explicit dismiss.
        setCancelable(false);
        manabookCache = ManabookCache.getCache(getActivity(), "kidintdb");
        // Bitmaps are loaded in tipsList order before any view exists, which keeps images aligned
        // with tipsList for configViews and goToTip.
        for (Question question : tipsList) {
            images.add(BitmapUtilities.getBitmapFromResource(question, manabookCache, getContext()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookplayer_lastpage_tips_dialog_fragment, container, false);
        initViews(view);
        setButtonsClickListeners(this);
        configViews();
        // The image area is resized through LayoutUtils.resizeView with 70, 70 on tablets and 60,
        // 60 on other devices.
        if (Utils.isTablet(getContext())) {
            LayoutUtils.resizeView(imageRootContainer, getActivity().getWindowManager().getDefaultDisplay(), new Point(), 70, 70);
        } else {
            LayoutUtils.resizeView(imageRootContainer, getActivity().getWindowManager().getDefaultDisplay(), new Point(), 60, 60);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog opens on the first tip, so the previous button starts faded out.
        fadeOutButton(previousButton);
    }

    private void initViews(View view) {
        backButton = (Button) view.findViewById(R.id.tips_dialog_back_button);
        viewPagerCountDots = (LinearLayout) view.findViewById(R.id.tips_dialog_viewpager_count_dots);
        nextButton = (Button) view.findViewById(R.id.tips_dialog_next_button);
        previousButton = (Button) view.findViewById(R.id.tips_dialog_previous_button);
        imageContainer = (ImageView) view.findViewById(R.id.tip_image_container);
        title = (TextView) view.findViewById(R.id.tips_dialog_title);
        imageRootContainer = (LinearLayout) view.findViewById(R.id.tip_image_root_container);
    }

    private void setButtonsClickListeners(View.OnClickListener onClickListener) {
        backButton.setOnClickListener(onClickListener);
        nextButton.setOnClickListener(onClickListener);
        previousButton.setOnClickListener(onClickListener);
        imageContainer.setOnClickListener(onClickListener);
    }

    private void configViews() {
        title.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));
        // One dot per tip, so dotsCount equals tipsList.size() and is also the bound hideButtons
        // checks against.
        dotsCount = tipsList.size();
        dots = new ImageView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(getActivity());
            dots[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bookplayer_lastpage_tips_unselected_dot));
            // LayoutParams sizes are raw pixels: each dot is 50 by 50 with 4 pixels on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(50, 50);
            params.setMargins(4, 0, 4, 0);
            viewPagerCountDots.addView(dots[i], params);
        }

        dots[currentPosition].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bookplayer_lastpage_tips_selected_dot));

        float density = getResources().getDisplayMetrics().density;
        // On screens with density 1 or lower, the dot row and every dot are resized again through
        // LayoutUtils, and the dots' side margins are changed.
        if (density <= 1) {
            LayoutUtils.resizeView(viewPagerCountDots, getActivity().getWindowManager().getDefaultDisplay(), new Point(), -2, 10);
            for (int i = 0; i < dotsCount; i++) {
                LayoutUtils.resizeView(dots[i], getActivity().getWindowManager().getDefaultDisplay(), new Point(), 10, 10);
                LayoutUtils.setViewMargins(dots[i], -10, 0, -10, 0);
            }
        }
        imageContainer.setImageBitmap(images.get(currentPosition));
        // The first tip's voice starts as soon as the views are configured.
        playSound(tipsList.get(currentPosition), tipsList.get(currentPosition).getVoice());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tips_dialog_back_button:
                stopSound();
                mediaPlayer.release();
                this.dismiss();
                break;
            case R.id.tips_dialog_next_button:
                forwards = true;
                showNextTip();
                break;
            case R.id.tips_dialog_previous_button:
                forwards = false;
                showPreviousTip();
                break;
            // Tapping the image replays the current tip's voice from the start, because playSound
            // resets the player before preparing it.
            case R.id.tip_image_container:
                playSound(tipsList.get(currentPosition), tipsList.get(currentPosition).getVoice());
                break;
        }

    }

    /**
     * Shows the tip at currentPosition: swaps the bitmap, restarts the narration, clears every dot
     * to unselected, then marks the one at currentPosition.
     */
    private void goToTip() {
        imageContainer.setImageBitmap(images.get(currentPosition));
        stopSound();
        playSound(tipsList.get(currentPosition), tipsList.get(currentPosition).getVoice());
        for (int i = 0; i < dotsCount; i++) {
            dots[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bookplayer_lastpage_tips_unselected_dot));
        }
        dots[currentPosition].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bookplayer_lastpage_tips_selected_dot));
    }

    private void showNextTip() {
        forwards = true;
        // At the last tip the position stays unchanged, but hideButtons still runs.
        if (currentPosition < tipsList.size() - 1) {
            currentPosition++;
            goToTip();
        }
        hideButtons();
    }

    private void showPreviousTip() {
        forwards = false;
        if (currentPosition > 0) {
            currentPosition--;
            goToTip();
        }
        hideButtons();
    }

    /**
     * Fades buttons only at the edges of the list. With three tips, next from 0 gives position 1
     * going forwards, so previous fades in. Next again gives 2, which equals dotsCount - 1, so
     * next fades out. Previous from 2 gives 1, which equals dotsCount - 2 going backwards, so next
     * fades in. Previous again gives 0, so previous fades out.
     */
    private void hideButtons() {
        if (currentPosition == 0 && !forwards) {
            fadeOutButton(previousButton);
        }
        if (currentPosition == 1 && forwards) {
            fadeInButton(previousButton);
        }
        if (currentPosition == dotsCount - 1 && forwards) {
            fadeOutButton(nextButton);
        }
        if (currentPosition == dotsCount - 2 && !forwards) {
            fadeInButton(nextButton);
        }
    }

    /**
     * Exceptions from stop or reset, such as those thrown when the player is in a state that does
     * not allow them, are caught and only logged.
     */
    private void stopSound() {
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
        } catch (Exception e) {
            Log.e("GDC", "Exception while stopping tip narration sound: " + e);
        }
    }

    /**
     * Runs a one-second fade-out. When it ends or is cancelled, the button is made invisible and
     * unclickable so it cannot be tapped while transparent.
     */
    private void fadeOutButton(final Button button) {
        YoYo.with(Techniques.FadeOut).duration(1000).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (button.getVisibility() != View.INVISIBLE) {
                    button.setClickable(false);
                    button.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                button.setClickable(false);
                button.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(button);
    }

    /**
     * The button is made visible and clickable when the one-second fade-in starts, so the
     * animation can be seen, and both are set again when it ends.
     */
    private void fadeInButton(final Button button) {
        YoYo.with(Techniques.FadeIn).duration(1000).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (button.getVisibility() == View.INVISIBLE) {
                    button.setClickable(true);
                    button.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                button.setClickable(true);
                button.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(button);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cache opened in onCreate, which both the bitmaps and the voice attachments
        // were read from.
        ManabookCache.closeCache(manabookCache);
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
        stopSound();
        mediaPlayer.release();
        this.dismiss();
    }


    /**
     * Register event bus
     */
    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Tells bus subscribers to return to the last page each time the dialog goes away.
        super.onDismiss(dialog);
        eventBus.post(new BackToLastPageEvent());
    }


    /**
     * Helper used to reset the player and set the
     * given resource as its data source, then play it.
     */
    private void playSound(ManabookModel manabookModel, Resource resource) {
        try {
            synchronized (mediaPlayer) {
                // reset returns the player to its idle state, which setDataSource requires.
                // prepare is synchronous, so start runs only after the data is loaded.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                setMediaPlayerData(manabookModel, resource);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (IOException e) {
            Log.e("TAG", "Error loading sound", e);
        } catch (ManabookNotFoundException e) {
            Log.e("TAG", "Sound not found", e);
        }

    }

    private void setMediaPlayerData(ManabookModel model, Resource resource) throws IOException {
        // The cached attachment stream is cast to FileInputStream to get a file descriptor.
        // MediaPlayer does not need the descriptor open after setDataSource returns, so the stream
        // is closed right away.
        FileInputStream fis = (FileInputStream) manabookCache.getAttachment(model, resource);
        mediaPlayer.setDataSource(fis.getFD());
        fis.close();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        stopSound();
        mediaPlayer.release();
    }
}
