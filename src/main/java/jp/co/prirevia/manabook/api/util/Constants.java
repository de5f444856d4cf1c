/*
 * Holds shared constants for the API layer: unmodifiable empty lists used as defaults, HTTP header
 * names, a device description string, and a lookup of the device's Android ID. EMPTY_QUESTIONS and
 * EMPTY_CATEGORIES share one list instance with EMPTY_STRING_ARRAY.
 */
package jp.co.prirevia.manabook.api.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.manabook.api.models.Option;
import jp.co.prirevia.manabook.api.models.Page;

public class Constants {

    public static final String EMPTY_STRING = "";
    public static final String EMPTY_NAME = "No Name";
    public static final String EMPTY_DESCRIPTION = "";
    public static final List<Page> EMPTY_PAGES;
    public static final List<Option> EMPTY_OPTIONS;
    public static final List<String> EMPTY_STRING_ARRAY;
    public static final List<String> EMPTY_QUESTIONS;
    public static final List<String> EMPTY_CATEGORIES;

    /**
     * Built once at class load from the OS release, model and product, giving the form "Android |
     * release | model (product)".
     */
    public static final String DEVICE_TYPE = "Android | " + Build.VERSION.RELEASE + " | " + Build.MODEL + " (" + Build.PRODUCT + ")";

    public static final String AUTH_HEADER = "X-Auth-Token";
    public static final String DEVICE_TYPE_HEADER = "X-Device-Type";
    public static final String DEVICE_ID_HEADER = "X-Device-Id";

    static {
        EMPTY_PAGES = Collections.unmodifiableList(new ArrayList<Page>());
    }

    static {
        EMPTY_OPTIONS = Collections.unmodifiableList(new ArrayList<Option>());
    }

    static {
        EMPTY_STRING_ARRAY = Collections.unmodifiableList(new ArrayList<String>());
    }

    static {
        // This is the same object as EMPTY_STRING_ARRAY, so a reference comparison against either
        // constant matches.
        EMPTY_QUESTIONS = EMPTY_STRING_ARRAY;
    }

    static {
        EMPTY_CATEGORIES = EMPTY_STRING_ARRAY;
    }

    private Constants() {}

    public static String getDeviceId(final Context context) {
        // A null context is rejected up front with a NullPointerException that has no message.
        if (context == null) {
            throw new NullPointerException();
        } else {
            // Reads the ANDROID_ID secure setting through the context's content resolver.
            return  Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
    }
}
