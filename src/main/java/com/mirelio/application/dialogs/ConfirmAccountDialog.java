/*
 * Shows a prompt that cannot be cancelled and asks the user to confirm their account email,
 * displaying the address stored in Preferences. Its buttons start MireLioService with a
 * "resendConfirmationEmail" or "isUserConfirmed" action, or open an email chooser for help.
 * Replies arrive as events on the shared EventBus, which this dialog only receives between
 * onResume and onPause. The @Subscribe handlers hide the app-wide loading dialog and report the
 * result with a Toast or by closing the dialog. The fromButton flag, set only by the continue
 * button, tells onUserConfirmed whether the user asked for the status check.
 */
package com.mirelio.application.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.ResendConfirmationFailureEvent;
import com.mirelio.application.events.ResendConfirmationSuccessEvent;
import com.mirelio.application.events.UserConfirmedEvent;
import com.mirelio.application.events.UserConfirmedFailureEvent;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;

/**
 * Implements OnClickListener itself, so a single switch on the view id in onClick handles the
 * resend, continue and help buttons.
 */
public class ConfirmAccountDialog extends DialogFragment implements View.OnClickListener{


    private Button confirmAccountResendEmail;
    private Button confirmAccountContinue;
    private Button confirmAccountHelp;
    private TextView confirmAccountEmail;
    private TextView confirmAccountTitle;
    private EventBus mBus;
    private Context context;
    /**
     * Set to true only when the continue button is pressed, and reset in onCreate for each new
     * instance; onUserConfirmed reads it to choose between showing a Toast and opening a fresh
     * dialog.
     */
    private boolean fromButton = false;
    private Typeface cookiesNew;


    public ConfirmAccountDialog() {
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is cached here and later used for preferences, the connectivity check
        // and the offline alert, so those calls rely on the fragment having been attached when it
        // was created.
        context = getActivity();
        mBus = EventBus.getInstance();
        cookiesNew = LayoutUtils.getCookiesNewTypeface(context);
        fromButton = false;


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.confirm_account_dialog, container, false);

        // Removing the title and making the window background transparent leaves only the inflated
        // layout visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither a back press nor a touch outside closes the dialog. It ends only through
        // dismiss() in the confirmed handler, the offline alert's Cancel button or onPause.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

        confirmAccountResendEmail = (Button) rootView.findViewById(R.id.confirm_account_resend_email);
        confirmAccountContinue = (Button) rootView.findViewById(R.id.confirm_account_continue);
        confirmAccountHelp = (Button) rootView.findViewById(R.id.confirm_account_help);
        confirmAccountTitle = (TextView) rootView.findViewById(R.id.confirm_account_title);
        confirmAccountEmail = (TextView) rootView.findViewById(R.id.confirm_account_email);

        setViewsTypeface();

