/*
 * Event carrying a deleted child's User, returned unchanged by getUser.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.User;

public class ChildDeletedEvent {
    private final User mUser;

    public ChildDeletedEvent(User user) {
        this.mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
