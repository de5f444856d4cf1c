/*
 * Event pairing a Bookshelf with a Book after an update; both references are set once in the
 * constructor.
 */
package com.mirelio.application.events;

import com.mirelio.application.models.Bookshelf;

import jp.co.prirevia.manabook.api.models.Book;

public class BookUpdatedEvent {
    private final Bookshelf mBookshelf;
    private final Book mBook;

    public BookUpdatedEvent(Bookshelf bookshelf, Book book) {
        this.mBookshelf = bookshelf;
        this.mBook = book;
    }
}
