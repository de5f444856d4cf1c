/*
 * Wraps a ManabookException in a final field, returned by getException; the constructor stores
 * null without complaint.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class UserConfirmedFailureEvent {
    private final ManabookException mException;

    public UserConfirmedFailureEvent(ManabookException e){
        this.mException = e;
    }

    public ManabookException getException(){
        return mException;
    }
}
