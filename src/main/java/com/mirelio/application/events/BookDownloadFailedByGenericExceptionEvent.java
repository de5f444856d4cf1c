/*
 * Event carrying the Book whose download failed with a generic exception; getBook returns it as
 * given.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.Book;

public class BookDownloadFailedByGenericExceptionEvent {
    private final Book mBook;

    public BookDownloadFailedByGenericExceptionEvent(Book book) {
        this.mBook = book;
    }

    public Book getBook() {
        return mBook;
    }
}
