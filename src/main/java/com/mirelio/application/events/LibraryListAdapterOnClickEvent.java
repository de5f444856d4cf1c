/*
 * Carries one boolean flag. The false initializer is always replaced by the constructor argument.
 */
package com.mirelio.application.events;

public class LibraryListAdapterOnClickEvent
{
    private boolean onClick = false;

    public LibraryListAdapterOnClickEvent(boolean onClick){
        this.onClick = onClick;
    }

    public boolean getOnClick()
    {
        return onClick;
    }
}
