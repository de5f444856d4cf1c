/*
 * Wraps one SavedQuestion in a package-visible final field, returned unchanged by getQuestion.
 */
package com.mirelio.application.events;

import com.mirelio.application.models.SavedQuestion;

public class SendQuestionEvent {
    final SavedQuestion question;

    public SendQuestionEvent(SavedQuestion question) {
        this.question = question;
    }

    public SavedQuestion getQuestion() {
        return question;
    }
}
