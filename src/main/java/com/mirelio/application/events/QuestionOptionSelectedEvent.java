/*
 * Carries either an Option or a text string, never both. Each constructor sets one field and
 * leaves the other null, so receivers test which getter returns non-null.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.Option;

public class QuestionOptionSelectedEvent {
    private String selectedText;
    private Option selectedOption;

    public QuestionOptionSelectedEvent(Option selectedOption){
        this.selectedOption = selectedOption;
    }

    public QuestionOptionSelectedEvent(String selectedText){
        this.selectedText = selectedText;
    }

    public Option getSelectedOption(){
        return selectedOption;
    }

    public String getSelectedText(){return selectedText;}

}
