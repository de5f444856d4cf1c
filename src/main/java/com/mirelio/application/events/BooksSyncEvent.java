/*
 * Event carrying a list of Books; getBooks returns the same list reference, not a copy.
 */
package com.mirelio.application.events;

import java.util.List;

import jp.co.prirevia.manabook.api.models.Book;

public class BooksSyncEvent {
    private final List<Book> mBooks;

    public BooksSyncEvent(List<Book> books) {
        this.mBooks = books;
    }

    public List<Book> getBooks() {
        return mBooks;
    }
}
