/*
 * Wraps one ManabookException in a final field, exposed through getException; null is not
 * rejected.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class RedirectTokenFailureEvent {
    private final ManabookException mException;

    public RedirectTokenFailureEvent(ManabookException exception){
        this.mException = exception;
    }

    public ManabookException getException() {
        return mException;
    }
}
