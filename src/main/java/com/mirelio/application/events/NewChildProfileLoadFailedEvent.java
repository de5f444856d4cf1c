/*
 * Wraps a single ManabookException, which getCause returns.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class NewChildProfileLoadFailedEvent {
    private final ManabookException mException;

    public NewChildProfileLoadFailedEvent(ManabookException e){
        // A null exception throws NullPointerException here, so getCause never returns null.
        if (e == null){
            throw new NullPointerException();
        }
        this.mException = e;
    }

    public ManabookException getCause(){
        return mException;
    }
}
