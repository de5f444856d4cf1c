/*
 * Pairs a Book with a list of Question objects. Both are kept in final fields, and the list is
 * returned as the same reference that was passed in.
 */
package com.mirelio.application.events;

import java.util.List;

import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Question;

public class QuestionsDownloadedEvent {
    private final Book mBook;
    private final List<Question> mQuestions;

    public QuestionsDownloadedEvent(Book mBook, List<Question> mQuestions){
        this.mBook = mBook;
        this.mQuestions = mQuestions;
    }

    public Book getBook(){
        return mBook;
    }

    public List<Question> getQuestions() {
        return mQuestions;
    }
}
