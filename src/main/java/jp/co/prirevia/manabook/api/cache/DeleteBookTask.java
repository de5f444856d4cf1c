/*
 * Deletes a book from the cache. The book is first saved with status DELETED. Then one DeleteTask
 * runs on an executor for each book-level and page-level resource. The book record is deleted only
 * after every one of those tasks finishes without error. If any resource fails, the book is set to
 * FAILED, saved, reported through the caller's DeleteCallback and thrown as a DeleteException.
 * Resource tasks report to the caller through an inner callback that forwards only failures, and
 * it forwards them one at a time.
 */
package jp.co.prirevia.manabook.api.cache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Page;
import jp.co.prirevia.manabook.api.models.Resource;

public class DeleteBookTask implements Callable {

    private final ManabookCache mCache;
    private final Book mBook;
    private final DeleteCallback mCallback;
    private ExecutorService mExecutor;

    /**
     * The book, cache and executor must be non-null. The callback may be null, and every
     * notification checks for it.
     */
    private DeleteBookTask(Book book, ManabookCache cache, ExecutorService executor, DeleteCallback callback) {
        if (book == null) {
            throw new NullPointerException("Missing book ");
        }
        if (cache == null) {
            throw new NullPointerException("Cache cannot be null");
        }
        if (executor == null) {
            throw new NullPointerException("ExecutorService cannot be null");
        }
        mBook = book;
        mCache = cache;
        mCallback = callback;
        mExecutor = executor;
    }

    @Override
    public Object call() throws DeleteException {
        // mark the object as deleted
        try {
            // The DELETED status is written with update before any file is touched. If that write
            // throws, no resource task is built, and the caller gets failure(book, null, ex) as
            // well as the thrown exception.
            mBook.setStatus(ManabookModel.Status.DELETED);
            mCache.update(mBook);
        } catch (ManabookException ex) {
            DeleteException exception = new DeleteException("Failed to find book " + mBook.getId(), ex);
            if (mCallback != null) mCallback.failure(mBook, null, exception);
            throw exception;
        }

        // initialize delete tasks
        List<Callable<Object>> tasks = new ArrayList<>(mBook.getPageCount() + 3);

        // find all book resources to delete
        addTask(mBook, mBook.getCoverImage(), tasks);
        addTask(mBook, mBook.getDefaultBgm(), tasks);
        addTask(mBook, mBook.getCoverAudio(), tasks);

        // find all page resources to delete
        for (Page page : mBook.getPages()) {
            addTask(mBook, page.getImage(), tasks);
            addTask(mBook, page.getBgm(), tasks);
            addTask(mBook, page.getVoice(), tasks);
            addTask(mBook, page.getVoiceSubtitle(), tasks);
        }
        DeleteException exception = null;

        // invokeAll blocks until every task has finished. The get loop then rethrows only the
        // first failure in list order, and a resource task's DeleteException arrives as the cause
        // of an ExecutionException. With no usable resources the list is empty, nothing runs and
        // the book is deleted at once.
        try {
            // run all tasks
            List<Future<Object>> results = mExecutor.invokeAll(tasks);

            // wait for all results
            for (Future<Object> result : results) {
                result.get();
            }
            // Reached only when every resource deletion returned without error.
            mCache.delete(mBook);
        } catch (CancellationException cex) {
            exception = new DeleteException("Book delete canceled " + mBook.getId(), cex);
            mBook.setStatus(ManabookModel.Status.FAILED);
        } catch (ExecutionException eex) {
            exception = new DeleteException("Book delete execution failed " + mBook.getId(), eex.getCause());
            mBook.setStatus(ManabookModel.Status.FAILED);
        } catch (InterruptedException iex) {
            exception = new DeleteException("Book delete interrupted " + mBook.getId(), iex);
            mBook.setStatus(ManabookModel.Status.FAILED);
        }

        // Example: a page voice delete fails. The inner callback has already sent failure(book,
        // voice, ex). Here the book is saved as FAILED and the caller also gets failure(book,
        // null, ...), whose cause is that same exception.
        if (exception != null) {
            try {
                mCache.update(mBook);
            } catch (ManabookException ex) {
                // the delete failure below is reported instead
            }
            if (mCallback != null) mCallback.failure(mBook, null, exception);
            throw exception;
        }
        if (mCallback != null) mCallback.success(mBook, null);
        return null;
    }

    /**
     * Skips a null resource, one with no URL, or one whose URL prints as an empty string. Every
     * other resource gets a DeleteTask that shares this task's cache and reports through
     * DeleteBookCallback.
     */
    private void addTask(ManabookModel model, Resource resource, List<Callable<Object>> tasks) {
        if (resource == null) return;
        if (resource.getUrl() == null) return;
        if (TextUtils.isEmpty(resource.getUrl().toString())) return;

        DeleteTask task = (new DeleteTask.Builder())
                .model(model)
                .resource(resource)
                .cache(mCache)
                .callback(new DeleteBookCallback())
                .build();
        tasks.add(task);
    }

    public static class Builder {

        public static final int MAX_THREADS = 3;
        /**
         * Static pool created once with the Builder class. It is shared by every book task built
         * without executor().
         */
        public static final ExecutorService DEFAULT_EXECUTOR = Executors.newFixedThreadPool(MAX_THREADS);

        Book mBuilderBook = null;
        ManabookCache mBuilderCache = null;
        DeleteCallback mBuilderCallback = null;
        ExecutorService mBuilderExecutor = DEFAULT_EXECUTOR;

        public Builder book(Book book) {
            mBuilderBook = book;
            return this;
        }

        public Builder cache(ManabookCache cache) {
            mBuilderCache = cache;
            return this;
        }

        public Builder executor(ExecutorService executor) {
            mBuilderExecutor = executor;
            return this;
        }

        public Builder callback(DeleteCallback callback) {
            mBuilderCallback = callback;
            return this;
        }

        public DeleteBookTask build() {
            return new DeleteBookTask(mBuilderBook, mBuilderCache, mBuilderExecutor, mBuilderCallback);
        }
    }

    /**
     * Drops success notices from resource tasks and forwards their failures to the caller's
     * callback. It synchronizes on that callback because resource tasks finish on several pool
     * threads at once.
     */
    private class DeleteBookCallback implements DeleteCallback {
        @Override
        public void success(ManabookModel model, Resource resource) {
        }

        @Override
        public void failure(ManabookModel model, Resource resource, DeleteException ex) {
            if (mCallback == null) {
                return;
            }
            synchronized (mCallback) {
                mCallback.failure(model, resource, ex);
            }
        }
    }
}
