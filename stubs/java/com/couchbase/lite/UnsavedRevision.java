/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): the editable copy of
 * a document that Document.update hands to its DocumentUpdater.
 */
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

public class UnsavedRevision {
    private final String mParentRevisionId;
    private Map<String, Object> mUserProperties;

    UnsavedRevision(String parentRevisionId, Map<String, Object> properties) {
        mParentRevisionId = parentRevisionId;
        mUserProperties = Document.userProperties(properties);
    }

    /** A copy of the properties without the "_" ones. */
    public Map<String, Object> getUserProperties() {
        return new LinkedHashMap<>(mUserProperties);
    }

    /** Replace the properties ("_" ones are ignored). */
    public void setUserProperties(Map<String, Object> userProperties) {
        mUserProperties = Document.userProperties(userProperties);
    }

    String getParentRevisionId() {
        return mParentRevisionId;
    }

    Map<String, Object> getProperties() {
        return mUserProperties;
    }
}
