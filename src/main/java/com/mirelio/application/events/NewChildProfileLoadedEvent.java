/*
 * Pairs a ChildProfile with a User. Both are required and are kept in final fields.
 */
package com.mirelio.application.events;

import com.mirelio.application.models.ChildProfile;

import jp.co.prirevia.manabook.api.models.User;

public class NewChildProfileLoadedEvent {
    private final ChildProfile childProfile;
    private final User user;

    public NewChildProfileLoadedEvent(ChildProfile childProfile, User user){
        // Both values are checked before either is assigned. Passing only one of them as null
        // still throws, so both getters can be used without null checks.
        if (childProfile == null || user == null){
            throw new NullPointerException();
        }

        this.childProfile = childProfile;
        this.user = user;
    }

    public ChildProfile getChildProfile() {
        return childProfile;
    }

    public User getUser() {
        return user;
    }
}
