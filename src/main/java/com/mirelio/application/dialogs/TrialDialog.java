/*
 * Shows a trial notice. newInstance packs the first name and the trial day count into fragment
 * arguments, and onCreate reads them along with the display size. onCreateView then inflates the
 * layout, binds the views with ButterKnife and fills in the text. An outside touch does not close
 * the dialog; the OK button records that it was shown and then dismisses it.
 */
package com.mirelio.application.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.utils.Preferences;

public class TrialDialog extends DialogFragment {
    public static final String TAG = "TrialDialog";

    @BindView(R.id.trial_ok_button) Button continueButton;

    @BindView(R.id.trial_layout_title) TextView titleText;
    @BindView(R.id.trial_layout_subtitle)
    TextView subtitleText;
    @BindView(R.id.trial_layout_content)
    TextView contentText;

    String firstName;
    int trialDays;

    private Display display;
    private Point size;
    private Context mContext;
    private EventBus mBus;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.trial_time_layout, container, false);

        ButterKnife.bind(this, view);
        initViews();
        return view;
    }

    /**
     * Values travel as arguments, which the framework restores when it recreates the fragment;
     * fields set in a constructor would be lost.
     */
    public static TrialDialog newInstance(String firstName, int trialDays) {
        TrialDialog dialog = new TrialDialog();
        Bundle args = new Bundle();
        args.putString("firstName", firstName);
        args.putInt("trialDays", trialDays);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display size in pixels is read once here, and initViews uses its width to shrink the
        // text.
        display = getActivity().getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        mContext = getActivity();
        mBus = EventBus.getInstance();

        // Missing arguments default to an empty name, which selects the greeting without a name,
        // and to 1 day.
        firstName = getArguments().getString("firstName", "");
        trialDays = getArguments().getInt("trialDays", 1);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Transparent, title-less dialog hosting an empty container
        FrameLayout container = new FrameLayout(getActivity());
        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This empty FrameLayout is only a placeholder; DialogFragment later sets the view
        // returned by onCreateView as the dialog's content.
        dialog.setContentView(container);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    void initViews() {
        // A null or empty name uses trial_title_none; otherwise the name is formatted into
        // trial_title.
        if (firstName == null || firstName.isEmpty()) {
            titleText.setText(getString(R.string.trial_title_none));
        }
        else {
            titleText.setText(String.format(getString(R.string.trial_title), firstName));
        }
        subtitleText.setText(String.format(getString(R.string.trial_subtitle), trialDays));

        // Smaller text on narrow screens
        if(size.x <= 480){
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            continueButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @OnClick(R.id.trial_ok_button)
    public void dismissDialog() {
        // The flag is written only by this button; a back press still cancels the dialog, since it
        // stays cancelable, and does not set the flag.
        Preferences.setHasShownTrialDialog(mContext, true);
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a dialog, behave as a plain embedded fragment
        if (getDialog() == null){
            setShowsDialog(false);
        }

        super.onActivityCreated(savedInstanceState);
    }
}
