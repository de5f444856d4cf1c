/*
 * Stores a single ManabookException in a final field and hands it back from getException without
 * any null check.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class ResendConfirmationFailureEvent {
    private final ManabookException mException;

    public ResendConfirmationFailureEvent(ManabookException exception){
        this.mException = exception;
    }

    public ManabookException getException(){
        return mException;
    }
}
