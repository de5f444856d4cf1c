/*
 * Drives sign-up from the app's first start as a person would, with the languages, country, age,
 * the child's profile with its avatar wheel, and the parent's account. After a full sign-up, the
 * test reads the account back from the backend and the child from the local cache, checking
 * locale, gender, avatar and birthday against what was chosen. Two further tests check that each
 * step refuses a missing or invalid field and keeps its form on screen. fillAccount fills the four
 * account fields without submitting them.
 */
package com.mirelio.application.welcome;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.mirelio.application.Host;
import com.mirelio.application.R;
import com.mirelio.application.dialogs.ChildSelectorDialog;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Collections;

import jp.co.prirevia.manabook.api.ManabookFactory;
import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Signing up from the app's first start: language, country, age, the child's profile and the
 * parent's account.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends Screens {

    @Test
    public void signUpOpensTheMainScreenWithTheFirstChild() throws Exception {
        Activity welcome = start();
        click(welcome, R.id.main_start_button);
        // Choosing Spanish changes the activity's locale at once and stores the language in
        // Preferences.
        click(welcome, R.id.language_spanish);
        assertEquals("es", welcome.getResources().getConfiguration().locale.getLanguage());
        assertEquals("es", Preferences.getLanguage(welcome));

        // Touching the country field lists the whole array; typing narrows it down
        AutoCompleteTextView country = (AutoCompleteTextView) welcome.findViewById(R.id.country_find_country);
        country.requestFocus();
        click(welcome, R.id.country_find_country);
        // With nothing typed, the suggestions hold every entry of the country array.
        assertEquals(welcome.getResources().getStringArray(R.array.register_field_placeholder_country_array).length,
                country.getAdapter().getCount());
        // Pumping lets the filter run, after which "Spa" leaves Spain as the only suggestion.
        country.setText("Spa");
        Host.pump();
        // The popup is read through the private field mPopup, as AutoCompleteTextView does not
        // expose it.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(country, "mPopup")).getListView();
        assertEquals(Collections.singletonList("Spain"), Host.visibleText(suggestions));
        // Choosing the suggestion fills the field, so the next step accepts the country.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        click(welcome, R.id.country_next_button);

        // Age 5 is what the birthday check at the end expects.
        click(welcome, R.id.age_5);
        type(welcome, R.id.profile_name_input, "Lu");
        click(welcome, R.id.profile_next_button);
        // Back on the profile, the wheel is turned by one avatar, to male_1
        click(welcome, R.id.welcome_back_button);
        View wheel = welcome.findViewById(R.id.wheelview);
        // The touch starts at the top of a circle whose radius is 0.8 of the wheel's half-width
        // and ends 360/14, about 25.7 degrees, further round toward the left. For a 400-pixel-wide
        // wheel, x is 200 and r is 160, so the finger goes from (200, y−160) to about (131,
        // y−144).
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, r = x * 0.8f, a = (float) Math.toRadians(-90 - 360f / 14);
        // Down, move and up are spaced 20 ms apart and sent straight to the wheel as one drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y - r, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x + r * (float) Math.cos(a), y + r * (float) Math.sin(a), 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x + r * (float) Math.cos(a), y + r * (float) Math.sin(a), 0));
        click(welcome, R.id.profile_next_button);

        click(welcome, R.id.account_terms);
        // The terms dialog's first text starts with its title; alert() closes it before the form
        // is filled.
        assertTrue(alert().get(0).startsWith("Terms of use"));
        String email = "parent" + System.nanoTime() + "@example.com";
        // The address is given twice, as the form asks for it again to confirm.
        fillAccount(welcome, "Ana", email, email, "secret123");
        click(welcome, R.id.account_done_button);

        FragmentActivity main = (FragmentActivity) Host.nextActivity();
        Host.pump();
        assertTrue(welcome.isFinishing());
        assertFalse(Preferences.isFirstLogin(main));
        assertEquals(email, Preferences.getUserEmail(main));
        // The account is read straight from the backend with the stored token, not through the
        // app.
        User account = ManabookFactory.newServerInstance(main, new URL(mBackend.getEndpoint()))
                .getUserAccount(Preferences.getAuthToken(main)).getObject();
        assertEquals("Ana", account.getFirstName());
        // Spanish and Spain together give the locale es_ES.
        assertEquals("es_ES", account.getLocale().toString());

        // After sign-up the main screen opens the child selector, which shows the new child's
        // name.
        DialogFragment selector = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ChildSelectorDialog.TAG);
        assertTrue(Host.visibleText(selector.getDialog().getWindow().getDecorView()).contains("Lu"));
        ManabookCache cache = ManabookCache.getCache(main, "kidintdb");
        User child = cache.getChildren().get(0);
        // The child's profile is kept in the cache under the child's id.
        ChildProfile profile = (ChildProfile) cache.get(child.getId(), ChildProfile.class);
        ManabookCache.closeCache(cache);
        assertEquals(User.Gender.MALE, child.getGender());
        // The child is male with avatar "2", and the profile's avatar ends in ic_profile_male_1,
        // which agrees with the one-step turn of the wheel.
        assertEquals("2", child.getMetaAttribute("avatar"));
        assertTrue(profile.getCurrentAvatarId().endsWith("ic_profile_male_1"));
        // Five calendar years hold one or two leap days, so a birthday five years back is 1826 or
        // 1827 days ago; the 2-day tolerance around 5 × 365 days covers either.
        long day = 24 * 3600 * 1000L;
        assertEquals(System.currentTimeMillis() - 5 * 365 * day, child.getBirthday().getTime(), 2 * day);
    }

    @Test
    public void countryAndProfileAskForTheirField() throws Exception {
        Activity welcome = start();
        click(welcome, R.id.main_start_button);
        click(welcome, R.id.language_english);
        click(welcome, R.id.country_next_button);
        // With no country entered, the step shows the empty-country error and stays on the country
        // field.
        assertTrue(alert().contains(welcome.getString(R.string.register_error_country_empty)));
        assertTrue(welcome.findViewById(R.id.country_find_country).isShown());

        // A country typed in full, without picking a suggestion, is enough to pass the step.
        type(welcome, R.id.country_find_country, "Portugal");
        click(welcome, R.id.country_next_button);
        // Skipping the age leads straight to the profile, where an empty name is refused and the
        // field stays shown.
        click(welcome, R.id.age_skip);
        click(welcome, R.id.profile_next_button);
        assertTrue(alert().contains(welcome.getString(R.string.register_error_firstname_empty)));
        assertTrue(welcome.findViewById(R.id.profile_name_input).isShown());
    }

    @Test
    public void accountFormChecksItsFields() throws Exception {
        Activity welcome = start();
        click(welcome, R.id.main_start_button);
        click(welcome, R.id.language_english);
        type(welcome, R.id.country_find_country, "Portugal");
        click(welcome, R.id.country_next_button);
        click(welcome, R.id.age_skip);
        type(welcome, R.id.profile_name_input, "Lu");
        click(welcome, R.id.profile_next_button);
        // Each case gives a name, an address, its confirmation and a password, and errors holds
        // the expected message at the same index: no name, an address with no dot after @, two
        // different addresses, no password, and the seven-character secret1.
        String[][] cases = {{"", "a@example.com", "a@example.com", "secret123"},
                {"Ana", "a@example", "a@example", "secret123"}, {"Ana", "a@example.com", "b@example.com", "secret123"},
                {"Ana", "a@example.com", "a@example.com", ""}, {"Ana", "a@example.com", "a@example.com", "secret1"}};
        int[] errors = {R.string.register_error_firstname_empty, R.string.register_error_email_invalid,
                R.string.register_error_email_mismatch, R.string.register_error_password_empty,
                R.string.register_error_password_length};
        for (int i = 0; i < cases.length; i++) {
            fillAccount(welcome, cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
            click(welcome, R.id.account_done_button);
            // The case's four values, joined by "/", label a failure.
            assertTrue(String.join("/", cases[i]), alert().contains(welcome.getString(errors[i])));
        }
        // No case created an account, so the first-login flag is still set.
        assertTrue(Preferences.isFirstLogin(welcome));
    }

    private static void fillAccount(Activity activity, String name, String email, String confirmEmail, String password) {
        type(activity, R.id.account_name_input, name);
        type(activity, R.id.account_email_input, email);
        type(activity, R.id.account_confirm_email_input, confirmEmail);
        type(activity, R.id.account_pass_input, password);
    }
}
