/*
 * Relays download callbacks for one book to the shared EventBus as downloaded, failed and progress
 * events. Progress events are throttled, so one is posted only after at least 1% more of the
 * model's size has arrived since the last one.
 */
package com.mirelio.application.services;

import com.mirelio.application.events.BookDownloadFailedEvent;
import com.mirelio.application.events.BookDownloadProgressEvent;
import com.mirelio.application.events.BookDownloadedEvent;
import com.mirelio.application.events.EventBus;

import jp.co.prirevia.manabook.api.cache.DownloadCallback;
import jp.co.prirevia.manabook.api.cache.DownloadException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Resource;

public class BookDownloadCallback implements DownloadCallback {

    /**
     * Byte count reported at the last posted progress event, and the baseline for the next 1%
     * step.
     */
    private long savedProgress = 0;
    /**
     * Number of progress events posted so far, sent with each event as the running progress value.
     */
    private int globalProgress = 0;

    private final Book mBook;
    private final EventBus mBus;

    public BookDownloadCallback(Book book) {
        this.mBook = book;
        mBus = EventBus.getInstance();
    }

    @Override
    public void success(ManabookModel model, Resource resource) {
        mBus.post(new BookDownloadedEvent(mBook));
    }

    @Override
    public void failure(ManabookModel model, Resource resource, DownloadException e) {
        mBus.post(new BookDownloadFailedEvent(mBook, e));
    }

    @Override
    public void progress(ManabookModel model, Resource resource, long downloaded) {
        // Post a progress event for every additional 1% of the model size
        double stepSize = model.getSize() * 0.01;
        // With a model size of 10000 the step is 100.0, so after a post at 100 bytes a report of
        // 250 posts again. globalProgress still rises by only one, even though the jump covered
        // 150 bytes.
        if ((downloaded - this.savedProgress) >= stepSize) {
            this.globalProgress++;
            this.savedProgress = downloaded;
            mBus.post(new BookDownloadProgressEvent(mBook, downloaded, globalProgress));
        }
    }
}
