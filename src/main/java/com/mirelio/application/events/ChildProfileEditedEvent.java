/*
 * Event naming an edited child resource by its name and its ChildResource.ResourceType. Both are
 * set once in the constructor and returned unchanged by the getters.
 */
package com.mirelio.application.events;

import com.mirelio.application.models.ChildResource;

public class ChildProfileEditedEvent {
    private final String mResourceName;
    private final ChildResource.ResourceType mResourceType;

    public ChildProfileEditedEvent(String resourceName, ChildResource.ResourceType resourceType) {
        this.mResourceName = resourceName;
        this.mResourceType = resourceType;
    }

    public String getResourceName() {
        return mResourceName;
    }

    public ChildResource.ResourceType getResourceType() {
        return mResourceType;
    }
}
