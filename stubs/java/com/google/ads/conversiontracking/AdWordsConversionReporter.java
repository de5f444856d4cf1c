/*
 * Stand-in for the AdWords conversion tracking SDK (com.google.ads.conversiontracking), which no
 * Maven registry serves. A conversion ping is only logged; nothing is sent.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
    private static final String TAG = "AdWordsConversion";

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
        Log.d(TAG, "conversion " + conversionId + "/" + label + " value " + value
                + (isRepeatable ? " (repeatable)" : ""));
    }
}
