/*
 * Event holding the ManabookException from a failed load of child books, fixed at construction.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class ChildBooksLoadedError {
    private final ManabookException mException;

    public ChildBooksLoadedError(ManabookException exception) {
        this.mException = exception;
    }
}
