/*
 * Collects an email address and asks the background service either to reset the password or to
 * resend the confirmation email. The choice depends on the FROM argument set before this fragment
 * is shown. onCreate reads that argument and the display, onCreateView builds and styles the form,
 * and onClick validates the input and starts the service with an action string and an email extra.
 * The outcome arrives as success or failure events on the shared event bus, which this fragment
 * listens to only between onResume and onPause. Each handler dismisses the loading dialog and,
 * while the fragment is attached, shows an alert whose OK button returns to the sign-in fragment.
 */
package com.mirelio.application.welcome.signin;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
import com.mirelio.application.events.ResendConfirmationFailureEvent;
import com.mirelio.application.events.ResendConfirmationSuccessEvent;
import com.mirelio.application.events.ResetPasswordFailureEvent;
import com.mirelio.application.events.ResetPasswordSuccessEvent;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.welcome.WelcomeActivity;
import com.squareup.otto.Subscribe;

/**
 * Help fragment for resetting the password or resending the confirmation email.
 */
public class PassHelpFragment extends Fragment implements View.OnClickListener {

    /**
     * Default display, read in onCreate and used with size for the resizing done in onCreateView.
     */
    private Display display;
    /**
     * On phones display.getSize fills this Point before its x is read as the screen width in
     * pixels.
     */
    private Point size;
    private ImageView passHelpPig;
    private RelativeLayout passHelpSign;
    private Button passHelpSendButton;
    private TextView passHelpTitle;
    private EditText passHelpEmailInput;
    /**
     * Shared event bus instance. Registration follows onResume and onPause, so events posted while
     * the fragment is paused are not delivered to its subscribers.
     */
    private EventBus mBus;
    /**
     * Holds PASS or CONFIRMATION as set by HelpFragment, or UNKNOWN when the key is absent;
     * onClick chooses the request from it.
     */
    private String from;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBus = EventBus.getInstance();
        display = getActivity().getWindowManager().getDefaultDisplay();
        size = new Point();
        from = getArguments().getString("FROM", "UNKNOWN"); // Fetch extra to determine which request to send
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View screenView = inflater.inflate(R.layout.welcome_signin_passhelp_fragment, container, false);

        App.setCloseKeyboardOnOutsideTouch(getActivity(), screenView);

        // Declare buttons
        passHelpSendButton = (Button) screenView.findViewById(R.id.pass_help_send_button);

        // Set views
        passHelpTitle = (TextView) screenView.findViewById(R.id.pass_help_title);
        passHelpEmailInput = (EditText) screenView.findViewById(R.id.pass_help_email_input);
        passHelpPig = (ImageView) screenView.findViewById(R.id.pass_help_pig);
        passHelpSign = (RelativeLayout) screenView.findViewById(R.id.pass_help_sign);

