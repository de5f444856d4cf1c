/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): manager options.
 * The stand-in has none to set; Manager.DEFAULT_OPTIONS is the only instance the app uses.
 */
package com.couchbase.lite;

public class ManagerOptions {
}
