/*
 * Carries a ManabookException in a final field. The constructor does not reject null, so
 * getException may return null.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class PaymentFailureEvent {

    private final ManabookException mException;

    public PaymentFailureEvent(ManabookException exception) {
        this.mException = exception;
    }

    public ManabookException getException() {
        return mException;
    }
}
