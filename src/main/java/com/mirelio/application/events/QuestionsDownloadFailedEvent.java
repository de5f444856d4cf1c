/*
 * Pairs a Book with a DownloadException. Both are stored in final fields, without null checks, and
 * read back through getBook and getException.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.cache.DownloadException;
import jp.co.prirevia.manabook.api.models.Book;

public class QuestionsDownloadFailedEvent {
    private final Book mBook;
    private final DownloadException mException;

    public QuestionsDownloadFailedEvent(Book mBook,
                                        DownloadException exception){
        this.mBook = mBook;
        this.mException = exception;
    }

    public Book getBook(){
        return mBook;
    }

    public DownloadException getException() {
        return mException;
    }
}
