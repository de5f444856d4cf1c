/*
 * Downloads every resource of a book in parallel and records the book's download state in the
 * cache. call() first marks the book DOWNLOADING and saves it. It then builds one DownloadTask per
 * downloadable resource: the cover image, default BGM and cover audio, then each page's image,
 * BGM, voice, voice subtitle and binaries. It runs them all on the executor and waits for them,
 * and the book ends DOWNLOADED or FAILED and is saved again. The optional callback gets one
 * success or failure for the whole book, while per-resource reports pass through the inner
 * forwarding callback.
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
import jp.co.prirevia.manabook.api.util.UrlRewriter;

public class DownloadBookTask implements Callable {

    private final Book mBook;
    private final ManabookCache mCache;
    private final UrlRewriter mRewriter;
    /**
     * Optional; every use is null-checked. It is also the lock object for forwarded resource
     * failures.
     */
    private final DownloadCallback mCallback;
    private final String mToken;
    private final int mTimeout;
    /**
     * Not final, but it is assigned only in this constructor.
     */
    private ExecutorService mExecutor;

    private DownloadBookTask(final Book book,
                             final ManabookCache cache,
                             final UrlRewriter rewriter,
                             final ExecutorService executor,
                             final DownloadCallback callback,
                             final String token,
                             final int timeout) {
        // Book, cache, rewriter and executor are required; callback and token may be null.
        if (book == null) {
            throw new NullPointerException("Missing book ");
        }
        if (cache == null) {
            throw new NullPointerException("Cache cannot be null");
        }
        if (rewriter == null) {
            throw new NullPointerException("UrlRewriter cannot be null");
        }
        if (executor == null) {
            throw new NullPointerException("ExecutorService cannot be null");
        }

        // A timeout of zero or less is rejected, so a Builder left at its default of 300 always
        // passes this check.
        if (timeout <= 0) {
            throw new IllegalArgumentException("Invalid timeout argument " + timeout);
        }

        mBook = book;
        mCache = cache;
        mRewriter = rewriter;
        mCallback = callback;
        mExecutor = executor;
        mToken = token;
        mTimeout = timeout;
    }

    @Override
    public Object call() throws DownloadException {
        // This stage runs before any download is queued. If saving the DOWNLOADING status fails,
        // the callback is told and call() throws without starting any resource.
        try {
            // Update the status.
            mBook.setStatus(ManabookModel.Status.DOWNLOADING);
            mCache.update(mBook);

            // Initial callback status at 0%
            if (mCallback != null) {
                // A null resource marks this as a report for the whole book.
                mCallback.progress(mBook, null, 0);
            }

        } catch (ManabookException error) {
            final DownloadException exception =
                    new DownloadException("Failed to find book " + mBook.getId(), error);
            if (mCallback != null) {
                mCallback.failure(mBook, null, exception);

            }

            throw exception;
        }

        // The capacity is only a starting guess of three cover slots plus one per page, so 10
        // pages gives 13. The list grows when pages contribute several resources, and slots stay
        // unused when resources are filtered out.
        final List<Callable<Object>> tasks = new ArrayList<Callable<Object>>(mBook.getPageCount() + 3);

        // Add cover tasks.
        addTask(mBook, mBook.getCoverImage(), tasks);
        addTask(mBook, mBook.getDefaultBgm(), tasks);
        addTask(mBook, mBook.getCoverAudio(), tasks);

        // Add per-page tasks
        for (Page page : mBook.getPages()) {

            addTask(mBook, page.getImage(), tasks);
            addTask(mBook, page.getBgm(), tasks);

            // Voice and voice subtitle tasks.
            addTask(mBook, page.getVoice(), tasks);
            addTask(mBook, page.getVoiceSubtitle(), tasks);

            // Binary resources
            for (Resource resource : page.getBinaries()) {
                addTask(mBook, resource, tasks);
            }
        }


        // Run all tasks on the executor and wait for them.
        DownloadException exception = null;
        try {
            // invokeAll blocks until every task has finished or failed, so the loop below only
            // collects outcomes and does not wait on running work.
            final List<Future<Object>> futures = mExecutor.invokeAll(tasks);

            // Now get all tasks and join the request execution, all tasks
            // should be completed when we come here, exception when a task
            // execution is rejected or invalid.
            for (Future future : futures) {
                // The first task that threw surfaces here as ExecutionException and ends the loop,
                // so only that first failure is reported even when several resources failed.
                future.get();
            }

            mBook.setStatus(ManabookModel.Status.DOWNLOADED);

        } catch (CancellationException error) {
            exception = new DownloadException("Book download canceled " + mBook.getId(), error);
            mBook.setStatus(ManabookModel.Status.FAILED);

        } catch (ExecutionException error) {
            // The cause is unwrapped so the DownloadException carries the resource's own error
            // rather than the executor's wrapper.
            exception = new DownloadException("Book download execution failed " + mBook.getId(),
                    error.getCause());
            mBook.setStatus(ManabookModel.Status.FAILED);

        } catch (InterruptedException error) {
            exception = new DownloadException("Book download interrupted " + mBook.getId(), error);
            mBook.setStatus(ManabookModel.Status.FAILED);
        }

        // This runs after both success and failure, so the cache receives the final DOWNLOADED or
        // FAILED status either way.
        try {
            // Set the final download status.
            mCache.update(mBook);

        } catch (ManabookException error) {
            // A save failure replaces any download error captured above, so only the save error
            // reaches the callback and the caller.
            exception = new DownloadException("Book status update failed " + mBook.getId(), error);
        }

        // Raise any captured exception.
        if (exception != null) {
            if (mCallback != null) {
                mCallback.failure(mBook, null, exception);
            }

            throw exception;

        } else {
            if (mCallback != null) {
                mCallback.success(mBook, null);
            }

            return null;
        }
    }

    /**
     * Queues a DownloadTask for a resource unless it is null, its URL is null, or its URL's string
     * form is empty. Skipped resources add nothing to the task list.
     */
    private void addTask(final ManabookModel model,
                         final Resource resource,
                         final List<Callable<Object>> tasks) {
        if (resource == null) {
            return;
        }

        // No URL, we consider this valid, filtering out other cases.
        if (resource.getUrl() == null) {
            return;
        }

        // Empty URL, nothing to download.
        if (TextUtils.isEmpty(resource.getUrl().toString())) {
            return;
        }

        // Each resource gets its own forwarding callback instance. All tasks share this task's
        // cache, rewriter, token and timeout.
        final DownloadTask task = new DownloadTask.Builder()
                .model(model)
                .resource(resource)
                .cache(mCache)
                .rewriter(mRewriter)
                .callback(new DownloadBookCallback())
                .token(mToken)
                .timeout(mTimeout)
                .build();

        tasks.add(task);
    }

    /**
     * Private forwarding callback job.
     */
    private class DownloadBookCallback implements DownloadCallback {

        /**
         * Per-resource successes are dropped here; the book-level success is sent once from call()
         * after every task has finished.
         */
        @Override
        public void success(final ManabookModel model, final Resource resource) {
            // Do nothing, on book download, we have overall progress
        }

        @Override
        public void failure(final ManabookModel model,
                            final Resource resource,
                            final DownloadException error) {
            // Resource tasks run on several executor threads, so failures are delivered while
            // holding the caller's callback as a lock. Two resource failures from this book
            // therefore never reach it at the same time.
            if (mCallback == null) {
                return;
            }

            synchronized (mCallback) {
                mCallback.failure(model, resource, error);
            }
        }

        @Override
        public void progress(final ManabookModel model,
                             final Resource resource,
                             final long percent) {

            if (mCallback != null) {
                // The resource's own percent is ignored. Instead, the book's overall progress from
                // mBook.getProgress() is reported with a null resource, so listeners see one
                // book-level figure. These calls are not made under the lock.
                mCallback.progress(mBook, null, mBook.getProgress());
            }

        }
    }

    public static class Builder {
        /**
         * Thread count of the shared default pool.
         */
        public static final int MAX_THREADS = 3;

        public static final int DEFAULT_TIMEOUT = 300;

        /**
         * Created once when Builder is first loaded and shared by every DownloadBookTask built
         * without an explicit executor.
         */
        public static final ExecutorService DEFAULT_EXECUTOR = Executors.newFixedThreadPool(MAX_THREADS);

        /**
         * Must be set before build(); if it is left null, the constructor throws
         * NullPointerException.
         */
        Book mBuilderBook = null;

        /**
         * Must be set before build(); if it is left null, the constructor throws
         * NullPointerException.
         */
        ManabookCache mBuilderCache = null;

        /**
         * Used unless rewriter() replaces it; passing null there makes build() throw.
         */
        UrlRewriter mBuilderRewriter = UrlRewriter.NULL;

        DownloadCallback mBuilderCallback = null;

        ExecutorService mBuilderExecutor = DEFAULT_EXECUTOR;

        String mBuilderToken = null;

        /**
         * Passed on to each DownloadTask; values of zero or less make build() throw
         * IllegalArgumentException.
         */
        int mTimeout = DEFAULT_TIMEOUT;

        public Builder book(final Book book) {
            mBuilderBook = book;
            return this;
        }

        public Builder token(final String token) {
            mBuilderToken = token;
            return this;
        }

        public Builder cache(final ManabookCache cache) {
            mBuilderCache = cache;
            return this;
        }

        public Builder rewriter(final UrlRewriter rewriter) {
            mBuilderRewriter = rewriter;
            return this;
        }

        public Builder executor(final ExecutorService executor) {
            mBuilderExecutor = executor;
            return this;
        }

        public Builder callback(final DownloadCallback callback) {
            mBuilderCallback = callback;
            return this;
        }

        public Builder timeout(final int timeout) {
            mTimeout = timeout;
            return this;
        }

        public DownloadBookTask build() {
            return new DownloadBookTask(mBuilderBook,
                    mBuilderCache,
                    mBuilderRewriter,
                    mBuilderExecutor,
                    mBuilderCallback,
                    mBuilderToken,
                    mTimeout);
        }
    }
}
