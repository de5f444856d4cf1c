/*
 * Event carrying one Book, set in the constructor and returned unchanged by getBook.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.Book;

public class ChildBookAddedEvent {
    private final Book mBook;

    public ChildBookAddedEvent(Book book) {
        this.mBook = book;
    }

    public Book getBook() {
        return mBook;
    }
}
