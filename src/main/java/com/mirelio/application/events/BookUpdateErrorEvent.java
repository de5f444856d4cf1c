/*
 * Event holding the ManabookException from a failed book update, set in the constructor.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class BookUpdateErrorEvent {
    private final ManabookException mException;

    public BookUpdateErrorEvent(ManabookException exception) {
        this.mException = exception;
    }
}
