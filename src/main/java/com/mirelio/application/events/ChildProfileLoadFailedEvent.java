/*
 * Event holding the ManabookException of a failed child-profile load; getCause returns it as
 * given.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class ChildProfileLoadFailedEvent {
    private final ManabookException mException;

    public ChildProfileLoadFailedEvent(ManabookException exception) {
        this.mException = exception;
    }

    public ManabookException getCause() {
        return mException;
    }
}
