/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): the checked error of
 * its calls, carrying an HTTP-like status (400 bad request, 404 not found, 409 conflict,
 * 500 storage error).
 */
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    private static final long serialVersionUID = 1L;

    public CouchbaseLiteException(int status) {
        super("Couchbase Lite status " + status);
    }

    CouchbaseLiteException(String message, int status) {
        super(message + " (status " + status + ")");
    }

    CouchbaseLiteException(String message, Throwable cause, int status) {
        super(message + " (status " + status + ")", cause);
    }
}
