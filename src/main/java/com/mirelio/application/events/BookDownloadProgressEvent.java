/*
 * Event reporting download progress for one Book, with the downloaded amount as a long and a
 * global progress int, all fixed at construction; getters expose the book and the global progress.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.Book;

public class BookDownloadProgressEvent {
    private final Book mBook;
    private final long mDownloaded;
    private final int mGlobalProgress;

    public BookDownloadProgressEvent(Book book, long downloaded, int globalProgress) {
        this.mBook = book;
        this.mDownloaded = downloaded;
        this.mGlobalProgress = globalProgress;
    }

    public Book getBook() {
        return mBook;
    }

    public int getGlobalProgress() {
        return mGlobalProgress;
    }
}