        // Set fonts
        passHelpTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        passHelpEmailInput.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        passHelpSendButton.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));

        passHelpEmailInput.bringToFront(); // Bring editText above other views
        passHelpEmailInput.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.edit_text_hint)); // Set hint color for editText


        // The email field is resized the same way on tablets and phones, before the
        // device-specific branch runs.
        LayoutUtils.resizeView(passHelpEmailInput, display, size, 40, 10);
        // Modify layout for tablet / phone
        if (Utils.isTablet(getActivity())) {

            // Modify texts size
            passHelpTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            passHelpEmailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            // Modify buttons width
            if ((getResources().getDisplayMetrics().density == 1) && (LayoutUtils.getWidth(getActivity()) > 600)) {

                // The narrower 12 width is used only on tablets at density exactly 1 that
                // LayoutUtils.getWidth reports wider than 600. A tablet at density 1.5, for
                // example, always takes the 16 branch.
                LayoutUtils.resizeView(passHelpSendButton, display, size, 12, 10);
            } else {

                LayoutUtils.resizeView(passHelpSendButton, display, size, 16, 10);
            }
        } else {
            // Change shape for phone
            passHelpEmailInput.setBackgroundResource(R.drawable.profile_edit_text_shape_phone);
            // Modify texts size
            passHelpTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            passHelpEmailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Modify button text size
            display.getSize(size);
            // size now holds the display size in pixels. A 480-pixel-wide phone gets 7sp button
            // text and a 720-pixel-wide one gets 10sp.
            int width = size.x;
            if (width <= 480) {
                passHelpSendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
            } else {
                passHelpSendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }

            // Modify params
            LayoutUtils.resizeView(passHelpPig, display, size, 16, 35);
            LayoutUtils.resizeView(passHelpSign, display, size, 16, 35);
            // On phones the button always gets the 12 width, which tablets get only in the
            // density-1 case.
            LayoutUtils.resizeView(passHelpSendButton, display, size, 12, 10);
            LayoutUtils.setViewMargins(passHelpPig, 10, 0, 0, 10);
            LayoutUtils.setViewMargins(passHelpSign, 0, 0, 10, 10);
            LayoutUtils.setViewMargins(passHelpTitle, 0, 0, 0, 20);

            // Optimize margins and padding for all phone & tablet screens
            LayoutUtils.adjustButtonToParent(getActivity(), passHelpSendButton);
        }

        // Set onClick listeners
        passHelpSendButton.setOnClickListener(this);

        // Fade in animation & duration
        YoYo.with(Techniques.FadeIn).duration(1000).playOn(screenView);


        return screenView;
    }

    @Override
    public void onClick(View view) {

        // The text is used exactly as typed, with no trimming, for both validation and the service
        // request.
        String email = passHelpEmailInput.getText().toString();

        if (!Utils.hasInternet(getActivity())) { // If there is no internet connection

            // Returns before any validation, so with no connection the user sees only the network
            // error.
            App.showFormErrorDialog(R.string.error_network_failure_subtitle, getActivity());
            return;
        }

        if (!TextUtils.isEmpty(email) && Utils.validEmail(email)) { // If email is valid

            if (email.contains(" ")) { // If email has space

                App.showFormErrorDialog(R.string.register_error_field_illegalspace, getActivity());
            } else {

                // The loading dialog opens before the service starts; each of the four event
                // handlers below dismisses it.
                showProgress();
                // FROM selects the service action: PASS sends resetPassword and CONFIRMATION sends
                // resendConfirmationEmail.
                if (from.equals("PASS")) executeResetPassword(email);// From password help
                else if (from.equals("CONFIRMATION"))
                    executeResendConfirmationEmail(email); // From confirmation help
            }
        } else App.showFormErrorDialog(R.string.login_troubleshooting_error_invalidemail_subtitle, getActivity());
    }

    @Subscribe // Catch resend confirmation event
    public void onResendConfirmation(ResendConfirmationSuccessEvent confirmationEvent) {

        // The dialog is dismissed before the isAdded check so it closes even when the fragment is
        // detached. The check guards getResources, which needs an attached fragment.
        dismissProgress();
        if (isAdded()) {

            showAlertDialog(getResources().getString(R.string.login_sendconfirmationemail_alert_ok), getResources().getString(R.string.login_sendconfirmationemail_alert_success));
        }
    }

    @Subscribe // Catch reset password event
    public void onResetPassword(ResetPasswordSuccessEvent resetPasswordEvent) {

        dismissProgress();
        if (isAdded()) {

            // The title reuses the confirmation-email OK string, so only the message differs from
            // the confirmation success alert.
            showAlertDialog(getResources().getString(R.string.login_sendconfirmationemail_alert_ok), getResources().getString(R.string.login_sendresetpasswordemail_alert_success));
        }
    }

    @Subscribe // Catch error resend confirmation event
    public void onFailResendConfirmation(ResendConfirmationFailureEvent failureConfirmationEvent) {

        dismissProgress();
        if (isAdded()) {

            // Both failure handlers use the same failure message and differ only in their title
            // string.
            showAlertDialog(getResources().getString(R.string.login_troubleshooting_error_emptyoption_title), getResources().getString(R.string.login_sendconfirmationemail_alert_failure));
        }
    }

    @Subscribe // Catch error reset password event
    public void onFailResetPassword(ResetPasswordFailureEvent failureResetPasswordEvent) {

        dismissProgress();
        if (isAdded()) {

            showAlertDialog(getResources().getString(R.string.login_troubleshooting_error_invalidemail_title), getResources().getString(R.string.login_sendconfirmationemail_alert_failure));
        }
    }

    /**
     * Shows the app-level loading dialog over the hosting activity; dismissProgress closes it
     * through the same App instance.
     */
    public void showProgress() {

        App.get().showLoadingDialog(getActivity());
    }

    public void dismissProgress() {

        App.get().dismissLoadingDialog();
    }

    public void showAlertDialog(String title, String content) {

        // The dialog cannot be cancelled, so its OK button, which also navigates back to sign in,
        // is the way to close it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        dialogBuilder.setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_option_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        WelcomeActivity.replaceFragment(WelcomeActivity.signInFragment); // Go back to SignIn after click OK
                        passHelpEmailInput.setText(""); // Clear editText
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes the four @Subscribe handlers only while the fragment is resumed.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        mBus.unregister(this);
    }

    /**
     * The parameter is the email address. It goes into the email extra of a resetPassword intent
     * for MireLioService, and the fragment expects the answer as a reset password success or
     * failure event.
     */
    private void executeResetPassword(String username) {

        Intent resetPassIntent = new Intent(getActivity(), MireLioService.class);
        resetPassIntent.setAction("resetPassword");
        resetPassIntent.putExtra("email", username);
        getActivity().startService(resetPassIntent);
    }

    private void executeResendConfirmationEmail(String username) {

        // Same pattern as executeResetPassword, using the resendConfirmationEmail action.
        Intent resendIntent = new Intent(getActivity(), MireLioService.class);
        resendIntent.setAction("resendConfirmationEmail");
        resendIntent.putExtra("email", username);
        getActivity().startService(resendIntent);
    }
}
