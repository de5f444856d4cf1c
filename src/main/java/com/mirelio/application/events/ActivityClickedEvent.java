/*
 * Event pairing a clicked BookActivity with a background resource id, both fixed at construction.
 */
package com.mirelio.application.events;

import com.mirelio.application.models.BookActivity;

public class ActivityClickedEvent {
    private final BookActivity mActivity;
    private final int mBackgroundResource;

    public ActivityClickedEvent(BookActivity activity, int backgroundResource) {
        this.mActivity = activity;
        this.mBackgroundResource = backgroundResource;
    }
}
