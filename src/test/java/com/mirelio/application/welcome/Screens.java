package com.mirelio.application.welcome;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.VideoView;

import com.mirelio.application.Host;
import com.mirelio.application.R;
import com.mirelio.application.SplashVideoActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import manabook.backend.ManabookBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The steps of the account tests, taken as a person takes them: the app started from the
 * launcher against the local backend, views clicked and typed into, the alert read and closed.
 */
abstract class Screens {

    ManabookBackend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = Host.backend();
        Host.install();
    }

    @After
    public void tearDown() {
        // Closes what Host set up, after every test.
        Host.close();
    }

    /** The app started from the launcher, its intro video played to the end: the activity it opens then */
    static Activity start() throws Exception {
        Activity activity = Host.launch(SplashVideoActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The completion listener is fired directly instead of waiting for playback; the null
        // player is not used by this call.
        shadowOf((VideoView) activity.findViewById(R.id.splash_video_container)).getOnCompletionListener().onCompletion(null);
        Host.pump();
        // Follows each started activity in turn until none is left. The last one is the screen the
        // user sees.
        for (Activity next; (next = Host.nextActivity()) != null; ) {
            activity = next;
            Host.pump();
        }
        Host.front(activity);
        return activity;
    }

    static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the dialog shown last, then closed with its OK button if it has one; empty if none shows */
    static List<String> alert() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest. Without this check its text would be read
        // again.
        if (dialog == null || !dialog.isShowing()) {
            return Collections.emptyList();
        }
        List<String> text = Host.visibleText(dialog.getWindow().getDecorView());
        // An AlertDialog is closed with its positive button so that button's handler, such as
        // Retry, runs. Other dialogs are only dismissed.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            dialog.dismiss();
        }
        Host.pump();
        return text;
    }

    /** The e-mail the app last asked the system to have written */
    static Intent sentMail() {
        // The mail is wrapped in a chooser's EXTRA_INTENT. Each call takes one started activity
        // off the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
