/*
 * Event carrying a Book whose download failed and the DownloadException behind it, both set once
 * in the constructor; getBook returns the book.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.cache.DownloadException;
import jp.co.prirevia.manabook.api.models.Book;

public class BookDownloadFailedEvent {
    private final Book mBook;
    private final DownloadException mException;

    public BookDownloadFailedEvent(Book book, DownloadException exception) {
        this.mBook = book;
        this.mException = exception;
    }

    public Book getBook() {
        return mBook;
    }
}