        // Shows the same stored address that the resend action later sends to the service.
        confirmAccountEmail.setText(Preferences.getUserEmail(getActivity()));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached here, after onCreateView has assigned the button fields, so every
        // registered button is already set.
        setButtonsOnClickListener();
    }

    private void setViewsTypeface() {
        confirmAccountResendEmail.setTypeface(cookiesNew);
        confirmAccountContinue.setTypeface(cookiesNew);
        confirmAccountHelp.setTypeface(cookiesNew);
        confirmAccountTitle.setTypeface(cookiesNew);
    }

    private void setButtonsOnClickListener() {
        confirmAccountResendEmail.setOnClickListener(this);
        confirmAccountContinue.setOnClickListener(this);
        confirmAccountHelp.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_account_resend_email:
                // The loading dialog stays up until one of the resend event handlers hides it.
                showProgress();
                executeResendConfirmationEmail(Preferences.getUserEmail(context));
                break;
            case R.id.confirm_account_continue:
                // Marking the check as user-initiated makes an unconfirmed reply produce a Toast
                // instead of another dialog.
                fromButton = true;
                showProgress();
                checkAccountStatus();
                break;
            case R.id.confirm_account_help:
                try {
                    // The message/rfc822 type limits the chooser to mail apps. The recipient,
                    // subject and body all come from string resources.
                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getActivity().getString(R.string.accounttroubleshooting_other_email_recipient)});
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getActivity().getString(R.string.accounttroubleshooting_other_email_subject));
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, getActivity().getString(R.string.accounttroubleshooting_other_email_messagebody));
                    startActivity(Intent.createChooser(intent, "SEND_EMAIL"));
                } catch (final ActivityNotFoundException exception) {
                    // If no activity can handle the chooser, a generic try-again error dialog is
                    // shown instead.
                    App.showFormErrorDialog(R.string.error_tryagain, getActivity());
                }
                break;
        }
    }

    /**
     * With a connection, this asks the service for the status and leaves the loading dialog for
     * the event handlers to hide. When offline, it hides the loading dialog and shows an alert
     * that cannot be cancelled. Retry raises the loading dialog and calls this method again, so
     * the loop repeats until a connection exists or Cancel dismisses this dialog.
     */
    private void checkAccountStatus() {
        if (Utils.hasInternet(context)) {
            executeIsUserConfirmed();
        } else {
            dismissProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            builder.setTitle(context.getResources().getString(R.string.error_title));
            builder.setMessage(R.string.error_network_failure_subtitle);
            builder.setCancelable(false);
            builder.setPositiveButton(context.getResources().getString(R.string.payment_confirmemail_retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showProgress();
                    checkAccountStatus();
                }
            });
            builder.setNeutralButton(R.string.register_info_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    /**
     * Delegates to the App singleton, so the loading dialog is shared with the rest of the app and
     * is not owned by this fragment.
     */
    public void showProgress() {
        App.get().showLoadingDialog(context);
    }

    public void dismissProgress() {
        App.get().dismissLoadingDialog();
    }

    /**
     * Reply to a status check. Unconfirmed after the continue button: hides the loading dialog and
     * shows a Toast, and the dialog stays open. Unconfirmed without that flag: shows a new
     * ConfirmAccountDialog through the activity's fragment manager. Confirmed: hides the loading
     * dialog only if the button raised it, then closes this dialog.
     */
    @Subscribe
    public void onUserConfirmed(UserConfirmedEvent event) {
        if (event.getIsUserConfirmed() == false) {
            if (!fromButton) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                ConfirmAccountDialog confirmAccountDialog = new ConfirmAccountDialog();
                confirmAccountDialog.show(fm, ConfirmAccountDialog.class.getSimpleName());
            } else {
                dismissProgress();
                Toast.makeText(getActivity(), getString(R.string.payment_confirmemail_not_confirmed), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (fromButton) {
                dismissProgress();
            }
            dismiss();
        }
    }

    @Subscribe
    public void onUserConfirmedFailureEvent(UserConfirmedFailureEvent event) {
        dismissProgress();
        // The loading dialog is hidden in every case, but the Toast needs an attached fragment,
        // because getActivity() and getResources() depend on the host.
        if (isAdded()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe
    public void onResendConfirmation(ResendConfirmationSuccessEvent res) {
        dismissProgress();
        if (isAdded()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.login_sendconfirmationemail_alert_success), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe
    public void onFailResendConfirmation(ResendConfirmationFailureEvent res) {
        dismissProgress();
        if (isAdded()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.login_sendconfirmationemail_alert_failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering only while resumed means that results posted while the fragment is paused
        // are not delivered here.
        mBus.register(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
        // Closes the dialog whenever the fragment is paused, so it never outlives a pause of its
        // host.
        dismiss();
    }


    /**
     * The action string selects the service operation, and the address travels under the "email"
     * extra. The handlers above expect a ResendConfirmation success or failure event in reply.
     */
    private void executeResendConfirmationEmail(String userEmail) {
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("resendConfirmationEmail");
        intent.putExtra("email", userEmail);
        getActivity().startService(intent);
    }

    /**
     * Carries no extras. The handlers above expect a UserConfirmedEvent or a
     * UserConfirmedFailureEvent in reply.
     */
    private void executeIsUserConfirmed() {
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("isUserConfirmed");
        getActivity().startService(intent);
    }

}
