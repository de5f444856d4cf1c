/*
 * Keeps one ManabookException in a final field for getException to return; a null argument is
 * accepted.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class ResetPasswordFailureEvent {
    private final ManabookException mException;

    public ResetPasswordFailureEvent(ManabookException exception){
        mException = exception;
    }

    public ManabookException getException() {
        return mException;
    }
}
