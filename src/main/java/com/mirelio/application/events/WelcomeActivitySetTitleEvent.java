/*
 * Carries one title string, returned by getTitle exactly as passed in.
 */
package com.mirelio.application.events;

public class WelcomeActivitySetTitleEvent {
    private String title;

    public WelcomeActivitySetTitleEvent(String title){
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
