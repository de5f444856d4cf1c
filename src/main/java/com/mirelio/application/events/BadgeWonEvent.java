/*
 * Event holding two strings, an enable resource id and a full name, fixed at construction.
 */
package com.mirelio.application.events;

public class BadgeWonEvent {
    private final String mEnableResId;
    private final String mFullName;

    public BadgeWonEvent(String enableResId, String fullName) {
        this.mEnableResId = enableResId;
        this.mFullName = fullName;
    }
}
