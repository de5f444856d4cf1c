/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see com.couchbase.lite.Manager):
 * wraps the Android Context whose files directory holds the databases.
 */
package com.couchbase.lite.android;

import android.content.Context;

import java.io.File;

public class AndroidContext {
    private final Context mContext;

    public AndroidContext(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        mContext = context;
    }

    public File getFilesDir() {
        return mContext.getFilesDir();
    }
}
