package com.mirelio.application.karaoke;

/**
 * One timed word of a karaoke {@link Phrase}: one cue of the page's SRT subtitle file, shown while
 * the narration plays between its start and end time (milliseconds from the start of the voice).
 */
public class Word {

    //Fields
    private String value;
    private long startTime;
    private long endTime;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
