/*
 * Carries one playing flag; the constructor always overwrites the true default.
 */
package com.mirelio.application.events;

public class SoundButtonEvent {
    private boolean isPlaying = true;

    public SoundButtonEvent(boolean isPlaying){
        this.isPlaying = isPlaying;
    }

    public boolean getButtonStatus(){ return isPlaying; }
}
