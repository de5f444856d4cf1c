/*
 * Reports a click on a MirelioNarrationView in one of two forms. The one-argument constructor sets
 * isOption to true, and the two-argument constructor attaches a string and sets isOption to false.
 */
package com.mirelio.application.events;

import com.mirelio.application.view.MirelioNarrationView;

public class MirelioOptionViewClickedEvent {
    MirelioNarrationView mirelioOptionView;
    boolean isOption;
    /**
     * Stays null when the one-argument constructor is used, so check isOption before reading
     * getValue.
     */
    String value;
    public MirelioOptionViewClickedEvent(MirelioNarrationView mirelioOptionView){
        this.mirelioOptionView = mirelioOptionView;
        isOption = true;
    }

    public MirelioOptionViewClickedEvent(MirelioNarrationView mirelioOptionView, String value){
        this.mirelioOptionView = mirelioOptionView;
        this.value = value;
        isOption = false;
    }

    public MirelioNarrationView getView(){return mirelioOptionView;}

    public String getValue(){
        return value;
    }

    public boolean isOption() {
        return isOption;
    }
}
