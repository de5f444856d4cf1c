/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): one row of a view
 * query, i.e. one key emitted by the view's Mapper.
 */
package com.couchbase.lite;

public class QueryRow {
    private final Object mKey;

    QueryRow(Object key) {
        mKey = key;
    }

    public Object getKey() {
        return mKey;
    }
}
