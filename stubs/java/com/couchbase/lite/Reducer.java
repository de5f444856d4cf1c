/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): the reduce function
 * type of View.setMapReduce. The app passes none, and the stand-in's views do not reduce.
 */
package com.couchbase.lite;

import java.util.List;

public interface Reducer {
    Object reduce(List<Object> keys, List<Object> values, boolean rereduce);
}
