/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): the rows of one
 * query run, in key order.
 */
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class QueryEnumerator implements Iterator<QueryRow> {
    private final List<QueryRow> mRows;
    private int mNext;

    QueryEnumerator(List<QueryRow> rows) {
        mRows = rows;
    }

    public int getCount() {
        return mRows.size();
    }

    @Override
    public boolean hasNext() {
        return mNext < mRows.size();
    }

    /**
     * This throws at the end, where Couchbase Lite returns null.
     */
    @Override
    public QueryRow next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return mRows.get(mNext++);
    }
}
