/*
 * Event carrying a list of Books and a change flag, both fixed at construction and returned as
 * given by getBooks and getChange.
 */
package com.mirelio.application.events;

import java.util.List;

import jp.co.prirevia.manabook.api.models.Book;

public class ChildBooksCheckedEvent {
    private final List<Book> mBooks;
    private final boolean mChange;

    public ChildBooksCheckedEvent(List<Book> books, boolean change) {
        this.mBooks = books;
        this.mChange = change;
    }

    public List<Book> getBooks() {
        return mBooks;
    }

    public boolean getChange() {
        return mChange;
    }
}
