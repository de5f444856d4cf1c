/*
 * Event holding the ManabookException from a failed child creation, set in the constructor.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class ChildCreateErrorEvent {
    private final ManabookException mException;

    public ChildCreateErrorEvent(ManabookException exception) {
        this.mException = exception;
    }
}
