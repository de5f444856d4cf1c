/*
 * Deletes one question. It is first saved with status DELETED through upsert. Then its image and
 * voice each get a DeleteTask and each option gets a DeleteOptionTask, and all of them run
 * together on an executor. The question record is deleted from the cache only when every child
 * finishes without error. On failure the question is set to FAILED, saved with update, reported to
 * the callback and thrown as a DeleteException. The same callback is passed to every child, so it
 * receives notices from resource tasks, option tasks and this task, from several threads.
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

public class DeleteQuestionTask implements Callable<Object> {

    private final ManabookCache mCache;
    private final Book mBook;
    private final Question mQuestion;
    private final DeleteCallback mCallback;
    private ExecutorService mExecutor;

    /**
     * The book, question, cache and executor are required. The book is read only to build
     * exception messages.
     */
    private DeleteQuestionTask(Book book, Question question, ManabookCache cache,
                               ExecutorService executor, DeleteCallback callback) {
        if (book == null) {
            throw new NullPointerException("Missing book ");
        }
        if (question == null) {
            throw new NullPointerException("Missing question ");
        }
        if (cache == null) {
            throw new NullPointerException("Cache cannot be null");
        }
        if (executor == null) {
            throw new NullPointerException("ExecutorService cannot be null");
        }
        mBook = book;
        mCache = cache;
        mQuestion = question;
        mCallback = callback;
        mExecutor = executor;
    }

    @Override
    public Object call() throws DeleteException {
        // mark the object as deleted
        try {
            // If saving the DELETED status throws, the task stops before any child is built and
            // reports the failure against the question.
            mQuestion.setStatus(ManabookModel.Status.DELETED);
            mCache.upsert(mQuestion);
        } catch (ManabookException ex) {
            DeleteException exception = new DeleteException("Failed to save question " + mQuestion.getId(), ex);
            if (mCallback != null) mCallback.failure(mQuestion, null, exception);
            throw exception;
        }

        // initialize delete tasks
        List<Callable<Object>> tasks = new ArrayList<>();

        // find all resources to delete
        addDeleteTask(mQuestion, mQuestion.getImage(), tasks);
        addDeleteTask(mQuestion, mQuestion.getVoice(), tasks);

        // add a delete task for every option
        for (Option option : mQuestion.getOptions()) {
            // Options are added without checking their resources. An option with no usable
            // resources finishes at once as DELETED.
            addOptionDeleteTask(mQuestion, option, tasks);
        }

        DeleteException exception = null;

        // Each option task blocks its pool thread in its own invokeAll until its files are gone,
        // so this wait covers option files too. get rethrows the first failure in list order:
        // image, then voice, then options.
        try {
            // run all tasks
            List<Future<Object>> results = mExecutor.invokeAll(tasks);

            // wait for all results
            for (Future<Object> result : results) {
                result.get();
            }
            // Reached only when every child task succeeded.
            mCache.delete(mQuestion);
        } catch (CancellationException cex) {
            exception = new DeleteException("Questions delete canceled " + mBook.getId(), cex);
            mQuestion.setStatus(ManabookModel.Status.FAILED);
        } catch (ExecutionException eex) {
            exception = new DeleteException("Questions delete failed " + mBook.getId(), eex.getCause());
            mQuestion.setStatus(ManabookModel.Status.FAILED);
        } catch (InterruptedException iex) {
            exception = new DeleteException("Questions delete interrupted " + mBook.getId(), iex);
            mQuestion.setStatus(ManabookModel.Status.FAILED);
        }

        // If saving the FAILED status throws, that error is wrapped in a new DeleteException and
        // thrown instead, and the callback is not called.
        if (exception != null) {
            try {
                mCache.update(mQuestion);
            } catch (ManabookException mex) {
                throw new DeleteException(mex);
            }
            if (mCallback != null) mCallback.failure(mQuestion, null, exception);
            throw exception;
        }
        if (mCallback != null) mCallback.success(mQuestion, null);
        return null;
    }


    /**
     * Always adds the option task and returns true. The option task runs on DeleteOptionTask's own
     * shared pool.
     */
    private boolean addOptionDeleteTask(Question question, Option option, List<Callable<Object>> tasks) {
        DeleteOptionTask task = (new DeleteOptionTask.Builder())
                .question(question)
                .option(option)
                .cache(mCache)
                .callback(mCallback)
                .build();
        tasks.add(task);
        return true;
    }

    /**
     * Uses the same skip rules as the option task: null, Resource.NULL, no URL, or an empty URL
     * string.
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

        public static final int MAX_THREADS = 2;
        /**
         * Static pool of two threads shared by question tasks built without executor(), including
         * those made by DeleteQuestionsTask. At most two questions run through it at the same
         * time.
         */
        public static final ExecutorService DEFAULT_EXECUTOR = Executors.newFixedThreadPool(MAX_THREADS);

        Book mBuilderBook = null;
        Question mBuilderQuestion = null;
        ManabookCache mBuilderCache = null;
        UrlRewriter mBuilderRewriter = UrlRewriter.NULL;
        DeleteCallback mBuilderCallback = null;
        String mBuilderToken = null;
        ExecutorService mBuilderExecutor = DEFAULT_EXECUTOR;

        public Builder book(Book book) {
            mBuilderBook = book;
            return this;
        }

        public Builder question(Question question) {
            mBuilderQuestion = question;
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

        public DeleteQuestionTask build() {
            return new DeleteQuestionTask(mBuilderBook, mBuilderQuestion,
                    mBuilderCache, mBuilderExecutor, mBuilderCallback);
        }
    }
}
