/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): a handle on one
 * document of a Database, by id. It holds no data itself; every call reads or writes the
 * document's current revision in the Database.
 */
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

public class Document {
    private final Database mDatabase;
    private final String mId;

    /** Changes a document in Document.update; return false to leave the document unchanged. */
    public interface DocumentUpdater {
        boolean update(UnsavedRevision newRevision);
    }

    Document(Database database, String id) {
        mDatabase = database;
        mId = id;
    }

    /** The id of the current revision, or null if the document does not exist. */
    public String getCurrentRevisionId() {
        return mDatabase.getRevisionId(mId);
    }

    /**
     * Save a new revision with these properties. Their "_rev" must be the current revision id
     * (null or absent for a new document), otherwise this fails with status 409.
     */
    public void putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        if (properties == null) {
            throw new IllegalArgumentException("Missing properties");
        }
        mDatabase.save(mId, (String) properties.get("_rev"), properties);
    }

    /** A property of the current revision ("_id" and "_rev" included), or null. */
    public Object getProperty(String key) {
        Map<String, Object> properties = mDatabase.getProperties(mId);
        return properties == null ? null : properties.get(key);
    }

    /** A copy of the current revision's properties without the "_" ones, or null if there is none. */
    public Map<String, Object> getUserProperties() {
        Map<String, Object> properties = mDatabase.getProperties(mId);
        return properties == null ? null : userProperties(properties);
    }

    /** Let the updater change a copy of the current revision, then save it unless it returns false. */
    public void update(DocumentUpdater updater) throws CouchbaseLiteException {
        synchronized (mDatabase) {
            Map<String, Object> properties = mDatabase.getProperties(mId);
            UnsavedRevision revision = new UnsavedRevision(mDatabase.getRevisionId(mId),
                    properties == null ? new LinkedHashMap<String, Object>() : properties);
            if (updater.update(revision)) {
                mDatabase.save(mId, revision.getParentRevisionId(), revision.getProperties());
            }
        }
    }

    public void delete() throws CouchbaseLiteException {
        synchronized (mDatabase) {
            mDatabase.delete(mId, mDatabase.getRevisionId(mId));
        }
    }

    static Map<String, Object> userProperties(Map<String, Object> properties) {
        Map<String, Object> user = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                user.put(entry.getKey(), entry.getValue());
            }
        }
        return user;
    }
}
