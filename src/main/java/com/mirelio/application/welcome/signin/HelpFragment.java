/*
 * Shows the sign-in help menu with three option images and routes each tap. onCreate keeps the
 * default display and an empty Point, which onCreateView later passes to LayoutUtils.resizeView on
 * phones, so onCreate must run first. onCreateView inflates the layout and makes this fragment the
 * click listener of all three images. It also applies the shared typeface and picks tablet or
 * phone sizing before fading the view in. onClick either sets a FROM argument on the activity's
 * shared passHelpFragment and swaps it in, or opens an email to a recipient taken from string
 * resources.
 */
package com.mirelio.application.welcome.signin;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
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
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.mirelio.application.welcome.WelcomeActivity;

/**
 * The first help fragment to display in sign in activity.
 */
public class HelpFragment extends Fragment implements View.OnClickListener {

    /**
     * Default display of the hosting activity, read once in onCreate and used together with size
     * when option images are resized on phones.
     */
    private Display display;
    /**
     * Scratch Point handed to every LayoutUtils.resizeView call along with display; it starts at
     * 0,0 from the constructor.
     */
    private Point size;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        display = getActivity().getWindowManager().getDefaultDisplay();
        size = new Point();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View screenView = inflater.inflate(R.layout.welcome_signin_help_fragment, container, false);

        // Set onClick listeners
        ImageView passHelp = (ImageView) screenView.findViewById(R.id.help_option_pass);
        ImageView confirmationHelp = (ImageView) screenView.findViewById(R.id.help_option_confirmation);
        ImageView otherHelp = (ImageView) screenView.findViewById(R.id.help_option_other);
        passHelp.setOnClickListener(this);
        confirmationHelp.setOnClickListener(this);
        otherHelp.setOnClickListener(this);
        // Get views
        TextView passHelpText = (TextView) screenView.findViewById(R.id.help_option_pass_text);
        TextView confirmationHelpText = (TextView) screenView.findViewById(R.id.help_option_confirmation_text);
        TextView otherHelpText = (TextView) screenView.findViewById(R.id.help_option_other_text);
        TextView title = (TextView) screenView.findViewById(R.id.help_title);
        // Change fonts
        title.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        passHelpText.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        confirmationHelpText.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        otherHelpText.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        // Modify layout for tablet / phone
        if (Utils.isTablet(getActivity())) {

            // The tablet branch only enlarges text, a 50sp title and 20sp option labels, and
            // leaves margins and image sizes as inflated.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            passHelpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            confirmationHelpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            otherHelpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else {

            // The phone branch uses smaller text, a 20sp title and 10sp labels, and it also
            // changes margins and image sizes, which the tablet branch never touches.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            passHelpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            confirmationHelpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            otherHelpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            LayoutUtils.setViewMargins(title, 0, 0, 0, 20);
            LayoutUtils.setViewMargins(passHelp, 0, 0, 10, 10);
            LayoutUtils.setViewMargins(confirmationHelp, 0, 0, 10, 10);
            LayoutUtils.setViewMargins(otherHelp, 0, 0, 10, 10);
            // All three option images get the same resize arguments, so they stay equal in size on
            // phones.
            LayoutUtils.resizeView(passHelp, display, size, 15, 25);
            LayoutUtils.resizeView(confirmationHelp, display, size, 15, 25);
            LayoutUtils.resizeView(otherHelp, display, size, 15, 25);
        }

        // Fade in animation & duration
        YoYo.with(Techniques.FadeIn).duration(1000).playOn(screenView);

        return screenView;
    }

    @Override
    public void onClick(View view) {

        Bundle params = new Bundle();

        // Only the three option images register this listener, so these cases cover every click
        // this fragment receives.
        switch (view.getId()) {

            case R.id.help_option_pass:
                params.putString("FROM", "PASS"); // Add extra to recognize at passHelp fragment
                // The arguments go onto the single instance held statically by WelcomeActivity,
                // and PassHelpFragment reads FROM in its onCreate. PASS makes it start a password
                // reset.
                WelcomeActivity.passHelpFragment.setArguments(params);
                WelcomeActivity.replaceFragment(WelcomeActivity.passHelpFragment);
                break;
            case R.id.help_option_confirmation:
                params.putString("FROM", "CONFIRMATION"); // Add extra to recognize at passHelp fragment
                // Same shared instance, but FROM is CONFIRMATION, which makes PassHelpFragment
                // resend the confirmation email instead.
                WelcomeActivity.passHelpFragment.setArguments(params);
                WelcomeActivity.replaceFragment(WelcomeActivity.passHelpFragment);
                break;
            case R.id.help_option_other:
                // Hands the recipient from string resources to Utils.sendEmail, and no fragment
                // change happens for this option.
                Utils.sendEmail(getActivity(), getString(R.string.accounttroubleshooting_other_email_zendesk_recipient));
        }
    }
}
