/*
 * Full-screen, non-cancelable dialog with a back button, an about-us button and a sign-out button.
 * onCreate fixes the style and keeps the host activity as the context. onCreateView inflates the
 * layout, applies a shared typeface and larger text on tablets, then fades the view in, and
 * onViewCreated sends all three clicks to onClick. Back fades out and dismisses, about-us opens
 * AboutUsDialog, and sign-out clears the preferences and restarts at the welcome screen.
 */
package com.mirelio.application.parent.zone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.dialogs.AboutUsDialog;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.welcome.WelcomeActivity;

/**
 * Settings of the parent zone: about us, and signing out of the account.
 */
public class SettingsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * context is the host activity, captured in onCreate for onCreateView and signOut; view keeps
     * the inflated root for fadeOut.
     */
    private Context context;
    private View view;

    private ImageButton backButton;
    private Button aboutUsButton;
    private Button signOutButton;
    private TextView title;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // setStyle takes effect only if it is called before the dialog is created, so it belongs
        // in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentBackgroundFullscreenStyle);

        // The system back key and outside touches do not close the dialog, so closing goes through
        // the back button's fade-out.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.settings_dialog_fragment, container, false);

        backButton = (ImageButton) view.findViewById(R.id.settings_back_button);
        aboutUsButton = (Button) view.findViewById(R.id.settings_about_us_button);
        signOutButton = (Button) view.findViewById(R.id.settings_sign_out_button);
        title = (TextView) view.findViewById(R.id.settings_title);

        Typeface typeface = LayoutUtils.getCookiesNewTypeface(context);
        title.setTypeface(typeface);
        aboutUsButton.setTypeface(typeface);
        signOutButton.setTypeface(typeface);

        // On tablets the title is raised to 50sp and the buttons to 30sp; other devices keep the
        // sizes from the layout.
        if (Utils.isTablet(context)) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            aboutUsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            signOutButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        }

        // The whole root view fades in over 500 ms each time the view is created.
        YoYo.with(Techniques.FadeIn).duration(500).playOn(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listeners are set here, after onCreateView has filled the button fields; this
        // fragment handles all three clicks.
        backButton.setOnClickListener(this);
        aboutUsButton.setOnClickListener(this);
        signOutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_back_button:
                fadeOut(view);
                break;
            case R.id.settings_about_us_button:
                // AboutUsDialog is shown on the activity's fragment manager, so it is a sibling of
                // this dialog rather than nested in it.
                AboutUsDialog.newInstance().show(getActivity().getSupportFragmentManager(), AboutUsDialog.class.getSimpleName());
                break;
            case R.id.settings_sign_out_button:
                signOut();
                break;
        }
    }

    /**
     * Forgets the account (all the preferences, so the next launch is a first login again)
     * and opens the welcome screens in a new task.
     */
    private void signOut() {
        Preferences.clearPreferences(context);

        Intent intent = new Intent(context, WelcomeActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity of the current task, so the back
        // key cannot return to signed-in screens; finish() also ends the host activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Simple fade out animation for the dialog, dismissing it at the end.
     */
    private void fadeOut(View fadeView) {
        // dismiss runs in the end action after the 300 ms fade, so the dialog closes only once it
        // is fully transparent.
        fadeView.animate()
                .alpha(0.0f)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
    }
}
