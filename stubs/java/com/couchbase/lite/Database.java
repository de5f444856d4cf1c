/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): one database, a
 * directory holding one JSON file per document (its properties with "_id" and "_rev"). All
 * documents are loaded when the database opens and every change is written through at once, so a
 * new Manager on the same directory sees the data. Only the current revision of a document is
 * kept, and a deleted document is removed.
 *
 * Thread-safe: every operation locks the Database. runInTransaction holds the lock for the whole
 * task and undoes the task's changes, in memory and on disk, when it returns false or throws.
 */
package com.couchbase.lite;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Database {
    private static final String TAG = "Database";
    private static final String DOCUMENT_SUFFIX = ".json";
    private static final String TEMP_SUFFIX = ".tmp";

    private final String mName;
    private final File mDirectory;
    private final ObjectMapper mMapper;
    /** Current properties of each document, "_id" and "_rev" included, by document id. */
    private final Map<String, Map<String, Object>> mDocuments = new TreeMap<>();
    private final Map<String, View> mViews = new HashMap<>();
    /** One journal per open transaction level: the properties a document had before it (null if absent). */
    private final Deque<Map<String, Map<String, Object>>> mJournals = new ArrayDeque<>();
    private boolean mOpen;

    Database(String name, File directory, ObjectMapper mapper) throws CouchbaseLiteException {
        mName = name;
        mDirectory = directory;
        mMapper = mapper;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new CouchbaseLiteException("Cannot create database directory " + directory, 500);
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(TEMP_SUFFIX)) {
                    // left over by an interrupted write; the previous version is still in place
                    file.delete();
                } else if (file.getName().endsWith(DOCUMENT_SUFFIX)) {
                    load(file);
                }
            }
        }
        mOpen = true;
    }

    public synchronized View getView(String name) {
        checkOpen();
        View view = mViews.get(name);
        if (view == null) {
            view = new View(this, name);
            mViews.put(name, view);
        }
        return view;
    }

    /** The document with this id, whether it exists yet or not. */
    public synchronized Document getDocument(String documentId) {
        if (documentId == null) {
            throw new IllegalArgumentException("Missing document id");
        }
        checkOpen();
        return new Document(this, documentId);
    }

    /** The document with this id, or null if there is none. */
    public synchronized Document getExistingDocument(String documentId) {
        checkOpen();
        if (documentId == null || !mDocuments.containsKey(documentId)) {
            return null;
        }
        return new Document(this, documentId);
    }

    public synchronized boolean runInTransaction(TransactionalTask task) {
        checkOpen();
        mJournals.push(new LinkedHashMap<String, Map<String, Object>>());
        boolean success = false;
        try {
            success = task.run();
        } finally {
            Map<String, Map<String, Object>> journal = mJournals.pop();
            if (success) {
                Map<String, Map<String, Object>> outer = mJournals.peek();
                if (outer != null) {
                    for (Map.Entry<String, Map<String, Object>> entry : journal.entrySet()) {
                        if (!outer.containsKey(entry.getKey())) {
                            outer.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            } else {
                rollback(journal);
            }
        }
        return success;
    }

    /** Only current revisions are kept, so there are no old revisions to drop. */
    public synchronized void compact() throws CouchbaseLiteException {
        checkOpen();
    }

    // Package-private operations used by Manager, Document and View

    synchronized void close() {
        mOpen = false;
        mViews.clear();
    }

    synchronized String getRevisionId(String documentId) {
        checkOpen();
        Map<String, Object> properties = mDocuments.get(documentId);
        return properties == null ? null : (String) properties.get("_rev");
    }

    /** A copy of the document's properties, or null if it does not exist. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> getProperties(String documentId) {
        checkOpen();
        Map<String, Object> properties = mDocuments.get(documentId);
        return properties == null ? null : (Map<String, Object>) copy(properties);
    }

    /** Copies of all documents' properties. */
    @SuppressWarnings("unchecked")
    synchronized List<Map<String, Object>> allDocuments() {
        checkOpen();
        List<Map<String, Object>> documents = new ArrayList<>(mDocuments.size());
        for (Map<String, Object> properties : mDocuments.values()) {
            documents.add((Map<String, Object>) copy(properties));
        }
        return documents;
    }

    /**
     * Store a new revision of a document. parentRevisionId must be the current revision id (null
     * for a new document), otherwise the save fails with status 409. Keys starting with "_" in
     * the given properties are not stored.
     */
    @SuppressWarnings("unchecked")
    synchronized void save(String documentId, String parentRevisionId, Map<String, Object> properties)
            throws CouchbaseLiteException {
        checkOpen();
        Map<String, Object> current = mDocuments.get(documentId);
        checkRevision(documentId, current, parentRevisionId);

        Map<String, Object> revision = new LinkedHashMap<>();
        revision.put("_id", documentId);
        revision.put("_rev", nextRevisionId(parentRevisionId));
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                revision.put(entry.getKey(), entry.getValue());
            }
        }
        byte[] json;
        Map<String, Object> stored;
        try {
            json = mMapper.writeValueAsBytes(revision);
            stored = mMapper.readValue(json, Map.class);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Properties of " + documentId + " are not JSON", e, 400);
        }

        journal(documentId, current);
        try {
            write(documentId, json);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot store " + documentId, e, 500);
        }
        mDocuments.put(documentId, stored);
    }

    synchronized void delete(String documentId, String revisionId) throws CouchbaseLiteException {
        checkOpen();
        Map<String, Object> current = mDocuments.get(documentId);
        if (current == null) {
            throw new CouchbaseLiteException("No document " + documentId, 404);
        }
        checkRevision(documentId, current, revisionId);
        journal(documentId, current);
        File file = fileOf(documentId);
        if (file.exists() && !file.delete()) {
            throw new CouchbaseLiteException("Cannot delete " + file, 500);
        }
        mDocuments.remove(documentId);
    }

    // Internals

    private void checkOpen() {
        if (!mOpen) {
            throw new IllegalStateException("Database " + mName + " is closed");
        }
    }

    private static void checkRevision(String documentId, Map<String, Object> current, String revisionId)
            throws CouchbaseLiteException {
        String currentRevisionId = current == null ? null : (String) current.get("_rev");
        if (currentRevisionId == null ? revisionId != null : !currentRevisionId.equals(revisionId)) {
            throw new CouchbaseLiteException("Document " + documentId + " is at revision " + currentRevisionId
                    + ", not " + revisionId, 409);
        }
    }

    private static String nextRevisionId(String parentRevisionId) {
        int generation = 0;
        if (parentRevisionId != null) {
            int dash = parentRevisionId.indexOf('-');
            try {
                generation = Integer.parseInt(dash < 0 ? parentRevisionId : parentRevisionId.substring(0, dash));
            } catch (NumberFormatException e) {
                generation = 0;
            }
        }
        return (generation + 1) + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    private void journal(String documentId, Map<String, Object> previous) {
        Map<String, Map<String, Object>> journal = mJournals.peek();
        if (journal != null && !journal.containsKey(documentId)) {
            journal.put(documentId, previous);
        }
    }

    private void rollback(Map<String, Map<String, Object>> journal) {
        for (Map.Entry<String, Map<String, Object>> entry : journal.entrySet()) {
            String documentId = entry.getKey();
            Map<String, Object> previous = entry.getValue();
            try {
                if (previous == null) {
                    File file = fileOf(documentId);
                    if (file.exists() && !file.delete()) {
                        throw new IOException("Cannot delete " + file);
                    }
                    mDocuments.remove(documentId);
                } else {
                    write(documentId, mMapper.writeValueAsBytes(previous));
                    mDocuments.put(documentId, previous);
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to roll back " + documentId + " in " + mName, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void load(File file) {
        try {
            Map<String, Object> properties = mMapper.readValue(file, Map.class);
            Object id = properties.get("_id");
            if (id instanceof String) {
                mDocuments.put((String) id, properties);
            } else {
                Log.w(TAG, "Skipping " + file + ": no _id");
            }
        } catch (IOException e) {
            Log.e(TAG, "Skipping unreadable document " + file, e);
        }
    }

    private void write(String documentId, byte[] json) throws IOException {
        File file = fileOf(documentId);
        File temp = new File(mDirectory, file.getName() + TEMP_SUFFIX);
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            // some file systems do not replace on rename
            file.delete();
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Cannot write " + file);
            }
        }
    }

    private File fileOf(String documentId) {
        String name;
        try {
            name = URLEncoder.encode(documentId, "UTF-8");
            if (name.length() > 200) {
                // keep file names short; the document id itself is read from the file
                byte[] digest = MessageDigest.getInstance("MD5").digest(documentId.getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder(name.substring(0, 100)).append('~');
                for (byte b : digest) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                name = hex.toString();
            }
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        return new File(mDirectory, name + DOCUMENT_SUFFIX);
    }

    /** Deep copy of JSON-like values (maps, lists, immutable scalars). */
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return copy;
        } else if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(copy(item));
            }
            return copy;
        }
        return value;
    }
}
