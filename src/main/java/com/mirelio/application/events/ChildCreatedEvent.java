/*
 * Event carrying a User, set in the constructor and returned unchanged by getUser.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.User;

public class ChildCreatedEvent {
    private final User mUser;

    public ChildCreatedEvent(User user) {
        this.mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
