/*
 * Pairs a Book with a ManabookNetworkException. Both are kept in final fields and returned
 * unchanged by the two getters.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.error.ManabookNetworkException;
import jp.co.prirevia.manabook.api.models.Book;

public class QuestionDownloadFailedNetworkExceptionEvent {
    private final Book mBook;
    private final ManabookNetworkException mException;

    /**
     * Neither argument is checked, so receivers must allow for a null book or a null exception.
     */
    public QuestionDownloadFailedNetworkExceptionEvent(Book book,
                                                       ManabookNetworkException exception) {
        this.mBook = book;
        this.mException = exception;
    }

    public Book getBook() {
        return mBook;
    }

    public ManabookNetworkException getException() {
        return mException;
    }
}
