/*
 * Does a one-time rewrite of the medal name resource ids in the current child's profile stored in
 * ManabookCache. Each key listed in the wrong_strings array is replaced by the entry at the same
 * index in correct_strings. checkDatabaseStringsKeys reads a preference flag and rewrites only
 * when the flag is unset and a current child id exists. It then saves the profile and sets the
 * flag, so later calls just log.
 */
package com.mirelio.application.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.mirelio.application.R;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.models.ChildResource;

import jp.co.prirevia.manabook.api.cache.ManabookCache;

public class StringsKeyCrashFix {

    public static final int AMOUNT_OF_KEYS = 14;
    private static final String TAG = StringsKeyCrashFix.class.getSimpleName();
    private static final String DATABASE_PREFIX = "com.mirelio.application:";
    private static final String STRING_KEY = "string";
    private static final String PLURALS_KEY = "plurals";
    /**
     * Both arrays are replaced by the resource arrays in checkDatabaseStringsKeys and are paired
     * by index, so the two resource arrays must list matching keys in the same order.
     */
    private static String[] wrongStringsKeys = new String[AMOUNT_OF_KEYS];
    private static String[] correctStringsKeys = new String[AMOUNT_OF_KEYS];
    private static boolean isDatabaseUpdated;

    private static String[] initWrongStringsKeysArrayList(Resources resources) {
        wrongStringsKeys = resources.getStringArray(R.array.wrong_strings);
        return wrongStringsKeys;
    }

    private static String[] initCorrectStringsKeysArrayList(Resources resources) {
        correctStringsKeys = resources.getStringArray(R.array.correct_strings);
        return correctStringsKeys;
    }

    public static void checkDatabaseStringsKeys(Context context) {
        isDatabaseUpdated = Preferences.getDatabaseUpdateFlag(context);
        if (!isDatabaseUpdated) {
            Log.i(TAG, "Updating database");
            Resources resources = context.getResources();
            initCorrectStringsKeysArrayList(resources);
            initWrongStringsKeysArrayList(resources);
            ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");
            // Without a current child nothing is written and the flag stays unset, so the rewrite
            // is tried again on a later call.
            if (Preferences.getCurrentChildId(App.get()) != null) {
                ChildProfile childProfile = cache.get(Preferences.getCurrentChildId(App.get()), ChildProfile.class);
                for (ChildResource childResource : childProfile.getMedals()) {
                    for (int i = 0; i < wrongStringsKeys.length; i++) {
                        // Only ids containing a slash are compared, using the part between the
                        // first and second slash; e.g. "com.mirelio.application:string/x" is
                        // checked as "x".
                        if (childResource.getNameResId().contains("/") && childResource.getNameResId().split("/")[1].equals(wrongStringsKeys[i])) {
                            // The rebuilt id keeps the resource type found in the old id, with
                            // "string" checked before "plurals", under the app prefix. An id
                            // containing neither word is left unchanged.
                            if (childResource.getNameResId().contains(STRING_KEY)) {
                                childResource.setNameResId(DATABASE_PREFIX + STRING_KEY + "/" + correctStringsKeys[i]);
                            } else if (childResource.getNameResId().contains(PLURALS_KEY)) {
                                childResource.setNameResId(DATABASE_PREFIX + PLURALS_KEY + "/" + correctStringsKeys[i]);
                            }
                        }
                    }
                }
                // The flag is set only after the updated profile is handed back to the cache.
                cache.update(childProfile);
                Preferences.setDatabaseUpdateFlag(context, true);
                ManabookCache.closeCache(cache);
            }
        } else {
            Log.i(TAG, "Database already updated");
        }
    }
}
