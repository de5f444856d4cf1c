/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): work run by
 * Database.runInTransaction. Returning false (or throwing) undoes the task's changes.
 */
package com.couchbase.lite;

public interface TransactionalTask {
    boolean run();
}
