/*
 * An IntentService that, for one book, fetches its question list from the Manabook server, stores
 * it in the cache and then downloads the questions' resources, or deletes the book's cached
 * questions. It opens the same cache name as MireLioBookService in onCreate and closes it in
 * onDestroy. Outcomes are posted on the shared EventBus, with download and network failures
 * reported as separate event types.
 */
package com.mirelio.application.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.mirelio.application.BuildConfig;
import com.mirelio.application.events.DeletedBookCompleteEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.QuestionDownloadFailedNetworkExceptionEvent;
import com.mirelio.application.events.QuestionsDownloadFailedEvent;
import com.mirelio.application.events.QuestionsDownloadedEvent;
import com.mirelio.application.utils.Preferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import jp.co.prirevia.manabook.api.ManabookFactory;
import jp.co.prirevia.manabook.api.ManabookServer;
import jp.co.prirevia.manabook.api.cache.DeleteException;
import jp.co.prirevia.manabook.api.cache.DeleteQuestionsTask;
import jp.co.prirevia.manabook.api.cache.DownloadException;
import jp.co.prirevia.manabook.api.cache.DownloadQuestionsTask;
import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookNetworkException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Question;

public class MireLioQuestionService extends IntentService{
    private static final String TAG = MireLioQuestionService.class.getSimpleName();

    private EventBus mBus;
    private ManabookCache mCache;
    private ManabookServer mServer;

    public MireLioQuestionService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBus = EventBus.getInstance();
        // Uses the same cache name as MireLioBookService, so questions attach to the books stored
        // there.
        mCache = ManabookCache.getCache(getApplication(), "kidintdb");

        try {
            mServer = ManabookFactory.newServerInstance(this, new URL(BuildConfig.MANABOOK_ENDPOINT), false);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid manabook endpoint " + BuildConfig.MANABOOK_ENDPOINT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ManabookCache.closeCache(mCache);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null action throws NullPointerException. Unknown actions are ignored.
        switch (intent.getAction()) {
            case "downloadQuestions":
                downloadQuestions((Book) intent.getSerializableExtra("book"));
                break;
            case "deleteQuestions":
                deleteQuestions((Book) intent.getSerializableExtra("book"));
                break;
        }
    }


    public void downloadQuestions(Book book) {
        if (book == null) {
            throw new NullPointerException();
        }

        // The token is not checked for emptiness here, unlike in downloadBook, and is passed on as
        // read.
        String token = Preferences.getAuthToken(this);

        try {
            long timeStart = System.currentTimeMillis();
            Log.d(TAG, "AAA Start downloading questions for " + book.getName());
            // Locale.toString() yields forms such as "ja_JP" or "en_US", so the server receives
            // the device's language and country.
            List<Question> questions = mServer.getQuestions("1", book.getId(), Locale.getDefault().toString(), token).getObject();
            // A null or empty list returns without posting any event, so listeners get neither
            // success nor failure.
            if (questions == null || questions.isEmpty()) {
                Log.d(TAG, "No response downloading questions for " + book.getName());
                return;
            }
            long timeEnd = System.currentTimeMillis();
            Log.d(TAG, "AAA Finished downloading questions for " + book.getName() + " " + (timeEnd - timeStart));
            // Save first all questions
            timeStart = System.currentTimeMillis();
            Log.d(TAG, "AAA Store questions for " + book.getName());
            // Questions are inserted first. The resource download that follows runs only after
            // this insert returns.
            mCache.insertAll(questions);
            timeEnd = System.currentTimeMillis();
            Log.d(TAG, "AAA Store questions for " + book.getName() + " " + (timeEnd - timeStart));

            // Download all resources of the questions
            DownloadQuestionsTask task = new DownloadQuestionsTask.Builder()
                    .cache(mCache)
                    .book(book)
                    .questions(questions)
                    .callback(new QuestionDownloadCallback(book))
                    .token(token)
                    .build();
            Log.d(TAG, "AAA Download questions resources for " + book.getName());
            timeStart = System.currentTimeMillis();
            // Blocks the worker thread until every question resource has been handled.
            // Per-question results go only to QuestionDownloadCallback's log output.
            task.call();
            timeEnd = System.currentTimeMillis();
            Log.d(TAG, "AAA Finished downloading questions resources for " + book.getName() + " num: " + questions.size() + " " + (timeEnd - timeStart));
            mBus.post(new QuestionsDownloadedEvent(book, questions));

        } catch (DownloadException e) {
            Log.e(TAG, "Error downloading questions for book " + book.getId(), e);
            mBus.post(new QuestionsDownloadFailedEvent(book, e));
        } catch (ManabookNetworkException e) {
            Log.e(TAG, "Error downloading questions for book Network Exception " + book.getId(), e);
            mBus.post(new QuestionDownloadFailedNetworkExceptionEvent(book, e));
        } catch (ManabookException e) {
            Log.e(TAG, "Error downloading questions for book " + book.getId(), e);
        }
    }

    /**
     * Passing a null book throws NullPointerException. A DeleteException is only logged.
     */
    public void deleteQuestions(Book book){
        if (book == null) {
            throw new NullPointerException();
        }
        Log.d(TAG, "Start deleting questions");

        // The question list comes from the cache, not from the server.
        List<Question> questions = mCache.getQuestions(book);

        DeleteQuestionsTask task = new DeleteQuestionsTask.Builder()
                .cache(mCache)
                .book(book)
                .questions(questions)
                .build();

        try {
            task.call();
        } catch (DeleteException e) {
            Log.e(TAG, "Error deleting questions for book " + book.getId(), e);
        }
        Log.d(TAG, "Finished deleting questions");
        // Posts the same completion event as deleteBook in MireLioBookService, so listeners cannot
        // tell which kind of deletion finished.
        mBus.post(new DeletedBookCompleteEvent());
    }


}
