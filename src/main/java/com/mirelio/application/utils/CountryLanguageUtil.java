package com.mirelio.application.utils;

import android.text.TextUtils;
import android.util.Log;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Maps a country name, as the user picked or typed it in one of the app's languages, to its
 * ISO 3166 code, which the server takes as the account's country.
 */
public class CountryLanguageUtil {

    private static final String TAG = CountryLanguageUtil.class.getSimpleName();

    // The languages the app is translated into; a name may be written in any of them
    private static final String[] APP_LANGUAGES = {"es", "en", "pt"};

    private CountryLanguageUtil() {}

    /**
     * @return the upper-case ISO country code, or null when the name is no known country
     */
    public static String getCountryKey(String countryName) {
        if (TextUtils.isEmpty(countryName)) {
            return null;
        }
        String wanted = normalize(countryName);
        Locale[] languages = new Locale[APP_LANGUAGES.length + 1];
        languages[0] = Locale.getDefault();
        for (int i = 0; i < APP_LANGUAGES.length; i++) {
            languages[i + 1] = new Locale(APP_LANGUAGES[i]);
        }

        for (Locale language : languages) {
            for (String code : Locale.getISOCountries()) {
                String name = new Locale("", code).getDisplayCountry(language);
                if (wanted.equals(normalize(name))) {
                    return code;
                }
            }
        }
        Log.w(TAG, "Unknown country: " + countryName);
        return null;
    }

    // Case- and accent-insensitive form of a name
    private static String normalize(String name) {
        String decomposed = Normalizer.normalize(name.trim(), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
