/*
 * Carries the question that was closed, plus whether it was skipped and whether it was answered
 * correctly. The constructor sets all three fields once, and no method changes them afterward.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.Question;

public class ClosingQuestionEvent {
    private Question answeredQuestion;
    private boolean skippedQuestion, isCorrect;

    public ClosingQuestionEvent(Question answeredQuestion, boolean skippedQuestion, boolean isCorrect) {
        this.answeredQuestion = answeredQuestion;
        this.skippedQuestion = skippedQuestion;
        this.isCorrect = isCorrect;
    }

    public Question getAnsweredQuestion() {
        return answeredQuestion;
    }

    public boolean getSkippedQuestion(){ return skippedQuestion;}

    public boolean getIsCorrect(){ return isCorrect;}
}
