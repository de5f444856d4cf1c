/*
 * Signs the user in. The form checks connectivity and both fields, then starts the background
 * service with a firstTimeLogin action and waits for the result on the shared event bus. A loading
 * dialog covers the request and is hidden by the success or exception subscriber, or after 30
 * seconds by a timer. On success the fields are cleared, the welcome navigation history is emptied
 * and MainActivity replaces this activity. onCreateView also calls
 * WelcomeActivity.hideControlButtons with false, applies tablet or phone sizing and wires the help
 * link to HelpFragment.
 */
package com.mirelio.application.welcome.signin;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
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
import com.mirelio.application.MainActivity;
import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.LoginSuccessEvent;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.view.MirelioTextView;
import com.mirelio.application.welcome.WelcomeActivity;
import com.squareup.otto.Subscribe;

import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookUnauthorizedException;
import jp.co.prirevia.manabook.api.models.ManabookError;

/**
 * The sign in fragment shown in welcome activity.
 */
public class SignInFragment extends Fragment implements View.OnClickListener {
    /**
     * Error code that selects the maximum-devices message in onServiceException, compared with
     * equals against each returned error code.
     */
    private static final String ERROR_MAX_DEVICES = "device_limit_exceeded_max_5";
    private final static String TAG = "SignInFragment";

    private Display display;
    private Point size;
    private EventBus mBus;

    private View screenView;
    private EditText signInEmailInput, signInPassInput;
    /**
     * Hosting activity captured in onCreate and used for typefaces, the tablet check and error
     * dialogs.
     */
    private Context context;
    /**
     * Only one login timer runs at a time, because each new attempt cancels the previous timer
     * before creating its own.
     */
    private CountDownTimer loginTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        display = getActivity().getWindowManager().getDefaultDisplay();
        mBus = EventBus.getInstance();
        size = new Point();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        screenView = inflater.inflate(R.layout.welcome_signin_login_fragment, container, false);
        App.setCloseKeyboardOnOutsideTouch(getActivity(), screenView);
        WelcomeActivity.hideControlButtons(false);

        // Declare buttons
        Button signInEnterButton = (Button) screenView.findViewById(R.id.signin_enter_button);

        // Set views
        signInEmailInput = (EditText) screenView.findViewById(R.id.profile_email_input);
        signInPassInput = (EditText) screenView.findViewById(R.id.account_pass_input);
        ImageView signInLyon = (ImageView) screenView.findViewById(R.id.signin_lyon);
        MirelioTextView signInHelp = (MirelioTextView) screenView.findViewById(R.id.signin_help);
        RelativeLayout signInSign = (RelativeLayout) screenView.findViewById(R.id.signin_sign);
        TextView signInTitle = (TextView) screenView.findViewById(R.id.signin_title);

