/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): the map function of
 * a View, called with each document's properties (including "_id" and "_rev").
 */
package com.couchbase.lite;

import java.util.Map;

public interface Mapper {
    void map(Map<String, Object> document, Emitter emitter);
}
