/*
 * Runs the language step of sign-up, offered as three image buttons for Spanish, English and
 * Portuguese. onCreateView inflates the layout, resizes and spaces the views on phones only, and
 * makes this fragment the click listener for all three images. onClick maps the tapped view's id
 * to a language code. It records the code in WelcomeActivity.language and in Preferences, then
 * switches the resources' locale so later string lookups use that language. Finally it moves on to
 * the country fragment.
 */
package com.mirelio.application.welcome.signup;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.WelcomeActivitySetTitleEvent;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.welcome.WelcomeActivity;

import java.util.Locale;

public class LanguageFragment extends Fragment implements View.OnClickListener{

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without attaching to container; the fragment framework adds the returned view
		// itself.
		View view = inflater.inflate(R.layout.welcome_signup_language_fragment, container, false);

				//Close keyboard on outside touch
		App.setCloseKeyboardOnOutsideTouch(getActivity(), view);

			//Get the display metrics, to make programatically changes on layout
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();

				//Get elements in view by ID
		ImageView languageSpanish = (ImageView) view.findViewById(R.id.language_spanish);
		ImageView languageEnglish = (ImageView) view.findViewById(R.id.language_english);
		ImageView languagePortuguese = (ImageView) view.findViewById(R.id.language_portuguese);
		ImageView languageChicken = (ImageView) view.findViewById(R.id.language_chicken);
		TextView languageTitle = (TextView) view.findViewById(R.id.language_title);
		TextView languageText = (TextView) view.findViewById(R.id.language_text);

				//Set text fonts
		languageTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		languageText.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));

		// Tablets only get larger text; margins and image sizes are adjusted on phones alone.
		if (Utils.isTablet(getActivity())) {
			languageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,50);
			languageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		} else {
			languageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);

			// Heights of 540 or more get bottom margins of 30 and 20; smaller screens get 20 and
			// 10.
			if (LayoutUtils.getScreenHeight(getActivity()) >= 540) {
				LayoutUtils.setViewMargins(languageTitle,0,0,0,30);
				LayoutUtils.setViewMargins(languageText,0,0,0,20);
			} else {
				LayoutUtils.setViewMargins(languageTitle,0,0,0,20);
				LayoutUtils.setViewMargins(languageText,0,0,0,10);
			}

			// Only the Spanish and English images get a right margin of 10; the Portuguese image
			// keeps its layout margins.
			LayoutUtils.setViewMargins(languageSpanish,0,0,10,0);
			LayoutUtils.setViewMargins(languageEnglish,0,0,10,0);
			LayoutUtils.setViewMargins(languageChicken,10,0,0,10);

			LayoutUtils.resizeView(languageSpanish,display,size,15,25);
			LayoutUtils.resizeView(languageEnglish,display,size,15,25);
			LayoutUtils.resizeView(languagePortuguese,display,size,15,25);
			LayoutUtils.resizeView(languageChicken,display,size,16,35);

		}

				//Show control buttons on top
		WelcomeActivity.hideControlButtons(false);

				//Set onClick listener to all images
		languageSpanish.setOnClickListener(this);
		// All three images share one listener, and onClick tells them apart by view id.
		languageEnglish.setOnClickListener(this);
		languagePortuguese.setOnClickListener(this);

				//Set activity title
		EventBus.getInstance().post(new WelcomeActivitySetTitleEvent(getResources().getString(R.string.newstart_general_signin)));

				//Set in animation
		YoYo.with(Techniques.FadeIn)
				.duration(1000)
				.playOn(view);

		return view;
	}

	/**
	 * The tap sound uses a player shared through WelcomeActivity, and the keyboard is hidden in
	 * case it is still open from an earlier field.
	 */
	@Override
	public void onClick(View view) {
				//Tap sound on click
		WelcomeActivity.generalTapPlayer.start();

				//Close keyboard
		App.hideKeyboard(getActivity(),view);

			//Change the locale language setting depending on button clicked
		Resources resources = getResources();
		DisplayMetrics displaymetrics = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();


		Locale locale;
		// Seeded with the device language; each matched id overwrites it, so only the default
		// branch saves this device code while the locale is set to English.
		String selectedLanguage = Locale.getDefault().getLanguage();
		switch (view.getId()) {
			case R.id.language_spanish:
				selectedLanguage = "es";
				WelcomeActivity.language = selectedLanguage;
				locale = new Locale(selectedLanguage);
				break;
			case R.id.language_english:
				selectedLanguage = "en";
				WelcomeActivity.language = selectedLanguage;
				// English uses the predefined Locale.ENGLISH constant, while the other two build a
				// Locale from the code, e.g. "pt".
				locale = Locale.ENGLISH;
				break;
			case R.id.language_portuguese:
				selectedLanguage = "pt";
				WelcomeActivity.language = selectedLanguage;
				locale = new Locale(selectedLanguage);
				break;
			default:
				locale = Locale.ENGLISH;
				break;
		}

				//Set the preferences for the final language selection
		Preferences.saveLanguage(getActivity(), selectedLanguage);

				//Update the app locale
		conf.locale = locale;
		// Changes the shared Configuration in place and then applies it, so later resource lookups
		// use the new locale. The tapped image starts fading out, and the fragment is replaced
		// straight away without waiting for the 1000 ms animation.
		resources.updateConfiguration(conf,displaymetrics);

				//Play out animation
		YoYo.with(Techniques.FadeOut)
				.duration(1000)
				.playOn(view);

				//Switch to Country fragment
		WelcomeActivity.replaceFragment(WelcomeActivity.countryFragment);
	}
}
