package com.mirelio.application.welcome.signup;

import android.app.Fragment;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Display;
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
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.WelcomeActivitySetTitleEvent;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.welcome.WelcomeActivity;

/**
 * Start screen. Both the start button and the sign-in text share one click handler, which plays
 * sounds and animations before switching fragments.
 */
public class MenuFragment extends Fragment implements View.OnClickListener {

	/**
	 * Kept as a field so onClick can fade out the whole menu.
	 */
	private View view;
	ImageView mainMirelioLogo;
	Button mainStartButton;
	TextView mainSignIn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
				//Inflate the main menu layout into the fragment
		view = inflater.inflate(R.layout.welcome_menu_fragment, container, false);

				//Get elements in view

		mainMirelioLogo =(ImageView) view.findViewById(R.id.main_mirelio_logo);
		mainStartButton =(Button) view.findViewById(R.id.main_start_button);
		mainSignIn = (TextView) view.findViewById(R.id.main_sign_in);

				//Hide control buttons on top
		WelcomeActivity.hideControlButtons(true);

		//Get the display metrics, to make programatically changes on layout
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();


		if(!Utils.isTablet(getActivity())) {
			LayoutUtils.resizeView(mainMirelioLogo, display, size, 50, 60);
			LayoutUtils.resizeView(mainStartButton,display,size,35,15);

					//Make both elements of the same size, so btn and sign in looked centered
			LinearLayout.LayoutParams signInParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// Only applies if mainSignIn's parent is a LinearLayout. The weight gives it a share
			// of the row's leftover width next to the start button.
			signInParams.weight = 2;
			mainSignIn.setLayoutParams(signInParams);

					//Make text smaller to show all in the line
			mainSignIn.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

					//Extra bottom margin on low density screens
			if (Utils.getScreenDensity(getActivity()) <= 1.0) {
				LayoutUtils.setViewMargins(mainStartButton,0,0,0,10);
			}
		} else {
			LayoutUtils.resizeView(mainMirelioLogo, display, size, 50, 60);
			LayoutUtils.resizeView(mainStartButton,display,size,22,9);
		}

        mainStartButton.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        mainSignIn.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));



				//Set onClick listener for buttons
		mainStartButton.setOnClickListener(this);
		mainSignIn.setOnClickListener(this);

				//Remove title
		EventBus.getInstance().post(new WelcomeActivitySetTitleEvent(""));

				//Play fadeIn animation
		YoYo.with(Techniques.FadeIn)
				.duration(1000)
				.playOn(view);

		return view;
	}

	@Override
	public void onClick(View v) {
				//Start sound on click for menu start button
		final MediaPlayer menuStartButton = MediaPlayer.create(getActivity(),R.raw.new_mirelio_menu_start_button);
		// Each click creates its own player, and the player releases itself once its sound ends.
		menuStartButton.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		menuStartButton.start();

				//Start background music and set isMusicEnabled to true if it is not playing
		if (!WelcomeActivity.backgroundMediaPlayer.isPlaying()) {
			WelcomeActivity.playBackgroundMusic();
			WelcomeActivity.isMusicEnabled = true;
		}

				//Set blackTransparency on background
		WelcomeActivity.setBlackTransparency();

				//Play in animation for back and sound buttons
		YoYo.with(Techniques.FadeIn)
				.duration(1000)
				.playOn(WelcomeActivity.loginBackButton);

		YoYo.with(Techniques.FadeIn)
				.duration(1000)
				.playOn(WelcomeActivity.loginSoundButton);

				//Play out animation
		YoYo.with(Techniques.FadeOut)
				.duration(1000)
				.playOn(view);

		// The sound, background and fade-out steps above run for either button. Only these two ids
		// lead to another fragment.
		switch (v.getId()) {
			case R.id.main_start_button:
						//Replace with Language fragment
				WelcomeActivity.replaceFragment(WelcomeActivity.languageFragment);
				break;
			case R.id.main_sign_in:
						//Replace with Sign in fragment
				WelcomeActivity.replaceFragment(WelcomeActivity.signInFragment);
				break;
		}
	}
}
