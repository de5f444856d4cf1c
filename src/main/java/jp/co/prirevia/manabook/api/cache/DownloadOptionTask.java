/*
 * Downloads an answer option's image and voice in parallel and reports one overall outcome. call()
 * queues a DownloadTask for each downloadable resource, runs them on the executor and waits for
 * all of them. It then sets the option's status to DOWNLOADED or FAILED and sends one success or
 * failure to the callback. Unlike the book and question tasks, it never marks the option
 * DOWNLOADING and never writes the status to the cache itself. The callback is passed unchanged to
 * the resource tasks, so the caller also receives their per-resource calls.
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

import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Option;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.Resource;
import jp.co.prirevia.manabook.api.util.UrlRewriter;

/**
 * A Callable to download the complete resources of an option.
 */
public class DownloadOptionTask implements Callable<Object> {

    private final Question mQuestion;

    private final ManabookCache mCache;

    private final Option mOption;

    private final UrlRewriter mRewriter;

    private final DownloadCallback mCallback;

    private final String mToken;

    private final int mTimeout;

    /**
     * Not final, but it is assigned only in this constructor.
     */
    private ExecutorService mExecutor;

    private DownloadOptionTask(final Question question,
                               final Option option,
                               final ManabookCache cache,
                               final UrlRewriter rewriter,
                               final ExecutorService executor,
                               final DownloadCallback callback,
                               final String token,
                               final int timeout) {
        // Question, option, cache, rewriter and executor are required; callback and token may be
        // null.
        if (question == null) {
            throw new NullPointerException("Missing question ");
        }
        if (option == null) {
            throw new NullPointerException("Missing option ");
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

        mQuestion = question;
        mCache = cache;
        mOption = option;
        mRewriter = rewriter;
        mCallback = callback;
        mToken = token;
        mExecutor = executor;
        mTimeout = timeout;
    }

    @Override
    public Object call() throws DownloadException {
        // If the option has no downloadable image or voice, the list stays empty, invokeAll
        // returns at once with no futures, and the option is marked DOWNLOADED.
        final List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();

        // Option resources.
        addTask(mOption, mOption.getImage(), tasks);
        addTask(mOption, mOption.getVoice(), tasks);

        // Run all tasks on the executor and wait for them.
        DownloadException exception = null;
        try {
            // Blocks until both resource tasks are done; the loop then only retrieves their
            // outcomes.
            final List<Future<Object>> futures = mExecutor.invokeAll(tasks);

            // Now get all tasks and join the request execution, all tasks
            // should be completed when we come here, exception when a task
            // execution is rejected or invalid.
            for (final Future future : futures) {
                // Stops at the first failed task, so at most one resource error is reported even
                // if both failed.
                future.get();
            }

            mOption.setStatus(ManabookModel.Status.DOWNLOADED);

        } catch (CancellationException error) {
            exception = new DownloadException("Option download canceled " + mOption.getId(), error);
            mOption.setStatus(ManabookModel.Status.FAILED);

        } catch (ExecutionException error) {
            // The cause is unwrapped so the caller sees the resource's own error.
            // DownloadQuestionTask in turn unwraps this exception when an option fails.
            exception =
                    new DownloadException("Option download failed " + mOption.getId(), error.getCause());
            mOption.setStatus(ManabookModel.Status.FAILED);

        } catch (InterruptedException error) {
            exception =
                    new DownloadException("Option download interrupted " + mOption.getId(), error);
            mOption.setStatus(ManabookModel.Status.FAILED);
        }

        // Raise any captured exception.
        if (exception != null) {
            // A null resource marks this as the option-level result. It follows any per-resource
            // callbacks the child tasks already sent.
            if (mCallback != null) {
                mCallback.failure(mOption, null, exception);
            }

            throw exception;

        } else {
            if (mCallback != null) {
                // For now, just notified of the overall completion.
                mCallback.success(mOption, null);
            }

            return null;
        }
    }

    /**
     * Returns whether a task was queued. Null, the Resource.NULL instance (compared by identity),
     * a null URL and an empty URL string are all skipped.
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

        // Children report straight to mCallback, so the caller sees each resource's progress and
        // result as well as the option-level call.
        final DownloadTask task = new DownloadTask.Builder()
                .model(model)
                .resource(resource)
                .cache(mCache)
                .rewriter(mRewriter)
                .callback(mCallback)
                .timeout(mTimeout)
                .token(mToken)
                .build();

        tasks.add(task);

        return true;
    }

    public static class Builder {
        /**
         * Thread count of the shared default pool.
         */
        public static final int MAX_THREADS = 5;

        public static final int DEFAULT_TIMEOUT = 300;

        /**
         * A static pool shared by every option task built without an explicit executor.
         * DownloadQuestionTask sets no executor, so every option it queues downloads its resources
         * here.
         */
        public static final ExecutorService DEFAULT_EXECUTOR = Executors.newFixedThreadPool(MAX_THREADS);

        /**
         * Required; build() throws NullPointerException while it is null.
         */
        Question mBuilderQuestion = null;

        /**
         * Required; build() throws NullPointerException while it is null.
         */
        Option mBuilderOption = null;

        ManabookCache mBuilderCache = null;

        /**
         * Used unless rewriter() replaces it; passing null there makes build() throw.
         */
        UrlRewriter mBuilderRewriter = UrlRewriter.NULL;

        DownloadCallback mBuilderCallback = null;

        ExecutorService mBuilderExecutor = DEFAULT_EXECUTOR;

        String mBuilderToken = null;

        /**
         * Passed on to each DownloadTask; zero or less makes build() throw
         * IllegalArgumentException.
         */
        int mBuilderTimeout = DEFAULT_TIMEOUT;

        public Builder question(final Question question) {
            mBuilderQuestion = question;
            return this;
        }

        public Builder option(final Option option) {
            mBuilderOption = option;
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
            mBuilderTimeout = timeout;
            return this;
        }

        public DownloadOptionTask build() {
            return new DownloadOptionTask(mBuilderQuestion,
                    mBuilderOption,
                    mBuilderCache,
                    mBuilderRewriter,
                    mBuilderExecutor,
                    mBuilderCallback,
                    mBuilderToken,
                    mBuilderTimeout);
        }
    }
}
