/*
 * Carries one User, stored by the constructor and returned unchanged by getUser; null is not
 * rejected.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.User;

public class CurrentChildChangedEvent {
    private final User mUser;

    public CurrentChildChangedEvent(User user){
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
