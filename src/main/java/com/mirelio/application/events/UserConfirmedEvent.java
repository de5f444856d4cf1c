/*
 * Carries a single boolean set by the constructor and read through getIsUserConfirmed.
 */
package com.mirelio.application.events;

public class UserConfirmedEvent {
    private boolean isUserConfirmed;

    public UserConfirmedEvent(boolean isConfirmed){
        this.isUserConfirmed = isConfirmed;
    }

    public boolean getIsUserConfirmed(){ return isUserConfirmed; }
}
