/*
 * Drives the sign-in screen from the app's first start, as a person would, against the local
 * backend. It covers a refused and then an accepted sign-in by username, the form's own field
 * checks, and the three help options: password reset, a new confirmation mail and a mail to
 * support. Screens provides the launch and the typing, clicking and alert reading. Results are
 * read from the alert text, from Preferences, from the next activity and from the backend's lists
 * of sent mails.
 */
package com.mirelio.application.welcome;

import android.app.Activity;
import android.content.Intent;

import com.mirelio.application.Host;
import com.mirelio.application.MainActivity;
import com.mirelio.application.R;
import com.mirelio.application.TestApp;
import com.mirelio.application.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Signing in to an existing account from the app's first start, and the help with the account.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Screens {

    @Test
    public void signInWithUsernameOpensTheMainScreenAndAWrongPasswordIsRefused() throws Exception {
        // Address and username are made unique per run, so registering never clashes with an
        // earlier account.
        String email = "parent" + System.nanoTime() + "@example.com";
        String username = "ana" + System.nanoTime();
        TestApp.register(email, username);
        Activity welcome = start();
        // Opens the sign-in form from the welcome screen.
        click(welcome, R.id.main_sign_in);
        type(welcome, R.id.profile_email_input, email);
        type(welcome, R.id.account_pass_input, "wrong-password");
        click(welcome, R.id.signin_enter_button);
        // The wrong password must bring up the unauthorized message in an alert; alert() also
        // closes it so the form can be used again.
        assertTrue(alert().contains(welcome.getString(R.string.login_error_unauthorized)));

        // The field named for e-mail also takes the username.
        type(welcome, R.id.profile_email_input, username);
        type(welcome, R.id.account_pass_input, TestApp.PASSWORD);
        click(welcome, R.id.signin_enter_button);
        // A good sign-in opens MainActivity and finishes the welcome screen, with the first-login
        // flag cleared and the address and token stored.
        Activity main = Host.nextActivity();
        assertTrue(main instanceof MainActivity);
        assertTrue(welcome.isFinishing());
        assertFalse(Preferences.isFirstLogin(main));
        assertEquals(email, Preferences.getUserEmail(main));
        assertNotNull(Preferences.getAuthToken(main));
    }

    @Test
    public void signInFormChecksItsFields() throws Exception {
        Activity welcome = start();
        click(welcome, R.id.main_sign_in);
        // Each case is an identifier and a password, and errors holds the expected message at the
        // same index: both fields empty and only the identifier empty give the empty-username
        // message, a space in the address gives the illegal-space message, and the seven-character
        // secret1 gives the length message.
        String[][] cases = {{"", ""}, {"", "secret123"}, {"ana@example.com", ""},
                {"ana @example.com", "secret123"}, {"ana@example.com", "secret1"}};
        int[] errors = {R.string.login_error_username_empty, R.string.login_error_username_empty,
                R.string.login_error_password_empty, R.string.register_error_field_illegalspace,
                R.string.register_error_password_length};
        for (int i = 0; i < cases.length; i++) {
            type(welcome, R.id.profile_email_input, cases[i][0]);
            type(welcome, R.id.account_pass_input, cases[i][1]);
            click(welcome, R.id.signin_enter_button);
            // The case's two values label a failure.
            assertTrue(cases[i][0] + "/" + cases[i][1], alert().contains(welcome.getString(errors[i])));
        }
        // No case reached a sign-in, so the first-login flag is still set.
        assertTrue(Preferences.isFirstLogin(welcome));
    }

    @Test
    public void helpResetsThePasswordResendsTheConfirmationAndWritesToSupport() throws Exception {
        String email = "parent" + System.nanoTime() + "@example.com";
        TestApp.register(email, "ana" + System.nanoTime());
        Activity welcome = start();
        click(welcome, R.id.main_sign_in);
        click(welcome, R.id.signin_help);
        // Password help sends a reset that the backend records, confirms it in an alert, and
        // returns to the sign-in form.
        click(welcome, R.id.help_option_pass);
        type(welcome, R.id.pass_help_email_input, email);
        click(welcome, R.id.pass_help_send_button);
        assertTrue(mBackend.passwordResets.contains(email));
        assertTrue(alert().contains(welcome.getString(R.string.login_sendresetpasswordemail_alert_success)));
        assertTrue(welcome.findViewById(R.id.signin_enter_button).isShown());

        click(welcome, R.id.signin_help);
        // The same help form, reached through the confirmation option, sends a confirmation mail
        // instead.
        click(welcome, R.id.help_option_confirmation);
        type(welcome, R.id.pass_help_email_input, email);
        click(welcome, R.id.pass_help_send_button);
        assertTrue(mBackend.confirmationMails.contains(email));
        assertTrue(alert().contains(welcome.getString(R.string.login_sendconfirmationemail_alert_success)));

        click(welcome, R.id.signin_help);
        // The other option opens a mail to the support recipient, taken from the chooser intent by
        // sentMail.
        click(welcome, R.id.help_option_other);
        Intent mail = sentMail();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{welcome.getString(R.string.accounttroubleshooting_other_email_zendesk_recipient)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void helpFormChecksTheAddress() throws Exception {
        Activity welcome = start();
        click(welcome, R.id.main_sign_in);
        click(welcome, R.id.signin_help);
        click(welcome, R.id.help_option_pass);
        // The reset count is taken first, so the check at the end shows that no invalid address
        // reached the backend.
        int resets = mBackend.passwordResets.size();
        // An empty address, one with nothing after @ and one with a space each have to bring up
        // the invalid-address alert.
        for (String email : new String[]{"", "ana@", "ana example.com"}) {
            type(welcome, R.id.pass_help_email_input, email);
            click(welcome, R.id.pass_help_send_button);
            assertTrue(email, alert().contains(welcome.getString(R.string.login_troubleshooting_error_invalidemail_subtitle)));
        }
        assertEquals(resets, mBackend.passwordResets.size());
    }
}
