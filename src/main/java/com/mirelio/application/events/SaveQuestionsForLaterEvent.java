/*
 * Carries a list of Question objects, returned by getSavedQuestions as the same reference that was
 * passed in.
 */
package com.mirelio.application.events;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.models.Question;

public class SaveQuestionsForLaterEvent {
    /**
     * The empty ArrayList initializer is always replaced by the constructor argument, so a null
     * argument leaves this field null.
     */
    private List<Question> savedQuestions = new ArrayList<>();

    public SaveQuestionsForLaterEvent(List<Question> savedQuestions){
        this.savedQuestions = savedQuestions;
    }

    public List<Question> getSavedQuestions(){
        return savedQuestions;
    }
}
