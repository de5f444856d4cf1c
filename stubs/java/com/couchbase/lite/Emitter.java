/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): receives the rows a
 * Mapper emits for one document.
 */
package com.couchbase.lite;

public interface Emitter {
    void emit(Object key, Object value);
}
