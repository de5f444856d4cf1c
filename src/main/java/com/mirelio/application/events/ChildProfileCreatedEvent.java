/*
 * Event carrying a newly created ChildProfile; getProfile returns the same reference that was
 * given to the constructor.
 */
package com.mirelio.application.events;

import com.mirelio.application.models.ChildProfile;

public class ChildProfileCreatedEvent {
    private final ChildProfile mProfile;

    public ChildProfileCreatedEvent(ChildProfile profile) {
        this.mProfile = profile;
    }

    public ChildProfile getProfile() {
        return mProfile;
    }
}
