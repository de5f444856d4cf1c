/*
 * Holds a ManabookException in a final field and returns it through getException; a null argument
 * is stored as is.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class PaymentHistoryFailureEvent {
    private final ManabookException mException;

    public PaymentHistoryFailureEvent(ManabookException exception) {
        this.mException = exception;
    }

    public ManabookException getException() {
        return mException;
    }
}
