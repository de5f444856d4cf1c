/*
 * Lets the user pick a child's age from nine images, 0 to 8, or skip, and turns the choice into an
 * approximate birth date stored on WelcomeActivity for later sign-up steps. onCreateView styles
 * and sizes the views for a tablet or a phone, connects every choice to one click handler and
 * posts a title event for the app bar. onClick plays the tap sound, records the age, derives the
 * date and then replaces this screen with the profile fragment.
 */
package com.mirelio.application.welcome.signup;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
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

import java.util.Calendar;
import java.util.Date;

public class AgeFragment extends Fragment implements View.OnClickListener{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Relates AgeFragment with welcome_signup_age_fragment
		View rootView = inflater.inflate(R.layout.welcome_signup_age_fragment, container, false);
		final Button skip = (Button) rootView.findViewById(R.id.age_skip);

		//scales and adjusts images and text
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		//set up ages
		final ImageView age0 = (ImageView) rootView.findViewById(R.id.age_0);
		final ImageView age1 = (ImageView) rootView.findViewById(R.id.age_1);
		final ImageView age2 = (ImageView) rootView.findViewById(R.id.age_2);
		final ImageView age3 = (ImageView) rootView.findViewById(R.id.age_3);
		final ImageView age4 = (ImageView) rootView.findViewById(R.id.age_4);
		final ImageView age5 = (ImageView) rootView.findViewById(R.id.age_5);
		final ImageView age6 = (ImageView) rootView.findViewById(R.id.age_6);
		final ImageView age7 = (ImageView) rootView.findViewById(R.id.age_7);
		final ImageView age8 = (ImageView) rootView.findViewById(R.id.age_8);
		ImageView age_mouse = (ImageView) rootView.findViewById(R.id.age_mouse);
		// The nine age images and skip share one listener, and on phones this same array is
		// resized and given margins in one call each.
		final View ageTextViews[] = new View[]{age0, age1, age2, age3, age4, age5, age6, age7, age8, skip};
		for (View v : ageTextViews) {
			v.setOnClickListener(this);
		}
		TextView ageTitle = (TextView) rootView.findViewById(R.id.age_title);
		TextView ageText = (TextView) rootView.findViewById(R.id.age_text);
		LinearLayout age_num_1 = (LinearLayout) rootView.findViewById(R.id.age_number_container_1);
		LinearLayout age_num_2 = (LinearLayout) rootView.findViewById(R.id.age_number_container_2);

		ageTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		ageText.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		skip.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
					// Tablets only enlarge the title and subtitle, while phones switch to a
					// shorter subtitle string and adjust margins and sizes.
					if(Utils.isTablet(getActivity())){
						ageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,50);
						ageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
						
					} else{
						ageText.setText(getString(R.string.pickage_subtitle_phone));
						ageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);

						LayoutUtils.setViewMargins(ageTitle, 0,0,0,20);
						LayoutUtils.setViewMargins(ageText, 0,0,0,20);
						LayoutUtils.setViewMargins(age_mouse, 10,0,0,10);
						LayoutUtils.setViewMargins(age_num_1, 0,0,0,10);
						LayoutUtils.setViewMargins(age_num_2, 0,0,0,10);
						LayoutUtils.setViewsMargins(ageTextViews, 0,0,10,0);
						LayoutUtils.setViewMargins(skip, 0,0,10,10);

						LayoutUtils.resizeViews(ageTextViews, display, size, 8, 16);
						LayoutUtils.resizeView(age_mouse, display, size, 16, 35);
						LayoutUtils.resizeView(skip, display, size, 15, 13);
					
					}

		// Rename the app bar when the fragment is created
		EventBus.getInstance().post(new WelcomeActivitySetTitleEvent(getResources().getString(R.string.newstart_general_signin)));
		// Slowly fade in this fragment
		YoYo.with(Techniques.FadeIn).duration(1000).playOn(rootView);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// The tap sound plays for every choice, skip included.
		WelcomeActivity.generalTapPlayer.start();
		switch (v.getId()) {
		//When user selects the age
		case R.id.age_0: WelcomeActivity.age = 0;break;
		case R.id.age_1: WelcomeActivity.age = 1;break;
		case R.id.age_2: WelcomeActivity.age = 2;break;
		case R.id.age_3: WelcomeActivity.age = 3;break;
		case R.id.age_4: WelcomeActivity.age = 4;break;
		case R.id.age_5: WelcomeActivity.age = 5;break;
		case R.id.age_6: WelcomeActivity.age =6;break;
		case R.id.age_7: WelcomeActivity.age = 7;break;
		case R.id.age_8: WelcomeActivity.age = 8;break;
		// Skipping counts as age 0, so the birth date below becomes the current moment.
		case R.id.age_skip: WelcomeActivity.age = 0;break;

		}
		//Calculate a birthdate according to the age the user indicated
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Ages are subtracted as plain 365-day years from the current date and time: age 3 moves
		// back 1095 days and age 8 moves back 2920 days, keeping the current time of day.
		cal.add(Calendar.DAY_OF_MONTH, -(WelcomeActivity.age*365));

		// Stored statically so that AccountFragment can send it with the createChild request after
		// login.
		WelcomeActivity.birthDate = cal.getTime();

		//slowly fade this fragment out
		YoYo.with(Techniques.FadeOut).duration(1000).playOn(getView());

		// Replace fragment with Profile Fragment
		WelcomeActivity.replaceFragment(WelcomeActivity.profileFragment);
	}
}
