/*
 * Shows a timed celebration screen. It starts confetti, launches 18 to 24 balloons at random
 * delays, picks a title image by app language and an animal image by the category extra, then
 * stops the confetti and finishes after 4 seconds. The back button is ignored, so the timer is the
 * only way out. The event bus is registered only between onResume and onPause. On destroy, the
 * activity posts a dismiss event only when the question selector has no random questions left.
 */
package com.mirelio.application.bookplayer.last.page;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirelio.application.R;
import com.mirelio.application.events.CongratulationsEndEventDismiss;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;

import java.util.Random;

public class CongratulationsActivity extends Activity {

    private RelativeLayout container;
    private EventBus eventBus;
    private Activity activity;
    /**
     * Divisors of the container width that give a balloon's X. With width 1000, 1.1 gives about
     * 909 and 10 gives 100, so balloons span roughly 10% to 91% across.
     */
    private double[] xIndexes = {1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    private int[] balloonsColors = {R.drawable.blue_balloon, R.drawable.green_balloon, R.drawable.purple_balloon, R.drawable.red_balloon, R.drawable.yellow_balloon};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.congratulations_activity);
        activity = this;
        eventBus = EventBus.getInstance();

        // A null category is caught by the try block below and only logged; the animal keeps its
        // layout image.
        String category = getIntent().getExtras().getString("category");
        final Random random = new Random();
        int balloonsNumber = random.nextInt(7) + 18; // 18-24 balloons
        container = (RelativeLayout) findViewById(R.id.congratulations_container);

        final DropAnimationView dropAnimation = (DropAnimationView) findViewById(R.id.congratulations_confetti);
        dropAnimation.bringToFront();
        dropAnimation.setEnableRotationAnimation(true);
        dropAnimation.setDrawables(R.drawable.confetti_1, R.drawable.confetti_2, R.drawable.confetti_3, R.drawable.confetti_4, R.drawable.confetti_5);
        dropAnimation.setActivity(this);
        dropAnimation.startAnimation();

        ImageView congratulationsImage = (ImageView) findViewById(R.id.congratulations_title);
        ImageView animalImage =(ImageView) findViewById(R.id.congratulations_animal);
        // The animal is resized and padded only for these five exact screen sizes; any other size
        // keeps the layout's defaults.
        if (LayoutUtils.getScreenWidth(this) == 480 && LayoutUtils.getScreenHeight(this) == 320){
            LayoutUtils.resizeView(animalImage, LayoutUtils.getScreenDisplay(this), new Point(), 30, 40);
            animalImage.setPadding(0,20,0,0);
        }else if (LayoutUtils.getScreenWidth(this) == 960 && LayoutUtils.getScreenHeight(this) == 540){
            LayoutUtils.resizeView(animalImage, LayoutUtils.getScreenDisplay(this), new Point(), 35, 45);
            animalImage.setPadding(60,30,0,0);
        }else if (LayoutUtils.getScreenWidth(this) == 1196 && LayoutUtils.getScreenHeight(this) == 720){
            LayoutUtils.resizeView(animalImage, LayoutUtils.getScreenDisplay(this), new Point(), 35, 45);
            animalImage.setPadding(60,50,0,0);
        }else if (LayoutUtils.getScreenWidth(this) == 1920 && LayoutUtils.getScreenHeight(this) == 1080){
            LayoutUtils.resizeView(animalImage, LayoutUtils.getScreenDisplay(this), new Point(), 25, 35);
            animalImage.setPadding(80,70,0,0);
        }else if (LayoutUtils.getScreenWidth(this) == 2560 && LayoutUtils.getScreenHeight(this) == 1440){
            LayoutUtils.resizeView(animalImage, LayoutUtils.getScreenDisplay(this), new Point(), 25, 35);
            animalImage.setPadding(80,70,0,0);
        }

        // A language other than es, en or pt leaves the title image set by the layout.
        String language = Preferences.getLanguage(this);

        if(language.equals("es")) {
            congratulationsImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.felicitaciones));
        }
        if(language.equals("en")) {
            congratulationsImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.congratulations));
        }
        if(language.equals("pt")) {
            congratulationsImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.parabens));
        }

        try {
            if(category.equals("mi_mathematical")) {
                animalImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.congrats_mouse));
            }
            if(category.equals("mi_linguistic")) {
                animalImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.congrats_pig));
            }
            if(category.equals("mi_spatial")) {
                animalImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.congrats_elephant));
            }
            if(category.equals("mi_musical")) {
                animalImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.congrats_chicken));
            }
        }catch (Exception e){
            Log.i("GDC", "Exception while getting question category");
        }

        // Each balloon gets its own delay of 500 to 1999 ms. With a 2000 ms animation, the last
        // one ends by about 3999 ms, just before the 4000 ms finish.
        for(int i = 0; i < balloonsNumber; i++) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // X uses a fresh Random while the color uses the shared one; both are uniform
                    // picks over their arrays.
                    int xPositionIndex = new Random().nextInt(xIndexes.length);
                    Balloon balloon = createBalloon(balloonsColors[random.nextInt(balloonsColors.length)], xIndexes[xPositionIndex]);
                    LayoutUtils.resizeView(balloon, LayoutUtils.getScreenDisplay(activity), new Point(), 20, 25);
                    container.addView(balloon);
                    // setAnimation read the container's size inside createBalloon, so the balloon
                    // is built only when its delayed task runs, after the container has been laid
                    // out.
                    balloon.startAnimation(balloon.getTranslateAnimation());
                }
            }, random.nextInt(1500) + 500);
        }

        // Stops the confetti before finishing, 4000 ms after onCreate posts this task.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dropAnimation.stopAnimation();
                finish();
            }
        }, 4000);
    }

    /**
     * Sets fixed 250 by 250 params here; the caller then resizes the balloon from the screen
     * display before adding it.
     */
    private Balloon createBalloon(int drawable, double xIndex){
        Balloon balloon = new Balloon(getApplicationContext());
        balloon.setImage(drawable);
        balloon.setParams(250, 250);
        balloon.setAnimation(container, xIndex);
        return balloon;
    }

    /**
     * Left empty so back presses do nothing and the screen closes only on its timer.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the register in onResume, so the activity receives bus
        // events only while in the foreground.
        eventBus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reads the static selector instance, and posts the dismiss event only when its random
        // question count has reached zero.
        if(QuestionSelectorDialogFragment.questionSelector.getRandomQuestionsSize() == 0){
            eventBus.post(new CongratulationsEndEventDismiss());
        }
    }
}
