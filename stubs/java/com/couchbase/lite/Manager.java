/*
 * Small stand-in for Couchbase Lite 1.x (com.couchbase.lite), covering only what ManabookCache
 * uses. The real library stores databases in SQLite through native JNI libraries built for
 * Android, which a JVM host cannot load; this one keeps each database as a directory of JSON
 * documents (written with Jackson) under <files dir>/couchbase-lite/<database name>/, so data
 * persists across Manager instances. See Database for the storage and transaction rules, View for
 * queries.
 */
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private static final String DIRECTORY_NAME = "couchbase-lite";
    private static final Pattern DATABASE_NAME = Pattern.compile("[a-z][a-z0-9_$()+-]*");

    private final File mDirectory;
    private final ObjectMapper mMapper = new ObjectMapper();
    private final Map<String, Database> mDatabases = new HashMap<>();
    private boolean mClosed;

    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("Missing context");
        }
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            throw new IOException("No files directory");
        }
        mDirectory = new File(filesDir, DIRECTORY_NAME);
        if (!mDirectory.isDirectory() && !mDirectory.mkdirs()) {
            throw new IOException("Cannot create " + mDirectory);
        }
    }

    /** Open (creating it if needed) the database with this name: a lower-case letter, then a-z 0-9 _$()+- */
    public synchronized Database getDatabase(String name) throws CouchbaseLiteException {
        if (mClosed) {
            throw new IllegalStateException("Manager is closed");
        }
        if (name == null || !DATABASE_NAME.matcher(name).matches()) {
            throw new CouchbaseLiteException("Invalid database name " + name, 400);
        }
        Database database = mDatabases.get(name);
        if (database == null) {
            database = new Database(name, new File(mDirectory, name), mMapper);
            mDatabases.put(name, database);
        }
        return database;
    }

    /** Close every database this manager opened; their data stays on disk. */
    public synchronized void close() {
        for (Database database : mDatabases.values()) {
            database.close();
        }
        mDatabases.clear();
        mClosed = true;
    }
}
