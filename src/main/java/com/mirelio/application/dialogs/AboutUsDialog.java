/*
 * Shows a full-screen about dialog without a title. It bounces in, types out the about text letter
 * by letter with a coloured heading, shows the app's version name, and has a button that opens an
 * about web page through a view intent. onCreate builds the HTML text and keeps the display and a
 * spare Point. onCreateView then sets up the dialog window, wires the views and animations, and
 * sizes the three images through LayoutUtils using that display and Point. The only way to close
 * it is the exit image, which plays a zoom-out before dismissing.
 */
package com.mirelio.application.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.TypeWriter;
import com.nineoldandroids.animation.Animator;

public class AboutUsDialog extends DialogFragment {

    private String text;
    private ImageView aboutUsLyon, aboutUsLogo, aboutUsExit;
    private Display display;
    private Point size;
    /**
     * HTML fragment that gives single letters their own font colours. onCreate puts it in front of
     * the about string, and Html.fromHtml later turns the whole text into styled text.
     */
    private static final String COLORED_MIRELIO = "<font color=#E94F35>K</font><font color=#F2D243>i</font>" +
            "<font color=#AECC52>d</font>i<font color=#4F8ECB>n</font>" +
            "<font color=#F39A38>t</font> ";

    public static AboutUsDialog newInstance() {
        return new AboutUsDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = COLORED_MIRELIO + getActivity().getResources().getString(R.string.settings_about_aboutustext);
        display = getActivity().getWindowManager().getDefaultDisplay();
        // Spare Point handed to LayoutUtils.resizeView together with the display. It is created
        // once and reused by all three resize calls.
        size = new Point();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View aboutUsView = inflater.inflate(R.layout.about_us_dialog, container);

        // Removes the title bar and the frame background and stretches the window across the
        // screen, so the inflated layout's own images form the visible dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Back presses and outside touches do not cancel, which leaves the exit image as the way
        // to close.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key consumes it, so it never reaches the dialog;
                // other keys return false and are handled as usual.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        aboutUsLyon = (ImageView) aboutUsView.findViewById(R.id.about_us_lyon);
        aboutUsLogo = (ImageView) aboutUsView.findViewById(R.id.about_us_logo);
        aboutUsExit = (ImageView) aboutUsView.findViewById(R.id.about_us_exit);

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);

        // Bounce-in entrance lasting 500 ms, played on the whole dialog view.
        YoYo.with(Techniques.BounceIn)
                .duration(500)
                .playOn(aboutUsView);

        Button aboutMoreInfo = (Button) aboutUsView.findViewById(R.id.about_more_info);

        aboutUsExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal waits until the 500 ms zoom-out ends, so the view stays on screen
                // while it animates. A cancelled animation does not dismiss the dialog.
                YoYo.with(Techniques.ZoomOut)
                        .duration(500)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                AboutUsDialog.this.dismiss();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        })
                        .playOn(aboutUsView);
            }
        });

        TextView appVersionText = (TextView) aboutUsView.findViewById(R.id.about_us_version);
        // If looking up this package's info fails, the exception is swallowed and the version view
        // keeps the text the layout gave it.
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = pinfo.versionName;
            appVersionText.setText(versionName);
        } catch (Exception e) {
        }

        TypeWriter aboutUsText = (TypeWriter) aboutUsView.findViewById(R.id.about_us_text);

        // In portrait only, the text view's margins are cleared and its size drops to 14 sp;
        // landscape keeps the layout's values.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) aboutUsText.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            aboutUsText.setLayoutParams(lp);
            aboutUsText.setTextSize(14);
        }

        // Waits 5 ms per character. animateText receives the Spanned from Html.fromHtml, so the
        // font colours are part of the text it types out.
        aboutUsText.setCharacterDelay(5);
        Spanned moreInfotext = Html.fromHtml(text);
        aboutUsText.animateText(moreInfotext);

        aboutMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the about page with an ACTION_VIEW intent and lets the system choose the
                // app. startActivity throws ActivityNotFoundException when no app can handle it.
                Intent infoIntent = new Intent(Intent.ACTION_VIEW);
                infoIntent.setData(Uri.parse("https://www.storybook.example/cl/about"));
                getActivity().startActivity(infoIntent);
            }
        });

        // Sizes each image from the display size, using two numbers per view; the same Point is
        // reused across the calls.
        LayoutUtils.resizeView(aboutUsLyon, display, size, 20, 25);
        LayoutUtils.resizeView(aboutUsLogo, display, size, 34, 13);
        LayoutUtils.resizeView(aboutUsExit, display, size, 5, 6);

        return aboutUsView;
    }
}
