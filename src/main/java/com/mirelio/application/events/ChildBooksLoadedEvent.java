/*
 * Event pairing a Bookshelf with a list of Books, both fixed at construction; getBooks returns the
 * list reference passed in.
 */
package com.mirelio.application.events;

import com.mirelio.application.models.Bookshelf;

import java.util.List;

import jp.co.prirevia.manabook.api.models.Book;

public class ChildBooksLoadedEvent {
    private final Bookshelf mBookshelf;
    private final List<Book> mBooks;

    public ChildBooksLoadedEvent(Bookshelf bookshelf, List<Book> books) {
        this.mBookshelf = bookshelf;
        this.mBooks = books;
    }

    public List<Book> getBooks() {
        return mBooks;
    }
}
