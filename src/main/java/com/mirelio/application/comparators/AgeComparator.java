/*
 * Sorts users oldest first: the first user's age is subtracted from the second user's age, which
 * gives a descending order.
 */
package com.mirelio.application.comparators;

import java.util.Comparator;

import jp.co.prirevia.manabook.api.models.User;

public class AgeComparator implements Comparator<User> {

    @Override
    public int compare(User user1, User user2) {
        return user2.getAge() - user1.getAge();
    }
}
