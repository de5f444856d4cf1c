/*
 * Collects a parent's name, email and password on the last sign-up screen, checks them, and then
 * runs a chain of service calls that ends on the main screen. Each step starts MireLioService with
 * an action Intent and waits for a result event delivered to a @Subscribe method through mBus. A
 * register success starts the first-time login, and a login success creates the child from the
 * values WelcomeActivity gathered earlier. The child-created event then caches the profile and
 * starts MainActivity. A failure at any step hides the loading dialog, and most failures show a
 * form error.
 */
package com.mirelio.application.welcome.signup;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.MainActivity;
import com.mirelio.application.R;
import com.mirelio.application.events.ChildCreatedEvent;
import com.mirelio.application.events.ChildProfileCreatedEvent;
import com.mirelio.application.events.ChildProfileLoadedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.LoginSuccessEvent;
import com.mirelio.application.events.RegisterSuccessEvent;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.models.ChildResource;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.welcome.WelcomeActivity;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookDuplicateResourceException;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookNetworkException;
import jp.co.prirevia.manabook.api.error.ManabookUnauthorizedException;
import jp.co.prirevia.manabook.api.models.ManabookError;
import jp.co.prirevia.manabook.api.models.User;

public class AccountFragment extends Fragment implements View.OnClickListener{

	/**
	 * Error code compared with each ManabookError code in onServiceException to choose the
	 * gift-code-denied message.
	 */
	private final static String ERROR_GIFT_CODE = "gift_code_denied";
	private EditText accountNameInput, accountEmailInput, accountConfirmEmailInput, accountPassInput;
	private final static String TAG = AccountFragment.class.getSimpleName();
	private EventBus mBus;

	// Cache
	private ManabookCache mCache;
	/**
	 * Copied from the inputs when Done is pressed and kept, so onRegisterSuccess can log in with
	 * the same credentials after the service replies and the login handlers can log the email.
	 */
	private String accountEmail, accountConfirmEmail, accountPass;
	/**
	 * Filled in only by onChildCreatedEvent, which inserts it into mCache and posts it in both
	 * profile events; its avatar list is indexed by WelcomeActivity.avatar.
	 */
	private ChildProfile tempProfile = new ChildProfile();

	public AccountFragment(){

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBus = EventBus.getInstance();
		// Opened once per fragment instance and closed again in onDestroy, so it stays open for
		// the event handlers in between.
		mCache = ManabookCache.getCache(getActivity(), "kidintdb");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.welcome_signup_account_fragment, container, false); 
		//hides the keyboard if user taps outside of EditText fields
		App.setCloseKeyboardOnOutsideTouch(getActivity(), rootView);

		//scales and adjusts images and text
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
		// Passed to LayoutUtils.resizeView; the phone branch fills it with display.getSize before
		// it chooses the Done text size.
		Point size = new Point();
		TextView accountTitle = (TextView) rootView.findViewById(R.id.account_title);
		accountNameInput = (EditText) rootView.findViewById(R.id.account_name_input);
		accountEmailInput = (EditText) rootView.findViewById(R.id.account_email_input);
		accountConfirmEmailInput = (EditText) rootView.findViewById(R.id.account_confirm_email_input);
		accountPassInput = (EditText) rootView.findViewById(R.id.account_pass_input);
		RelativeLayout accountSign = (RelativeLayout) rootView.findViewById(R.id.account_sign);
		Button accountDone = (Button) rootView.findViewById(R.id.account_done_button);
		ImageView accountLyon = (ImageView) rootView.findViewById(R.id.account_lyon);
		TextView accountTerms = (TextView) rootView.findViewById(R.id.account_terms);

		accountTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		accountNameInput.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		accountEmailInput.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		accountConfirmEmailInput.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		accountPassInput.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		accountDone.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
		accountTerms.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));

		//bring EditText fields to the front
		accountNameInput.bringToFront();
		accountEmailInput.bringToFront();
		accountConfirmEmailInput.bringToFront();
		accountPassInput.bringToFront();

		// Change EditText hint text color
		accountNameInput.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.edit_text_hint));
		accountEmailInput.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.edit_text_hint));
		accountConfirmEmailInput.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.edit_text_hint));
		accountPassInput.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.edit_text_hint));


					//resize input fields
					LayoutUtils.resizeView(accountNameInput, display, size, 40, 10);
					LayoutUtils.resizeView(accountEmailInput, display, size, 40, 10);
					LayoutUtils.resizeView(accountConfirmEmailInput, display, size, 40, 10);
					LayoutUtils.resizeView(accountPassInput, display, size, 40, 10);
					// Tablets get larger fixed sp sizes, while phones get a phone-specific field
					// background, smaller text, extra resizing and margins.
					if(Utils.isTablet(getActivity())){
						accountTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,50);
						accountNameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
						accountEmailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
						accountConfirmEmailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
						accountPassInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
						accountTerms.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);

						// On a density-1 tablet wider than 600, as LayoutUtils.getWidth reports
						// it, the Done button gets 12 instead of 16 as its first resize argument.
						if(getResources().getDisplayMetrics().density == 1 && LayoutUtils.getWidth(getActivity()) > 600){
							LayoutUtils.resizeView(accountDone, display, size, 12, 10);
						}else{
							LayoutUtils.resizeView(accountDone, display, size, 16, 10);
						}
						LayoutUtils.resizeView(accountTerms, display, size, 30, 8); 
					}else{
						accountNameInput.setBackgroundResource(R.drawable.profile_edit_text_shape_phone);
						accountEmailInput.setBackgroundResource(R.drawable.profile_edit_text_shape_phone);
						accountConfirmEmailInput.setBackgroundResource(R.drawable.profile_edit_text_shape_phone);
						accountPassInput.setBackgroundResource(R.drawable.profile_edit_text_shape_phone);
						accountTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
						accountNameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
						accountEmailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
						accountConfirmEmailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
						accountPassInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

						// Filled here so that the width check below reads the real display width
						// in pixels.
						display.getSize(size);
						// adjust text size
						if (size.x <= 480) {
							// A screen 480 pixels wide or less, for example exactly 480, gets 7sp
							// Done text, and 481 or more gets 10sp.
							accountDone.setTextSize(TypedValue.COMPLEX_UNIT_SP,7);
						} else {
							accountDone.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
						}

						LayoutUtils.resizeView(accountSign,display, size, 16, 35);
						LayoutUtils.resizeView(accountDone, display, size, 12,  10);
						LayoutUtils.resizeView(accountLyon, display, size, 16, 35); 
						// adjust positions
						LayoutUtils.setViewMargins(accountSign, 0,0,10,10);
						LayoutUtils.setViewMargins(accountLyon, 10,0,0,10);
						LayoutUtils.setViewMargins(accountTitle, 0,0,0,20);
						LayoutUtils.adjustButtonToParent(getActivity(), accountDone);

						accountTerms.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

					} 
					// Both clickable views go to onClick, which tells them apart by view id.
					accountDone.setOnClickListener(this);


					accountTerms.setOnClickListener(this);
					// Slowly fade in this fragment
					YoYo.with(Techniques.FadeIn).duration(1000).playOn(rootView);
					return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with unregister in onPause, so the @Subscribe handlers below are attached only
		// between these two calls.
		mBus.register(this);
	}


	@Override
	public void onPause() {
		super.onPause();
		mBus.unregister(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_done_button:	
			// Without a connection nothing is read or checked, and only the network error dialog
			// is shown.
			if(Utils.hasInternet(getActivity())){
				String username;
				String firstName = accountNameInput.getText().toString();
				accountEmail = accountEmailInput.getText().toString();
				accountConfirmEmail = accountConfirmEmailInput.getText().toString();
				accountPass = accountPassInput.getText().toString();
				// Get date
				Calendar c = Calendar.getInstance();
				// Define what format the date will be
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS"); 
				// Assigns the date to dateFormat
				String dateFormat = df.format(c.getTime());
				// Replace special characters
				username = accountEmail.replaceAll("[^A-Za-z0-9]", "")+dateFormat;
				if(!TextUtils.isEmpty(firstName)){
					// Valid e-mail
					if(!TextUtils.isEmpty(accountEmail) && Utils.validEmail(accountEmail)){						// Check if emails match
						if(accountEmail.equals(accountConfirmEmail)){
							// Password cannot be empty
							if(!TextUtils.isEmpty(accountPass)){
								// Minimum of 8 characters
								if(accountPass.length() >= 8){
									// Shown before the request starts; hideProgress is then called
									// by the failure handlers, on login success and on child
									// creation.
									showProgress();
									// The last name is sent empty and the gift code as null, and
									// the single password field also serves as its own
									// confirmation.
									executeRegister(accountEmail, username, firstName, "", accountPass, accountPass, WelcomeActivity.country, WelcomeActivity.language, null);
								} else{
									// Display password length error
									App.showFormErrorDialog(R.string.register_error_password_length, getActivity());
								}
							}else{
								// Password cannot be empty
								App.showFormErrorDialog(R.string.register_error_password_empty, getActivity());
							}
						} else{
							// Emails do not match
							App.showFormErrorDialog(R.string.register_error_email_mismatch, getActivity());
						}
					}else{
						// Invalid email
						App.showFormErrorDialog(R.string.register_error_email_invalid, getActivity());
					}
				}else{
					// First name field cannot be empty
					App.showFormErrorDialog(R.string.register_error_firstname_empty, getActivity());
				}

			}else{
				//if no internet, don't switch fragments, warn user
				App.showFormErrorDialog(R.string.error_network_failure_subtitle, getActivity());
			}
			break;
		case R.id.account_terms:
			final Dialog dialog = new Dialog(getActivity());
			// With no title bar and a transparent window background, only the terms_dialog layout
			// itself is visible.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.terms_dialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			TextView terms = (TextView) dialog.findViewById(R.id.terms_dialog_label);
			// The terms string is parsed as HTML, so its markup shows as styled text.
			terms.setText(Html.fromHtml(getString(R.string.createaccount_terms)));
			dialog.show();
			break;
		}
		
	}

	/**
	 * Both helpers go through the shared App instance, so a dialog shown in onClick can be
	 * dismissed later from any event handler.
	 */
	public void hideProgress() {
		App.get().dismissLoadingDialog();
	}

	public void showProgress() {
		App.get().showLoadingDialog(getActivity());
	}
	
	@Subscribe
	public void onRegisterSuccess(RegisterSuccessEvent event) {
		Log.i(TAG, "onRegisterSuccess() for user " + accountNameInput.getText().toString());
		// The second step of the chain logs in with the email as the username and the stored
		// password.
		executeFirstTimeLogin(accountEmail, accountPass);
	}

	@Subscribe
	public void onRegisterFailure(ManabookException e) {
		Log.i(TAG, "onRegisterFailure() for user " + accountNameInput.getText().toString());
		hideProgress();

		// Any other exception type only hides the loading dialog and shows no message.
		if (e instanceof ManabookDuplicateResourceException) {
			// Email already registered
			App.showFormErrorDialog(R.string.register_error_email_taken, getActivity());
		} else if (e instanceof ManabookNetworkException) {
			// Possible server error
			App.showFormErrorDialog(R.string.error_tryagain, getActivity());
		}
	}
	//--------- EVENT HANDLER FOR NEW CHILD CREATION -----------//
	@Subscribe
	public void onChildCreatedEvent(ChildCreatedEvent event){
		// This is the final step: the created child's user becomes the local profile, its avatar
		// is written to the server metadata, and the app moves to MainActivity.
		Log.i(TAG, "Child " + WelcomeActivity.name + " successfully created");
		// Remove waiting screen
		hideProgress();

		// Start main activity
		Intent intent = new Intent(getActivity(), MainActivity.class);
		// These flags are set now but used by startActivity at the end; finish() after that closes
		// the welcome activity itself.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// Set ChildProfile info
		tempProfile.setId(event.getUser().getId());
		tempProfile.setName(event.getUser().getFullName().trim());
		// A failing avatar lookup here, for example WelcomeActivity.avatar outside the avatar
		// list, is logged and not rethrown from this block.
		try {
			tempProfile.setCurrentAvatarId(tempProfile.getAvatars().get(WelcomeActivity.avatar).getEnableResId());							
		} catch (Exception e) {
			Log.e(TAG, "Exception while setting avatar ID: " + e);
		}

		// Load ChildProfile information
		User user = event.getUser();
		// The chosen avatar is stored under the avatar metadata key as the number
		// Utils.getResNumberFromId returns, and then the whole metadata map is sent as a new
		// HashMap copy with the updateChild request.
		user.setMetaAttribute("avatar", Utils.getResNumberFromId(tempProfile.getAvatars().get(WelcomeActivity.avatar).getEnableResId(), tempProfile.getAvatars()));			
		executeUpdateChild(user.getId(), user.getFirstName(), user.getLastName(), user.getBirthday(), user.getGender(),
				user.getMetaVersion(), new HashMap<String, String>(user.getMetadata()));

		// Insert temporary profile in the cache
		mCache.insert(tempProfile);

		// Send events to update locally the current child info
		mBus.post(new ChildProfileCreatedEvent(tempProfile));
		// Both events carry the same tempProfile and are posted before startActivity.
		mBus.post(new ChildProfileLoadedEvent(tempProfile, user));
		// Emptied before the welcome flow ends with the activity switch below.
		WelcomeActivity.fragmentsNavigation.clear();
		startActivity(intent);
		getActivity().finish();
	}

	//--------- EVENT HANDLERS FOR SUCCESSFUL LOGIN -----------//
	@Subscribe
	public void onEvent(LoginSuccessEvent event) {
		Log.i(TAG, "User " + accountEmail + " login successful");
		// Remove waiting screen
		hideProgress();
		//Stop background sound on succesful sign in
		WelcomeActivity.backgroundMediaPlayer.stop();

		// Creates the child from the name, birth date and gender that earlier screens saved on
		// WelcomeActivity; birthDate must already be set, because executeCreateChild calls getTime
		// on it.
		executeCreateChild(WelcomeActivity.name, "", WelcomeActivity.birthDate, WelcomeActivity.gender);
	}

	//--------- FAILED LOGIN EVENT HANDLER -----------//
	@Subscribe
	public void onServiceException(ManabookException e) {
		Log.i(TAG, "Failed to login user " + accountEmail);
		// Remove waiting screen
		hideProgress();

		// Unauthorized means wrong credentials. For any other failure a dialog appears only for
		// errors whose code equals ERROR_GIFT_CODE, one dialog per match, and otherwise nothing is
		// shown.
		if (e instanceof ManabookUnauthorizedException) {
			// Invalid credentials
			App.showFormErrorDialog(R.string.login_error_unauthorized, getActivity());
		}  else {
			// Check for a denied gift code
			for(ManabookError error : e.getErrors()) {
				if(error.getCode().equals(ERROR_GIFT_CODE)) {
					App.showFormErrorDialog(R.string.error_gift_code_denied, getActivity());
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the cache opened in onCreate.
		ManabookCache.closeCache(mCache);
	}

	private void executeRegister(String email, String username, String firstName, String lastName,
								 String password, String confirmPassword, String countrySelected, String lang, String giftCode){
		// Each execute method puts its arguments under fixed extra keys on an Intent whose action
		// names the request, then starts MireLioService with it; the outcome comes back as a bus
		// event handled above.
		Intent intent = new Intent(getActivity(), MireLioService.class);
		intent.setAction("register");
		intent.putExtra("email", email);
		intent.putExtra("username", username);
		intent.putExtra("firstName", firstName);
		intent.putExtra("lastName", lastName);
		intent.putExtra("password", password);
		intent.putExtra("passwordConfirmation", confirmPassword);
		intent.putExtra("country", countrySelected);
		intent.putExtra("lang", lang);
		intent.putExtra("couponCode", giftCode);
		getActivity().startService(intent);
	}

	/*
	 * Executes a first-time-login service
	 * This service is used to login for the first time after an user registration has been successful
	 */
	private void executeFirstTimeLogin(String username, String password){
		Intent intent = new Intent(getActivity(), MireLioService.class);
		intent.setAction("firstTimeLogin");
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		getActivity().startService(intent);
	}

	/*
	 * Executes a child update service
	 */
	private void executeUpdateChild(String childUserId, String firstName, String lastName, Date birthday, User.Gender gender,
									int metaVersion, HashMap<String, String> metaData){
		Intent intent = new Intent(getActivity(), MireLioService.class);
		intent.setAction("updateChild");
		intent.putExtra("id", childUserId);
		intent.putExtra("firstName", firstName);
		intent.putExtra("lastName", lastName);
		// Sent as epoch milliseconds, so birthday must not be null.
		intent.putExtra("birthDay", birthday.getTime());
		intent.putExtra("gender", gender);
		intent.putExtra("metaVersion", metaVersion);
		intent.putExtra("metadata", metaData);
		getActivity().startService(intent);
	}
	
	/*
	 * Executes a child creation service
	 */
	private void executeCreateChild(String firstName, String lastName, Date birthday, User.Gender gender){
		Intent intent = new Intent(getActivity(), MireLioService.class);
		intent.setAction("createChild");
		intent.putExtra("firstName", firstName);
		intent.putExtra("lastName", lastName);
		// Sent as epoch milliseconds; it comes from WelcomeActivity.birthDate, which AgeFragment
		// sets.
		intent.putExtra("birthDay", birthday.getTime());
		intent.putExtra("gender", gender);
		getActivity().startService(intent);
	}
}
