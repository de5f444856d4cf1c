/*
 * Event carrying a Book and the flag read by isAnUpdate, telling whether the deletion is part of
 * an update; both are fixed at construction.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.Book;

public class ChildBooksDeletedEvent {
    private final boolean mIsAnUpdate;
    private final Book mBook;

    public ChildBooksDeletedEvent(boolean isAnUpdate, Book book) {
        this.mIsAnUpdate = isAnUpdate;
        this.mBook = book;
    }

    public Book getBook() {
        return mBook;
    }

    public boolean isAnUpdate() {
        return mIsAnUpdate;
    }
}
