/*
 * Event pairing a loaded ChildProfile with its User. Both references are fixed at construction and
 * returned unchanged by their getters.
 */
package com.mirelio.application.events;

import com.mirelio.application.models.ChildProfile;

import jp.co.prirevia.manabook.api.models.User;

public class ChildProfileLoadedEvent {
    private final ChildProfile mChildProfile;
    private final User mUser;

    public ChildProfileLoadedEvent(ChildProfile childProfile, User user) {
        this.mChildProfile = childProfile;
        this.mUser = user;
    }

    public ChildProfile getChildProfile() {
        return mChildProfile;
    }

    public User getUser() {
        return mUser;
    }
}
