/*
 * Event carrying a loaded Bookshelf; getBookshelf returns the reference passed to the constructor.
 */
package com.mirelio.application.events;

import com.mirelio.application.models.Bookshelf;

public class BookshelfLoadedEvent {
    private final Bookshelf mBookshelf;

    public BookshelfLoadedEvent(Bookshelf bookshelf) {
        this.mBookshelf = bookshelf;
    }

    public Bookshelf getBookshelf() {
        return mBookshelf;
    }
}
