/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): a query over all
 * rows of a View. It has no options (keys, ranges, limits): the app sets none.
 */
package com.couchbase.lite;

public class Query {
    private final View mView;

    Query(View view) {
        mView = view;
    }

    public QueryEnumerator run() throws CouchbaseLiteException {
        return new QueryEnumerator(mView.computeRows());
    }
}