        // Set fonts
        signInEnterButton.setTypeface(LayoutUtils.getCookiesNewTypeface(context));
        signInEmailInput.setTypeface(LayoutUtils.getCookiesNewTypeface(context));
        signInPassInput.setTypeface(LayoutUtils.getCookiesNewTypeface(context));
        signInHelp.setTypeface(LayoutUtils.getCookiesNewTypeface(context));
        signInTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(context));

        signInEmailInput.bringToFront(); // Bring editText above other views
        signInPassInput.bringToFront(); // Bring editText above other views
        signInEmailInput.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.edit_text_hint)); // Set hint color for email editText
        signInPassInput.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.edit_text_hint)); // Set hint color for pass editText

        // Resize
        LayoutUtils.resizeView(signInEmailInput, display, size, 40, 10);
        LayoutUtils.resizeView(signInPassInput, display, size, 40, 10);

        // Set onClick listeners
        signInHelp.setOnClickListener(this);
        // The help link and the enter button both route to onClick, which tells them apart by view
        // id.
        signInEnterButton.setOnClickListener(this);

        // Modify layout for tablet / phone
        if (Utils.isTablet(context)) {

            // Modify texts size
            signInTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            signInEmailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            signInPassInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            // Modify button width
            if ((getResources().getDisplayMetrics().density == 1) && (LayoutUtils.getWidth(getActivity()) > 1024)) {

                // Only density-1 tablets that LayoutUtils.getWidth reports wider than 1024 get the
                // narrower 12 button; the password help screen uses 600 for the same test.
                LayoutUtils.resizeView(signInEnterButton, display, size, 12, 10);
            } else {

                LayoutUtils.resizeView(signInEnterButton, display, size, 16, 10);
            }
        } else {
            // Change shape for phone
            signInEmailInput.setBackgroundResource(R.drawable.profile_edit_text_shape_phone);
            signInPassInput.setBackgroundResource(R.drawable.profile_edit_text_shape_phone);
            // Modify texts size
            signInTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            signInEmailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            signInPassInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Modify button text size
            display.getSize(size);
            // size now holds the display size in pixels. A width of 480 gives 7sp button text, and
            // 481 or more gives 10sp.
            int width = size.x;
            if (width <= 480) {
                signInEnterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
            } else {
                signInEnterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }

            // Modify params
            LayoutUtils.resizeView(signInSign, display, size, 16, 35);
            LayoutUtils.resizeView(signInEnterButton, display, size, 12, 10);
            LayoutUtils.resizeView(signInLyon, display, size, 16, 35);
            LayoutUtils.setViewMargins(signInSign, 0, 0, 10, 10);
            LayoutUtils.setViewMargins(signInLyon, 10, 0, 0, 10);
            LayoutUtils.setViewMargins(signInTitle, 0, 0, 0, 20);

            // Optimize margins and padding for all phone & tablet screens
            LayoutUtils.adjustButtonToParent(getActivity(), signInEnterButton);
        }

        // Fade in animation & duration
        YoYo.with(Techniques.FadeIn).duration(1000).playOn(screenView);

        return screenView;
    }

    @Override
    public void onClick(View view) {

        // First, hide the keyboard
        App.hideKeyboard(getActivity(), view);

        switch (view.getId()) {
            case R.id.signin_enter_button:

                /*
                 * 1) Check if there is internet connection
                 * 2) Check if username or password is empty
                 * 3) Check username for spaces and password length
                 * 4) Then proceed with logging process
                 */

                String username = signInEmailInput.getText().toString();
                String password = signInPassInput.getText().toString();

                // 1. If there is no internet connection
                if (!Utils.hasInternet(getActivity())) {
                    App.showFormErrorDialog(R.string.error_network_failure_subtitle, getActivity());
                    return;
                }

                // 2. Empty email & empty pass
                if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) { // Empty

                    // When both fields are empty, only the missing username is reported.
                    App.showFormErrorDialog(R.string.login_error_username_empty, context);
                    return;
                }

                // 3. Empty email & valid pass
                if (TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) { // Empty

                    // Checks 2 and 3 show the same message, so an empty username is always
                    // reported before anything about the password.
                    App.showFormErrorDialog(R.string.login_error_username_empty, context);
                    return;
                }

                // 4. Valid email & empty pass
                if (!TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) { // Empty

                    // Reached only with a non-empty username, so this is the one case where the
                    // empty-password message appears.
                    App.showFormErrorDialog(R.string.login_error_password_empty, context);
                    return;
                }

                // 5. If username has space
                if (username.contains(" ")) {

                    // Only a space character is rejected here; unlike the help screen, the
                    // username gets no email format check.
                    App.showFormErrorDialog(R.string.register_error_field_illegalspace, context);
                    return;
                }

                // 6. If password length < 8 chars
                if (password.length() < 8) {

                    // Length counts chars, so a 7-character password is rejected and an
                    // 8-character one passes.
                    App.showFormErrorDialog(R.string.register_error_password_length, context);
                    return;
                }

                // 7. Make login request
                showProgress();
                // The service gets the raw username and password as intent extras. The answer
                // comes back as a LoginSuccessEvent or as an exception object posted on the bus.
                executeFirstTimeLogin(username, password);

                // Countdown timer, the one of an earlier attempt no longer runs
                if (loginTimer != null) {
                    loginTimer.cancel();
                }
                // Runs 30000 ms with a 1000 ms tick interval. onTick is empty, so the timer's only
                // effect is to hide the loading dialog after 30 seconds.
                loginTimer = new CountDownTimer(30000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        try {
                            // Any exception thrown while dismissing is caught and logged, so it
                            // never escapes the timer callback.
                            hideProgress();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception while hiding progress dialog");
                        }

                    }
                }.start();
                break;

            case R.id.signin_help:

                // Fade out animation & change fragment
                YoYo.with(Techniques.FadeOut).duration(1000).playOn(screenView);
                // The fade-out starts, but the fragment is replaced at once without waiting for
                // the animation to finish.
                WelcomeActivity.replaceFragment(WelcomeActivity.helpFragment);
                break;
        }
    }

    public void showProgress() {

        App.get().showLoadingDialog(getActivity());
    }

    public void hideProgress() {

        App.get().dismissLoadingDialog();
    }

    /**
     * Event Successful Catchers
     */
    @Subscribe
    public void onEvent(LoginSuccessEvent event) {

        signInEmailInput.setText(""); // Reset editText
        signInPassInput.setText(""); // Reset editText
        WelcomeActivity.fragmentsNavigation.clear(); // Apps fragment navigation


        hideProgress();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // Combined with finishing this activity below, these flags keep the welcome screen from
        // being left behind MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        // Stops the welcome background music, held statically by WelcomeActivity, before this
        // activity finishes.
        WelcomeActivity.backgroundMediaPlayer.stop();
        getActivity().finish();
    }

    /**
     * Event Exceptions Catchers
     */

    @Subscribe
    public void onServiceException(ManabookException exception) {
        hideProgress();
        // An unauthorized failure shows one dialog. Any other exception shows one dialog per error
        // in its list: the max-devices message for that code and the unknown-error message for
        // every other code. An empty list shows nothing.
        if (exception instanceof ManabookUnauthorizedException) {
            App.showFormErrorDialog(R.string.login_error_unauthorized, context);
        } else {

            for (ManabookError error :
                    exception.getErrors()) {

                if (error.getCode().equals(ERROR_MAX_DEVICES)) {
                    App.showFormErrorDialog(R.string.login_error_maxdevices, getActivity());
                    // continue skips the generic message for this error only and moves on to the
                    // next one.
                    continue;
                }
                App.showFormErrorDialog(R.string.error_unknown, getActivity());
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers the login subscribers only while the fragment is resumed.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        mBus.unregister(this);
    }

    /**
     * Builds the firstTimeLogin intent with username and password extras and starts MireLioService
     * from the hosting activity.
     */
    private void executeFirstTimeLogin(String username, String pass) {

        Intent loginIntent = new Intent(getActivity(), MireLioService.class);
        loginIntent.setAction("firstTimeLogin");
        loginIntent.putExtra("username", username);
        loginIntent.putExtra("password", pass);
        getActivity().startService(loginIntent);
    }
}
