/*
 * Event carrying an updated child's User, returned unchanged by getUser.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.User;

public class ChildUpdatedEvent {
    private final User mUser;

    public ChildUpdatedEvent(User user) {
        this.mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
