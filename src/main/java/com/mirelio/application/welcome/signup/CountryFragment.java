/*
 * Runs the country step of sign-up: the user types into an autocomplete field that suggests
 * entries from a string-array resource, then taps next. onCreate loads the country list and the
 * display, onCreateView inflates the layout and sizes it for tablet or phone, and onViewCreated
 * attaches the suggestion adapter, so they depend on the framework calling them in that order.
 * When the entry is valid, onClick stores a country key on WelcomeActivity and moves to the age
 * fragment. Empty or placeholder text shows an error dialog instead.
 */
package com.mirelio.application.welcome.signup;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.WelcomeActivitySetTitleEvent;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.CountryLanguageUtil;
import com.mirelio.application.utils.MirelioAutocompleteTextView;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.welcome.WelcomeActivity;

/**
 * Country selection fragment
 */
public class CountryFragment extends Fragment implements View.OnClickListener {

	/**
	 * Default display of the host activity, passed to every resizeView call in onCreateView.
	 */
	private Display display;
	/**
	 * One Point shared by the resizeView calls; on phones it is filled with the display size
	 * before the next-button text size is chosen.
	 */
	private Point size;
	/**
	 * Static, so the anonymous item listener and onClick can reach it; each onCreateView replaces
	 * it with the newly inflated field.
	 */
	public static MirelioAutocompleteTextView countryFindCountry;
	private View view;
	/**
	 * Suggestion entries, loaded once in onCreate and read later in onViewCreated when the adapter
	 * is built.
	 */
	private String[] countries;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

				//Get the display metrics, to make programatically changes on layout
		display = getActivity().getWindowManager().getDefaultDisplay();
		size = new Point();

		// Loaded here because onViewCreated, which builds the adapter, runs after this and only
		// reads the array.
		countries = getActivity().getResources().getStringArray(R.array.register_field_placeholder_country_array);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				//Inflate the country layout into the fragment
		View view = inflater.inflate(R.layout.welcome_signup_country_fragment, container, false);
		// Kept so onClick can fade out the whole page, not just the tapped button.
		this.view = view;

				//Close keyboard on outside touch
		App.setCloseKeyboardOnOutsideTouch(getActivity(), view);

				//Get elements in view
		final Button nextButton = (Button) view.findViewById(R.id.country_next_button);
		countryFindCountry = (MirelioAutocompleteTextView) view.findViewById(R.id.country_find_country);
		ImageView countryChicken = (ImageView) view.findViewById(R.id.country_chicken);
		RelativeLayout countrySign = (RelativeLayout) view.findViewById(R.id.country_sign);
		TextView countryTitle = (TextView) view.findViewById(R.id.country_title);
		TextView countryText = (TextView) view.findViewById(R.id.country_text);

				//Set fonts
		countryTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		countryText.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		nextButton.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		countryFindCountry.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		// The search field is resized on every device type, before the tablet and phone branches
		// split.
		LayoutUtils.resizeView(countryFindCountry,display, size,50,10);

		// Tablets get fixed larger text sizes, while phones get margins and sizes tuned to the
		// screen.
		if (Utils.isTablet(getActivity())) {
			countryFindCountry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			countryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
			countryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

			// Exact float match: only a density of exactly 1 takes width 12, and any other value,
			// such as 1.5 or 2, uses 16.
			if(getResources().getDisplayMetrics().density == 1)
				LayoutUtils.resizeView(nextButton,display,size,12,10);
			else
				LayoutUtils.resizeView(nextButton,display,size,16,10);

		} else {
			countryFindCountry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			countryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);


			// Fills size with the display dimensions in pixels so the width test below works on
			// real values.
			getActivity().getWindowManager().getDefaultDisplay().getSize(size);

			// A phone exactly 480 pixels wide gets 7 sp button text; 481 or wider gets 10 sp.
			if ( size.x <= 480)
				nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,7);
			else
				nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);

			// Screens reporting a height of 540 or more get bottom margins of 20, 30 and 20;
			// shorter ones get 10, 20 and 10.
			if (LayoutUtils.getScreenHeight(getActivity()) >= 540) {
				LayoutUtils.setViewMargins(countryFindCountry,0,0,0,20);
				LayoutUtils.setViewMargins(countryTitle,0,0,0,30);
				LayoutUtils.setViewMargins(countryText,0,0,0,20);
			} else{
				LayoutUtils.setViewMargins(countryFindCountry,0,0,0,10);
				LayoutUtils.setViewMargins(countryTitle,0,0,0,20);
				LayoutUtils.setViewMargins(countryText,0,0,0,10);
			}

			LayoutUtils.setViewMargins(countryChicken,10,0,0,10);
			LayoutUtils.setViewMargins(countrySign,0,0,10,10);

			LayoutUtils.resizeView(countryChicken,display,size,16,35);
			LayoutUtils.resizeView(nextButton,display,size,12,10);
			LayoutUtils.resizeView(countrySign,display,size,16,35);

			LayoutUtils.adjustButtonToParent(getActivity(),nextButton);
		}

				//Show control buttons on top
		WelcomeActivity.hideControlButtons(false);

				//Set listener for button click
		nextButton.setOnClickListener(this);

				//Set title
		EventBus.getInstance().post(new WelcomeActivitySetTitleEvent(getResources().getString(R.string.newstart_general_signin)));

				//Play in animation
		YoYo.with(Techniques.FadeIn)
				.duration(1000)
				.playOn(view);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// By now onCreateView has bound countryFindCountry and onCreate has loaded countries, so
		// both are non-null here.
		countryFindCountry.setAdapter(new CountryListAdapter(getActivity(),
				R.layout.country_search_dropdown_item, countries));

		countryFindCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a suggestion only closes the keyboard; the choice is read from the
				// field's text later, when next is tapped.
				App.hideKeyboard(getActivity(),countryFindCountry);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Reads the raw field text, so any typed string passes this step as long as it is neither
		// empty nor the placeholder.
		String selectedCountry = countryFindCountry.getText().toString();
		// The placeholder string counts as no selection, the same as an empty field.
		if(selectedCountry.equals(getActivity().getString(R.string.picklanguage_field_placeholder_country)) || TextUtils.isEmpty(selectedCountry))
			App.showFormErrorDialog(R.string.register_error_country_empty,getActivity());
		else {
			// The displayed country name is converted through CountryLanguageUtil.getCountryKey,
			// and the result is stored in the static WelcomeActivity.country.
			WelcomeActivity.country = CountryLanguageUtil.getCountryKey(countryFindCountry.getText().toString());

					//Play out animation
			YoYo.with(Techniques.FadeOut)
					.duration(1000)
					.playOn(view);

					//Switch to Age fragment
			WelcomeActivity.replaceFragment(WelcomeActivity.ageFragment);
		}
	}

	/**
	 * Adapter that draws each country suggestion with the app font and white text.
	 */
	private class CountryListAdapter extends ArrayAdapter<String> {

		private int layout;
		private Context context;

		public CountryListAdapter(Context context, int layout, String[] items) {
			super(context, layout, items);
			this.context = context;
			this.layout = layout;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Inflates a fresh row from the given layout on every call and ignores the passed-in
			// view, then fills country_suggestion_item with the entry at this position.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(layout, parent, false);
			TextView textView = (TextView) row.findViewById(R.id.country_suggestion_item);
			textView.setTypeface(LayoutUtils.getCookiesNewTypeface(context));

			int color = ContextCompat.getColor(getContext(), android.R.color.white);

			textView.setText(getItem(position));
			textView.setTextColor(color);


			return row;
		}
	}
}
