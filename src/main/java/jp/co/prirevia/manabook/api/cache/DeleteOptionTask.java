/*
 * Deletes the image and voice files of one quiz option by running a DeleteTask for each on an
 * executor and waiting for both. The option's status becomes DELETED when both succeed and FAILED
 * otherwise. This only changes the object, because no option record is written to the cache here.
 * The caller's callback is also handed to each resource task, so it hears about each file as well
 * as about the option as a whole.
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

public class DeleteOptionTask implements Callable<Object> {

    private final Question mQuestion;
    private final Option mOption;
    private final ManabookCache mCache;
    private final DeleteCallback mCallback;
    private ExecutorService mExecutor;

    /**
     * The question, option, cache and executor must be non-null. The callback may be null.
     */
    private DeleteOptionTask(Question question, Option option, ManabookCache cache,
                             ExecutorService executor, DeleteCallback callback) {
        if (question == null) {
            throw new NullPointerException("Missing question ");
        }
        if (option == null) {
            throw new NullPointerException("Missing option ");
        }
        if (cache == null) {
            throw new NullPointerException("Cache cannot be null");
        }
        if (executor == null) {
            throw new NullPointerException("ExecutorService cannot be null");
        }
        mQuestion = question;
        mCache = cache;
        mOption = option;
        mCallback = callback;
        mExecutor = executor;
    }

    @Override
    public Object call() throws DeleteException {
        // initialize delete tasks
        List<Callable<Object>> tasks = new ArrayList<>();

        // find all resources to delete
        addDeleteTask(mOption, mOption.getImage(), tasks);
        addDeleteTask(mOption, mOption.getVoice(), tasks);

        DeleteException exception = null;

        // invokeAll waits for both tasks. get then rethrows the first failure in list order, image
        // before voice, after the resource task's DeleteException has been wrapped in an
        // ExecutionException. With no usable resources the list is empty and the option is marked
        // DELETED directly.
        try {
            // run all tasks
            List<Future<Object>> results = mExecutor.invokeAll(tasks);

            // wait for all results
            for (Future<Object> result : results) {
                result.get();
            }
            mOption.setStatus(ManabookModel.Status.DELETED);
        } catch (CancellationException cex) {
            exception = new DeleteException("Option download canceled " + mOption.getId(), cex);
            mOption.setStatus(ManabookModel.Status.FAILED);
        } catch (ExecutionException eex) {
            exception = new DeleteException("Option download failed " + mOption.getId(), eex.getCause());
            mOption.setStatus(ManabookModel.Status.FAILED);
        } catch (InterruptedException iex) {
            exception = new DeleteException("Option download interrupted " + mOption.getId(), iex);
            mOption.setStatus(ManabookModel.Status.FAILED);
        }

        // Example: the voice delete fails. The callback first receives failure(option, voice, ex)
        // from the resource task and then failure(option, null, ...) here. The exception then
        // propagates to whichever task invoked this one.
        if (exception != null) {
            if (mCallback != null) mCallback.failure(mOption, null, exception);
            throw exception;
        }
        if (mCallback != null) mCallback.success(mOption, null);
        return null;
    }

    /**
     * Returns false without adding a task when the resource is null, is Resource.NULL, has no URL,
     * or has a URL whose string form is empty.
     */
    private boolean addDeleteTask(ManabookModel model, Resource resource, List<Callable<Object>> tasks) {
        if (resource == null) return false;
        if (resource == Resource.NULL) return false;
        if (resource.getUrl() == null) return false;
        if (TextUtils.isEmpty(resource.getUrl().toString())) return false;

        DeleteTask task = (new DeleteTask.Builder())
                .model(model)
                .resource(resource)
                .cache(mCache)
                .callback(mCallback)
                .build();
        tasks.add(task);
        return true;
    }

    public static class Builder {

        public static final int MAX_THREADS = 5;
        /**
         * Shared static pool of five threads. DeleteQuestionTask builds option tasks without
         * executor(), so the option files of every question are deleted on this pool.
         */
        public static final ExecutorService DEFAULT_EXECUTOR = Executors.newFixedThreadPool(MAX_THREADS);

        Question mBuilderQuestion = null;
        Option mBuilderOption = null;
        ManabookCache mBuilderCache = null;
        DeleteCallback mBuilderCallback = null;
        ExecutorService mBuilderExecutor = DEFAULT_EXECUTOR;

        public Builder question(Question question) {
            mBuilderQuestion = question;
            return this;
        }

        public Builder option(Option option) {
            mBuilderOption = option;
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

        public DeleteOptionTask build() {
            return new DeleteOptionTask(mBuilderQuestion, mBuilderOption, mBuilderCache, mBuilderExecutor, mBuilderCallback);
        }
    }
}
