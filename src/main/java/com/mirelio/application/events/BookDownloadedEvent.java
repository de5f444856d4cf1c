/*
 * Event carrying the Book whose download finished; getBook returns it as given.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.Book;

public class BookDownloadedEvent {
    private final Book mBook;

    public BookDownloadedEvent(Book book) {
        this.mBook = book;
    }

    public Book getBook() {
        return mBook;
    }
}
