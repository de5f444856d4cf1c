/*
 * Walks a signed-in account with an unconfirmed e-mail through the pay-wall and the parent gate to
 * the subscription dialog and its confirm-account dialog. The gate is passed by finding the listed
 * code whose string resource matches the words shown and tapping its digits. It then checks four
 * things in turn: resending the mail reaches the backend, help opens a mail to support, and
 * Continue refuses while the account is unconfirmed, including offline with a Retry. Once the
 * backend marks the address confirmed, Continue closes the confirm dialog and leaves the
 * subscription dialog open. Dialogs are found by the tag of their DialogFragment.
 */
package com.mirelio.application.welcome;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirelio.application.Host;
import com.mirelio.application.R;
import com.mirelio.application.TestApp;
import com.mirelio.application.dialogs.ConfirmAccountDialog;
import com.mirelio.application.dialogs.SubscribeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Confirming the account's e-mail: the subscription dialog, reached by a grown-up through the
 * pay-wall, asks an unconfirmed account to confirm its e-mail first.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmEmailTest extends Screens {

    @Test
    public void anUnconfirmedAccountResendsContinuesAndClosesOnceConfirmed() throws Exception {
        String email = TestApp.signUpAndIn();
        // start returns the activity the launch chain ends on, where the trial dialog is showing.
        FragmentActivity main = (FragmentActivity) start();

        // The pay-wall asks for a grown-up, who passes the parent gate to the subscription dialog
        ((AlertDialog) dialog(main, "TrialChildDialog")).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        // The gate shows a code as words; the test reads them from the number text view.
        Dialog gate = dialog(main, "ChildModeDialog");
        String words = ((TextView) gate.findViewById(R.id.child_mode_number_text)).getText().toString();
        // Each listed code is tried in turn. When the string resource parentgate_code_ followed by
        // that code equals the words shown, the button for each of its digits is tapped in order,
        // so a code 4551 would tap 4, 5, 5 and 1.
        for (int code : new int[]{1966, 2679, 3573, 4551, 5167, 6457, 6485, 7682, 8363, 9548}) {
            // These resource names are built at run time, so their ids are looked up by name
            // through id().
            if (main.getString(id(main, "string", "parentgate_code_" + code)).equals(words)) {
                for (char digit : String.valueOf(code).toCharArray()) {
                    gate.findViewById(id(main, "id", "child_mode_" + digit + "_button")).performClick();
                }
            }
        }
        Host.pump();
        assertNotNull(dialog(main, SubscribeDialog.TAG));
        Dialog confirm = dialog(main, ConfirmAccountDialog.class.getSimpleName());
        // The confirm dialog names the address it is waiting on.
        assertTrue(Host.visibleText(confirm.getWindow().getDecorView()).contains(email));

        confirm.findViewById(R.id.confirm_account_resend_email).performClick();
        Host.pump();
        // The backend records each confirmation mail it sends, and the newest one must be for this
        // account.
        assertEquals(email, mBackend.confirmationMails.get(mBackend.confirmationMails.size() - 1));
        assertEquals(main.getString(R.string.login_sendconfirmationemail_alert_success), ShadowToast.getTextOfLatestToast());

        confirm.findViewById(R.id.confirm_account_help).performClick();
        // The help button starts a chooser, and sentMail takes the mail intent wrapped in its
        // EXTRA_INTENT.
        Intent mail = sentMail();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{main.getString(R.string.accounttroubleshooting_other_email_recipient)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        confirm.findViewById(R.id.confirm_account_continue).performClick();
        Host.pump();
        // While the backend still holds the address as unconfirmed, Continue only shows a toast
        // and the dialog stays open.
        assertEquals(main.getString(R.string.payment_confirmemail_not_confirmed), ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isShowing());

        // Offline, Continue hides the loading dialog and offers Retry, which checks again once online
        Host.setOnline(false);
        confirm.findViewById(R.id.confirm_account_continue).performClick();
        Host.pump();
        // The failed check must not leave the loading dialog on screen.
        assertFalse(loadingShown());
        // The device is back online before alert() presses the alert's button, so the retry can
        // reach the backend; the toast is reset so that the toast checked next can only come from
        // that retry.
        Host.setOnline(true);
        ShadowToast.reset();
        assertTrue(alert().contains(main.getString(R.string.error_network_failure_subtitle)));
        assertEquals(main.getString(R.string.payment_confirmemail_not_confirmed), ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isShowing());
        assertFalse(loadingShown());

        // With the address confirmed on the backend, the same Continue now removes the confirm
        // dialog.
        mBackend.confirm(email);
        confirm.findViewById(R.id.confirm_account_continue).performClick();
        Host.pump();
        assertNull(dialog(main, ConfirmAccountDialog.class.getSimpleName()));
        assertNotNull(dialog(main, SubscribeDialog.TAG));
    }

    /**
     * getIdentifier returns 0 when no resource has that name and type.
     */
    private static int id(FragmentActivity activity, String type, String name) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /**
     * Counts as loading any showing dialog whose content view starts with a ProgressBar.
     */
    private static boolean loadingShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ViewGroup content = dialog.findViewById(android.R.id.content);
            if (dialog.isShowing() && content != null && content.getChildAt(0) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives null when no fragment has the tag, which is how the closed confirm dialog is detected.
     */
    private static Dialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }
}
