/*
 * Downloads all resources of a question, including those of its answer options, and records the
 * question's download state in the cache. call() marks the question DOWNLOADING and upserts it. It
 * then queues a DownloadTask for the question's image, its voice and each binary, plus one
 * DownloadOptionTask per option, and runs them together on the executor. Once all have finished,
 * the question becomes DOWNLOADED or FAILED, is saved with update, and the callback gets one
 * question-level success or failure. The same callback is handed to every child, so per-resource
 * and per-option results reach it directly too.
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
import jp.co.prirevia.manabook.api.models.Option;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.Resource;
import jp.co.prirevia.manabook.api.util.UrlRewriter;

public class DownloadQuestionTask implements Callable<Object> {

    /**
     * Required by the constructor; call() reads it only to build the download error messages.
     */
    private final Book mBook;

    private final Question mQuestion;

    private final ManabookCache mCache;

    private final UrlRewriter mRewriter;

    private final DownloadCallback mCallback;

    private final String mToken;

    private final int mTimeout;

    /**
     * Not final, but it is assigned only in this constructor.
     */
    private ExecutorService mExecutor;

    private DownloadQuestionTask(final Book book,
                                 final Question question,
                                 final ManabookCache cache,
                                 final UrlRewriter rewriter,
                                 final ExecutorService executor,
                                 final DownloadCallback callback,
                                 final String token,
                                 final int timeout) {
        // Book, question, cache, rewriter and executor are required; callback and token may be
        // null.
        if (book == null) {
            throw new NullPointerException("Missing book ");
        }
        if (question == null) {
            throw new NullPointerException("Missing question ");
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

        // A timeout of zero or less is rejected, so the Builder default of 300 always passes.
        if (timeout <= 0) {
            throw new IllegalArgumentException("invalid timeout argument " + timeout);
        }

        mBook = book;
        mCache = cache;
        mQuestion = question;
        mRewriter = rewriter;
        mCallback = callback;
        mToken = token;
        mExecutor = executor;
        mTimeout = timeout;
    }

    @Override
    public Object call() throws DownloadException {
        // If saving the DOWNLOADING status fails, the callback gets a failure and call() throws
        // before any download is queued.
        try {
            // Update the status.
            mQuestion.setStatus(ManabookModel.Status.DOWNLOADING);
            // The question is saved with upsert here, but with update after the downloads.
            mCache.upsert(mQuestion);

            if (mCallback != null) {
                // Zero percent with a null resource signals the start of the whole question.
                mCallback.progress(mQuestion, null, 0);
            }

        } catch (ManabookException error) {
            final DownloadException exception =
                    new DownloadException("Failed to save question " + mQuestion.getId(), error);
            if (mCallback != null) {
                mCallback.failure(mQuestion, null, exception);

            }

            throw exception;
        }

        final List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();

        // Question resources
        addTask(mQuestion, mQuestion.getImage(), tasks);
        addTask(mQuestion, mQuestion.getVoice(), tasks);

        // Binaries are fetched by index with getBinary(i) for each i from 0 up to
        // getBinaries().size() - 1.
        for (int i = 0; i < mQuestion.getBinaries().size(); ++i) {
            // Binary resources
            addTask(mQuestion, mQuestion.getBinary(i), tasks);
        }

        // Each option becomes a nested task. It holds a thread of this executor while it waits for
        // its own resources on DownloadOptionTask's pool.
        for (Option option : mQuestion.getOptions()) {
            // Option resource.
            addOptionTask(mQuestion, option, tasks);
        }

        // Run all tasks on the executor and wait for them.
        DownloadException exception = null;
        try {
            // Waits for resource and option tasks alike. An option task counts as failed whenever
            // any of its resources fails, because it rethrows.
            final List<Future<Object>> futures = mExecutor.invokeAll(tasks);

            // Now get all tasks and join the request execution, all tasks
            // should be completed when we come here, exception when a task
            // execution is rejected or invalid.
            for (final Future future : futures) {
                // The first failing future ends the loop, so later failures are not reported here.
                future.get();
            }

            mQuestion.setStatus(ManabookModel.Status.DOWNLOADED);

        } catch (CancellationException error) {
            exception = new DownloadException("Questions download canceled " + mBook.getId(), error);
            mQuestion.setStatus(ManabookModel.Status.FAILED);

        } catch (ExecutionException error) {
            // For a failed option, the unwrapped cause is the DownloadException thrown by
            // DownloadOptionTask.
            exception =
                    new DownloadException("Questions download failed " + mBook.getId(), error.getCause());
            mQuestion.setStatus(ManabookModel.Status.FAILED);

        } catch (InterruptedException error) {
            exception =
                    new DownloadException("Questions download interrupted " + mBook.getId(), error);
            mQuestion.setStatus(ManabookModel.Status.FAILED);
        }

        // This runs after success and failure alike, so the final status is always saved. A save
        // error replaces any download error captured above.
        try {
            // Update the status.
            mCache.update(mQuestion);

        } catch (ManabookException error) {
            exception = new DownloadException("Question status set failed " + mQuestion.getId(), error);
        }

        // Raise any captured exception.
        if (exception != null) {
            if (mCallback != null) {
                mCallback.failure(mQuestion, null, exception);
            }

            throw exception;

        } else {
            if (mCallback != null) {
                mCallback.success(mQuestion, null);
            }

            return null;
        }
    }

    /**
     * Always queues a task and returns true. Options are not filtered, so an option with nothing
     * to download still gets a task, which just marks it DOWNLOADED.
     */
    private boolean addOptionTask(final Question question, final Option option, final List<Callable<Object>> tasks) {
        // No executor is set, so these option tasks use
        // DownloadOptionTask.Builder.DEFAULT_EXECUTOR rather than this task's executor.
        tasks.add(new DownloadOptionTask.Builder()
                .question(question)
                .option(option)
                .cache(mCache)
                .rewriter(mRewriter)
                .callback(mCallback)
                .token(mToken)
                .timeout(mTimeout)
                .build());

        return true;
    }

    /**
     * Uses the same filtering as DownloadOptionTask: a null resource, Resource.NULL, a null URL or
     * an empty URL string gets no task.
     */
    private boolean addTask(final ManabookModel model,
                            final Resource resource,
                            final List<Callable<Object>> tasks) {
        if (resource == null) {
            return false;
        }

        // Placeholder resource, nothing to download.
        if (resource == Resource.NULL) {
            return false;
        }

        // No URL, we consider this valid, filtering out other cases.
        if (resource.getUrl() == null) {
            return false;
        }

        // Empty URL, nothing to download.
        if (TextUtils.isEmpty(resource.getUrl().toString())) {
            return false;
        }

        final DownloadTask task = new DownloadTask.Builder()
                .model(model)
                .resource(resource)
                .cache(mCache)
                .rewriter(mRewriter)
                .callback(mCallback)
                .token(mToken)
                .timeout(mTimeout)
                .build();

        tasks.add(task);

        return true;
    }

    public static class Builder {
        /**
         * Thread count of the shared default pool.
         */
        public static final int MAX_THREADS = 8;

        public static final int DEFAULT_TIMEOUT = 300;

        /**
         * Created once when Builder is first loaded and shared by every DownloadQuestionTask built
         * without an explicit executor.
         */
        public static final ExecutorService DEFAULT_EXECUTOR = Executors.newFixedThreadPool(MAX_THREADS);

        /**
         * Required; build() throws NullPointerException while it is null.
         */
        Book mBuilderBook = null;

        /**
         * Required; build() throws NullPointerException while it is null.
         */
        Question mBuilderQuestion = null;

        ManabookCache mBuilderCache = null;

        /**
         * Used unless rewriter() replaces it; passing null there makes build() throw.
         */
        UrlRewriter mBuilderRewriter = UrlRewriter.NULL;

        DownloadCallback mBuilderCallback = null;

        String mBuilderToken = null;

        ExecutorService mBuilderExecutor = DEFAULT_EXECUTOR;

        /**
         * Passed to every child task; zero or less makes build() throw IllegalArgumentException.
         */
        int mBuilderTimeout = DEFAULT_TIMEOUT;

        public Builder book(final Book book) {
            mBuilderBook = book;
            return this;
        }

        public Builder token(final String token) {
            mBuilderToken = token;
            return this;
        }

        public Builder question(final Question question) {
            mBuilderQuestion = question;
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
            mBuilderTimeout = timeout;
            return this;
        }

        public DownloadQuestionTask build() {
            return new DownloadQuestionTask(mBuilderBook,
                    mBuilderQuestion,
                    mBuilderCache,
                    mBuilderRewriter,
                    mBuilderExecutor,
                    mBuilderCallback,
                    mBuilderToken,
                    mBuilderTimeout);
        }
    }
}
