/*
 * Orders BookActivity items by their activity status, using that status type's own compareTo, so a
 * sort gives ascending status order.
 */
package com.mirelio.application.comparators;

import com.mirelio.application.models.BookActivity;

import java.util.Comparator;

public class ActivityStatusComparator implements Comparator<BookActivity> {

    @Override
    public int compare(BookActivity activityOne, BookActivity activityTwo) {
        return activityOne.getActivityStatus().compareTo(activityTwo.getActivityStatus());
    }
}
