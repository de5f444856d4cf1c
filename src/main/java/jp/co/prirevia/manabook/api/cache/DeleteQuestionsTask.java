/*
 * Deletes a list of questions that belong to a book. It builds one DeleteQuestionTask per
 * question, runs them all on an executor and waits for them. It changes no status and writes
 * nothing to the cache itself, because each question task handles its own record. The outcome is
 * reported to the callback against the book, and any failure is also thrown as a DeleteException.
 */
package jp.co.prirevia.manabook.api.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Question;

public class DeleteQuestionsTask implements Callable {

    private final ManabookCache mCache;
    private final Book mBook;
    private final List<Question> mQuestions;
    private final DeleteCallback mCallback;
    private ExecutorService mExecutor;

    /**
     * The book, list, cache and executor must be non-null, and the callback may be null. The list
     * is stored as given and read when call() runs.
     */
    private DeleteQuestionsTask(Book book, List<Question> questions,
                                ManabookCache cache, ExecutorService executor, DeleteCallback callback) {
        if (book == null) {
            throw new NullPointerException("Missing book ");
        }
        if (questions == null) {
            throw new NullPointerException("Missing questions ");
        }
        if (cache == null) {
            throw new NullPointerException("Cache cannot be null");
        }
        if (executor == null) {
            throw new NullPointerException("ExecutorService cannot be null");
        }
        mBook = book;
        mCache = cache;
        mQuestions = questions;
        mCallback = callback;
        mExecutor = executor;
    }

    @Override
    public Object call() throws DeleteException {
        // initialize delete tasks
        int size = mQuestions.size();
        // The capacity is only an initial size, since each question adds exactly one task. An
        // empty list runs nothing and reports success.
        List<Callable<Object>> tasks = new ArrayList<>(size * 2);

        // add a delete task for every question
        for (Question question : mQuestions) {
            addDeleteQuestionTask(question, tasks);
        }
        DeleteException exception = null;

        // Example: a question's image delete fails. The callback hears failure(question, image,
        // ex) from the resource task, then failure(question, null, ...) from the question task,
        // then failure(book, null, ...) here. Each of these exceptions carries the one below it as
        // its cause.
        try {
            // run all tasks
            List<Future<Object>> results = mExecutor.invokeAll(tasks);

            // wait for all results
            for (Future<Object> result : results) {
                result.get();
            }
        } catch (CancellationException cex) {
            exception = new DeleteException("Questions download canceled " + mBook.getId(), cex);
        } catch (ExecutionException eex) {
            exception = new DeleteException("Questions download failed " + mBook.getId(), eex.getCause());
        } catch (InterruptedException iex) {
            exception = new DeleteException("Questions download interrupted " + mBook.getId(), iex);
        }

        if (exception != null) {
            if (mCallback != null) mCallback.failure(mBook, null, exception);
            throw exception;
        }
        if (mCallback != null) mCallback.success(mBook, null);
        return null;
    }

    /**
     * Question tasks are built without executor(), so they run their children on
     * DeleteQuestionTask's shared two-thread pool.
     */
    private boolean addDeleteQuestionTask(Question question, List<Callable<Object>> tasks) {
        DeleteQuestionTask task = (new DeleteQuestionTask.Builder())
                .book(mBook)
                .question(question)
                .cache(mCache)
                .callback(mCallback)
                .build();
        tasks.add(task);
        return true;
    }

    public static class Builder {

        public static final int MAX_THREADS = 5;
        /**
         * Shared static pool of five threads, used by list tasks built without executor().
         */
        public static final ExecutorService DEFAULT_EXECUTOR = Executors.newFixedThreadPool(MAX_THREADS);

        Book mBuilderBook = null;
        List<Question> mBuilderQuestions = null;
        ManabookCache mBuilderCache = null;
        DeleteCallback mBuilderCallback = null;
        ExecutorService mBuilderExecutor = DEFAULT_EXECUTOR;

        public Builder book(Book book) {
            mBuilderBook = book;
            return this;
        }

        public Builder questions(List<Question> questions) {
            mBuilderQuestions = questions;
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

        public DeleteQuestionsTask build() {
            return new DeleteQuestionsTask(
                    mBuilderBook, mBuilderQuestions, mBuilderCache, mBuilderExecutor, mBuilderCallback);
        }
    }
}
