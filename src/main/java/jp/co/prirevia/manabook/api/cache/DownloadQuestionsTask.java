/*
 * Downloads all questions of one book by turning each Question into its own task, running them
 * together on an ExecutorService with invokeAll, and waiting for all of them. The Builder collects
 * the book, question list, cache, URL rewriter, callback, token and timeout, and the private
 * constructor rejects missing required values before anything runs. call() then reports the
 * outcome once for the whole book. It calls success(book, null) when every task finished, or
 * failure(book, null, e) and then throws that DownloadException when a task failed, was cancelled,
 * or the wait was interrupted.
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
import jp.co.prirevia.manabook.api.util.UrlRewriter;

public class DownloadQuestionsTask implements Callable {

    private ExecutorService mExecutor;
    private ManabookCache mCache;
    private UrlRewriter mRewriter;
    private Book mBook;
    private final List<Question> mQuestions;
    private DownloadCallback mCallback;
    private String mToken;
    private final int mTimeout;

    /** Private constructor, used by the Builder. */
    private DownloadQuestionsTask(Book book, List<Question> questions, ManabookCache cache, UrlRewriter rewriter,
            ExecutorService executor, DownloadCallback callback, String token, int timeout) {

        // Only book, questions, cache, rewriter and executor are mandatory; callback and token may
        // stay null, and timeout must be at least 1.
        if (book == null) {
            throw new NullPointerException("Missing book ");
        }
        if (questions == null) {
            throw new NullPointerException("Missing questions ");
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
        if (timeout <= 0) {
            throw new IllegalArgumentException("invalid timeout argument " + timeout);
        }

        mBook = book;
        mCache = cache;
        mQuestions = questions;
        mRewriter = rewriter;
        mCallback = callback;
        mToken = token;
        mExecutor = executor;
        mTimeout = timeout;
    }

    @Override
    public Object call() throws DownloadException {

        // Create task list to be prepared.
        List<Callable<Object>> tasks = new ArrayList<>(mQuestions.size()*2);
        // Each question becomes one Callable that shares this task's book, cache, rewriter,
        // callback, timeout and token; nothing is downloaded yet, the tasks are only queued.
        for (Question q : mQuestions) {
            addQuestionTask(q,tasks);
        }

        // Wait for all tasks to be done
        List<Future<Object>> futures;
        DownloadException exception = null;
        try {
            // invokeAll blocks until every task has completed, failed or been cancelled, so the
            // loop only collects results; the first future whose get() throws ends the loop, and
            // that one error is reported even if later tasks also failed.
            futures = mExecutor.invokeAll(tasks);
            for (Future<Object> f : futures) {
                f.get();
            }
        } catch (CancellationException e1) {
            exception = new DownloadException("Questions download canceled " + mBook.getId(), e1);
        } catch (ExecutionException e2) {
            // Unwraps the question task's own exception so the callback and caller see the real
            // cause rather than the executor's wrapper.
            exception = new DownloadException("Questions download failed " + mBook.getId(), e2.getCause());
        } catch (InterruptedException e3) {
            exception = new DownloadException("Questions download interrupted " + mBook.getId(), e3);
        }

        // Check for exceptions
        if (exception != null) {
            // Handle exceptions
            if (mCallback != null) {
                // Passes null as the resource because the report covers the whole question set,
                // not one resource.
                mCallback.failure(mBook, null, exception);
            }
            throw exception;
        }

        // Success
        if (mCallback != null) {
            mCallback.success(mBook,null);
        }
        return null;
    }
    
    private boolean addQuestionTask(Question q, List<Callable<Object>> tasks) {
        Callable<Object> task = new DownloadQuestionTask.Builder()
            .book(mBook)
            .question(q)
            .cache(mCache)
            .rewriter(mRewriter)
            .callback(mCallback)
            .timeout(mTimeout)
            .token(mToken)
            .build();

        return tasks.add(task);
    }
    
    public static class Builder {
        /**
         * Shared by every task built without an explicit executor: one fixed pool of MAX_THREADS
         * (5) threads created when the Builder class is first initialized, so at most five
         * question tasks from such builders run at once.
         */
        public static final ExecutorService DEFAULT_EXECUTOR;
        public static final int MAX_THREADS = 5;
        public static final int DEFAULT_TIMEOUT = 300;
        static {
            DEFAULT_EXECUTOR = Executors.newFixedThreadPool(MAX_THREADS);
        }
        
        Book mBuilderBook = null;
        List<Question> mBuilderQuestions = null;
        ManabookCache mBuilderCache = null;
        /**
         * UrlRewriter.NULL rather than null lets a task built without a rewriter pass the
         * constructor check; book, questions and cache have no default and must be set before
         * build().
         */
        UrlRewriter mBuilderRewriter = UrlRewriter.NULL;
        DownloadCallback mBuilderCallback = null;
        String mBuilderToken = null;
        ExecutorService mBuilderExecutor = DEFAULT_EXECUTOR;
        int mBuilderTimeout = DEFAULT_TIMEOUT;
    
        public Builder book(Book b) {
            mBuilderBook = b;
            return this;
        }

        public Builder questions(List<Question> q) {
            mBuilderQuestions = q;
            return this;
        }

        public Builder token(String token) {
            mBuilderToken = token;
            return this;
        }

        public Builder cache(ManabookCache cache) {
            mBuilderCache = cache;
            return this;
        }
    
        public Builder rewriter(UrlRewriter rewriter) {
            mBuilderRewriter = rewriter;
            return this;
        }
    
        public Builder executor(ExecutorService executor) {
            mBuilderExecutor = executor; 
            return this;
        }
    
        public Builder callback(DownloadCallback callback) {
            mBuilderCallback = callback;
            return this;
        }

        public Builder timeout(int timeout) {
            mBuilderTimeout = timeout;
            return this;
        }

        /**
         * Passes the current values through unchecked; the constructor does the validation and
         * throws NullPointerException or IllegalArgumentException.
         */
        public DownloadQuestionsTask build() {
            return new DownloadQuestionsTask(mBuilderBook, mBuilderQuestions, mBuilderCache, mBuilderRewriter, mBuilderExecutor, mBuilderCallback, mBuilderToken, mBuilderTimeout);
        }
    }
}
