/*
 * Event with two flags fixed at construction: wasValid tells whether the child-mode code was
 * valid, and isFromParentZone tells whether it came from the parent zone.
 */
package com.mirelio.application.events;

public class ChildModeCodeEvent {
    private final boolean mIsValid;
    private final boolean mFromParentZone;

    public ChildModeCodeEvent(boolean isValid, boolean fromParentZone) {
        this.mIsValid = isValid;
        this.mFromParentZone = fromParentZone;
    }

    public boolean wasValid() {
        return mIsValid;
    }

    public boolean isFromParentZone() {
        return mFromParentZone;
    }
}
