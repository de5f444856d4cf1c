/*
 * Runs the profile step of sign-up: a name field plus a wheel of fourteen avatar drawables that
 * alternate female and male. onCreateView rebuilds the avatar list, binds it to the wheel through
 * a small adapter and sizes the views for tablet or phone. The wheel callback keeps the current
 * position in wheelAvatarSelected. When next is tapped, onClick rejects an empty name with an
 * error dialog. Otherwise it stores the name, the avatar index and the gender derived from that
 * index on WelcomeActivity, then moves to the account fragment.
 */
package com.mirelio.application.welcome.signup;

import android.app.Fragment;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.WelcomeActivitySetTitleEvent;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.welcome.WelcomeActivity;
import com.gallalio.wheelview.WheelView;
import com.gallalio.wheelview.adapter.WheelArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.models.User;

public class ProfileFragment extends Fragment implements View.OnClickListener {

	/**
	 * Avatar drawables in wheel order; the index into this list is what gets stored as the avatar
	 * value.
	 */
	private List<Drawable> kidImages = new ArrayList<>();
	/**
	 * Last position reported by the wheel. It keeps the int default 0, the first female avatar,
	 * until a selection callback arrives.
	 */
	private int wheelAvatarSelected;
	/**
	 * A field rather than a local so onClick can read the typed name.
	 */
	private EditText profileNameInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				//Inflate the profile layout into the fragment
		View view = inflater.inflate(R.layout.welcome_signup_profile_fragment, container, false);

				//Close keyboard on outside touch
		App.setCloseKeyboardOnOutsideTouch(getActivity(), view);

				//Get the display metrics, to make programatically changes on layout
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();

				//Get elements in view
		final Button profileNextButton = (Button) view.findViewById(R.id.profile_next_button);
		TextView profileTitle = (TextView) view.findViewById(R.id.profile_title);
		TextView profileSubTitle = (TextView) view.findViewById(R.id.profile_sub_title);
		profileNameInput = (EditText) view.findViewById(R.id.profile_name_input);
		ImageView profileMonkey = (ImageView) view.findViewById(R.id.profile_monkey);
		RelativeLayout profileSign = (RelativeLayout) view.findViewById(R.id.profile_sign);
		ImageView wheelMarker = (ImageView) view.findViewById(R.id.profile_wheel_marker);
		WheelView wheelView = (WheelView) view.findViewById(R.id.wheelview);

				//Load avatar images as drawables and insert them into a list
		kidImages.clear();
		// The order matters: even indices are female and odd ones are male, and getAvatarGender
		// depends on that pattern.
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_female_1));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_male_1));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_female_2));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_male_2));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_female_3));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_male_3));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_female_4));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_male_4));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_female_5));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_male_5));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_female_6));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_male_6));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_female_7));
		kidImages.add(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_male_7));

				//Add custom adapter to show the avatar drawables on the wheel
		wheelView.setAdapter(new mirelioWheelAdapter(kidImages));
		// Only the position is kept; the selected drawable is not needed afterwards.
		wheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectListener() {
			@Override
			public void onWheelItemSelected(WheelView parent, Drawable itemDrawable, int position) {
				wheelAvatarSelected = position;
			}
		});

				//Set text fonts and other layout settings
		profileTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		profileNameInput.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		profileNextButton.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		profileSubTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));

		// Raises the input above its siblings in drawing order so views drawn in the same area do
		// not hide it.
		profileNameInput.bringToFront();
		profileNameInput.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.edit_text_hint));
		// The name field is resized on both tablets and phones, before the branch below.
		LayoutUtils.resizeView(profileNameInput,display, size,40,10);

		if (Utils.isTablet(getActivity())) {
			profileTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);

			profileNameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			profileSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

			// Only an exact density of 1 uses width 12; any other density uses 16.
			if(getResources().getDisplayMetrics().density == 1)
				LayoutUtils.resizeView(profileNextButton,display,size,12,10);
			else
				LayoutUtils.resizeView(profileNextButton,display,size,16,10);

		} else {
			// Phones swap in their own background shape for the name field; tablets keep the one
			// from the layout.
			profileNameInput.setBackgroundResource(R.drawable.profile_edit_text_shape_phone);
			profileTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);

			profileNameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

			LayoutUtils.setViewMargins(profileSubTitle,10,0,10,10);

			// Fills size with the display size in pixels before the width check below.
			getActivity().getWindowManager().getDefaultDisplay().getSize(size);

			// A screen exactly 480 pixels wide still gets the smaller 7 sp text.
			if (size.x <= 480) {
				profileNextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,7);
			}else {
				profileNextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
			}

			LayoutUtils.resizeView(profileMonkey,display,size,16,35);
			LayoutUtils.resizeView(profileSign,display,size,16,35);
			LayoutUtils.resizeView(wheelMarker,display,size,8,13);
			LayoutUtils.resizeView(profileNextButton,display,size,12,10);

			LayoutUtils.setViewMargins(profileMonkey,10,0,0,10);
			LayoutUtils.setViewMargins(profileSign,0,0,10,10);
			LayoutUtils.setViewMargins(profileTitle,0,0,0,20);

			LayoutUtils.adjustButtonToParent(getActivity(),profileNextButton);
			// The wheel is adjusted to the screen only on phones; tablets keep the wheel as
			// defined in the layout.
			LayoutUtils.setWheelForScreen(getActivity(),wheelView);
		}


				//Set listener for button click
		profileNextButton.setOnClickListener(this);

				//Set title
		EventBus.getInstance().post(new WelcomeActivitySetTitleEvent(getResources().getString(R.string.newstart_general_signin)));

				//Play in animation
		YoYo.with(Techniques.FadeIn)
				.duration(1000)
				.playOn(view);

		return view;
	}

	@Override
	public void onClick(View v) {
				//Close keyboard
		App.hideKeyboard(getActivity(),v);

				//Check if valid selection
		if(TextUtils.isEmpty(profileNameInput.getText().toString()))
			App.showFormErrorDialog(R.string.register_error_firstname_empty,getActivity());
		else {
					// Only emptiness was checked, so a name made only of spaces passes and is
					// stored exactly as typed. The fade-out after these assignments runs on the
					// tapped button, not the whole page.
					WelcomeActivity.name = profileNameInput.getText().toString();
			WelcomeActivity.avatar = wheelAvatarSelected;
			// The gender is derived from the avatar index; for example, position 3 (male_2) is odd
			// and gives MALE.
			WelcomeActivity.gender = getAvatarGender(wheelAvatarSelected);

				//Play out animation
			YoYo.with(Techniques.FadeOut)
					.duration(1000)
					.playOn(v);

					//Switch to Account fragment
			WelcomeActivity.replaceFragment(WelcomeActivity.accountFragment);
		}
	}

	/**
	 * Odd indices return MALE, and every even index, 0 included, falls through to FEMALE; for
	 * example, 4 gives FEMALE and 7 gives MALE.
	 */
	private User.Gender getAvatarGender(int avatar) {
		if (avatar % 2 != 0)
			return User.Gender.MALE;

		switch (avatar) {
			case 0:
				return User.Gender.FEMALE;
		}
		return User.Gender.FEMALE;
	}

	/**
	 * Minimal wheel adapter that draws each list element as it is, so the wheel shows kidImages in
	 * list order.
	 */
	static class mirelioWheelAdapter extends WheelArrayAdapter<Drawable> {
		mirelioWheelAdapter(List<Drawable> object) {
			super(object);
		}

		@Override
		public Drawable getDrawable(int position) {
			// The position indexes straight into the list passed to the constructor.
			return getItem(position);
		}
	}
}
