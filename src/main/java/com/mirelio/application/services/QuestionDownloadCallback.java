/*
 * Handles callbacks from a question resource download by writing log lines for success, failure
 * and progress. Callbacks for models that are not a Question are ignored, and no event is posted
 * on the bus.
 */
package com.mirelio.application.services;

import android.util.Log;

import com.mirelio.application.events.EventBus;

import jp.co.prirevia.manabook.api.cache.DownloadCallback;
import jp.co.prirevia.manabook.api.cache.DownloadException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.Resource;

public class QuestionDownloadCallback implements DownloadCallback {

    private static final String TAG = QuestionDownloadCallback.class.getSimpleName();


    private final Book mBook;
    private final EventBus mBus;

    public QuestionDownloadCallback(Book book) {
        this.mBook = book;
        mBus = EventBus.getInstance();
    }

    @Override
    public void success(ManabookModel model, Resource resource) {
        // Callbacks may also arrive for other model types, such as the book, and these produce no
        // output.
        if (model instanceof Question) {
                Log.d(TAG, "Question download success " + model.getId());
        }
    }

    @Override
    public void failure(ManabookModel model, Resource resource, DownloadException e) {
        if (model instanceof Question) {
            Log.d(TAG, "Question download failed " + model.getId());
        }
    }

    @Override
    public void progress(ManabookModel model, Resource resource, long downloaded) {
        if (model instanceof Question) {
            Question q = (Question) model;
            // The percentage comes from the question's own getProgressPercentage, not from the
            // downloaded byte count passed in.
            Log.d(TAG, "Question download progress " + q.getId() + " " + q.getProgressPercentage() + "%");
        }
    }
}
