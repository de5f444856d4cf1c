/*
 * Event holding the ManabookException from a failed delete of child books, set once in the
 * constructor.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class ChildBooksDeleteErrorEvent {
    private final ManabookException mException;

    public ChildBooksDeleteErrorEvent(ManabookException exception) {
        this.mException = exception;
    }
}
