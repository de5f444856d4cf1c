/*
 * An IntentService that handles download, check and delete requests for books one at a time on its
 * worker thread. It works through a Manabook cache opened in onCreate and closed in onDestroy. A
 * static sorted set records the books being downloaded right now, so isDownloading and checkBooks
 * can tell a live download from a stale "downloading" status left in the cache. checkBooks
 * downloads new books synchronously and starts MireLioQuestionService for their questions. Each
 * operation reports its result as events on the shared EventBus.
 */
package com.mirelio.application.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mirelio.application.BuildConfig;
import com.mirelio.application.events.BookDownloadFailedEvent;
import com.mirelio.application.events.BookDownloadedEvent;
import com.mirelio.application.events.ChildBooksCheckedEvent;
import com.mirelio.application.events.DeletedBookCompleteEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.utils.Preferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import jp.co.prirevia.manabook.api.ManabookFactory;
import jp.co.prirevia.manabook.api.ManabookServer;
import jp.co.prirevia.manabook.api.cache.DeleteBookTask;
import jp.co.prirevia.manabook.api.cache.DeleteException;
import jp.co.prirevia.manabook.api.cache.DownloadBookTask;
import jp.co.prirevia.manabook.api.cache.DownloadException;
import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Resource;

public class MireLioBookService extends IntentService {

    private static final String TAG = MireLioBookService.class.getSimpleName();

    /**
     * Static, so it outlives service instances within the process. TreeSet uses natural ordering,
     * so Book must be Comparable, and contains and remove match books by compareTo rather than by
     * equals.
     */
    private static SortedSet<Book> mDownloads = new TreeSet<Book>();

    /**
     * True only while downloadBook for an equal book is between adding it to the set and removing
     * it.
     */
    public static boolean isDownloading(Book book) {
        if (book == null) {
            throw new NullPointerException();
        }
        return mDownloads.contains(book);
    }

    private EventBus mBus;
    private ManabookCache mCache;
    private ManabookServer mServer;

    public MireLioBookService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBus = EventBus.getInstance();
        // Opens the same cache name that MireLioQuestionService opens, so both services read and
        // write the same stored books and questions.
        mCache = ManabookCache.getCache(getApplication(), "kidintdb");
        // Runs once per service creation, before any intent is handled, so the quality setting is
        // in place before downloads start.
        setImageResourceSize();
        try {
            // A malformed endpoint comes from the build configuration, so it is rethrown unchecked
            // and service creation fails.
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
        // Switching on a null action throws NullPointerException. Actions other than the three
        // listed are ignored.
        switch (intent.getAction()) {
            case "downloadBook":
                downloadBook((Book) intent.getSerializableExtra("book"));
                break;
            case "checkBooks":
                // The extra is read as a raw list and passed on as the list of book id strings.
                checkBooks((ArrayList) intent.getParcelableArrayListExtra("bookIds"));
                break;
            case "deleteBook":
                deleteBook((Book) intent.getSerializableExtra("book"));
                break;
        }
    }


    protected void setImageResourceSize() {
        // Image quality required for this device
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                Resource.setQuality(Resource.LOW);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Resource.setQuality(Resource.LOW);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Resource.setQuality(Resource.MEDIUM);
                break;
            case DisplayMetrics.DENSITY_400:
                Resource.setQuality(Resource.LOW);
                break;
            case DisplayMetrics.DENSITY_560:
                Resource.setQuality(Resource.LOW);
                break;
            case DisplayMetrics.DENSITY_TV:
                Resource.setQuality(Resource.LOW);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Resource.setQuality(Resource.MEDIUM);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Resource.setQuality(Resource.MEDIUM);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                Resource.setQuality(Resource.MEDIUM);
                break;
        }



    }



    public void downloadBook(Book book) {

        // The flag is set before the null and token checks, so it is set even when this method
        // returns without downloading.
        Preferences.setDownloadingBook(this, true);

        if (book == null) {
            return;
        }

        String token = Preferences.getAuthToken(this);
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "No token available to download book");
            return;
        }

        // Save the book first
        mCache.upsert(book);

        // Download whole book
        DownloadBookTask task = new DownloadBookTask.Builder()
                .cache(mCache)
                .book(book)
                .callback(new BookDownloadCallback(book))
                .token(token)
                .build();
        // Added just before the blocking call and removed after it, so checkBooks sees the book as
        // live only during task.call().
        mDownloads.add(book);
        try {
            long timeStart = System.currentTimeMillis();
            // Synchronous, so the worker thread and any later intents wait until the whole book is
            // fetched.
            task.call();
            long timeEnd = System.currentTimeMillis();
            Log.i(TAG, "AAA Download book " + book.getName() + " finished " + (timeEnd - timeStart));
            mBus.post(new BookDownloadedEvent(book));
        } catch (DownloadException e) {
            Log.e(TAG, "Error downloading book", e);
            mBus.post(new BookDownloadFailedEvent(book, e));
        }
        // Runs after both the success and the DownloadException path, clearing the live-download
        // entry either way.
        mDownloads.remove(book);
    }

    /**
     * Passing a null list throws NullPointerException. Book lookups go through the cache, so ids
     * that are not stored yield no Book.
     */
    public void checkBooks(ArrayList<String> idList) {
        if (idList == null) {
            throw new NullPointerException();
        }
        Log.d(TAG, "Start checking books");
        boolean downloadQuestions = false;

        List<Book> books = mCache.getBooks(idList);
        for (Book book : books) {
            // A book marked as downloading that is not in the download list is marked failed
            if (book.isDownloading() && !mDownloads.contains(book)) {
                Log.d(TAG, "Book is in downloading status but not in the download list, mark it failed " + book.getName());
                book.setStatus(ManabookModel.Status.FAILED);
                mCache.upsert(book);
                downloadQuestions = true;
            }
            // If the book is new, download it
            if (book.getStatus().equals(ManabookModel.Status.NEW)) {
                // Download the book synchronously
                downloadBook(book);
                //Start services to download questions and question resources
                executeMirelioQuestionServices("downloadQuestions",  "book", book);
                // Tells listeners of the summary event that question data may still be changing
                // for some of these books.
                downloadQuestions = true;
            }
            Log.d(TAG, "Book " + book.getId() + " " + book.getName() + " " + book.getStatus());
        }
        Log.d(TAG, "Finished checking books");

        // Notify the UI that the check is finished
        mBus.post(new ChildBooksCheckedEvent(books, downloadQuestions));
    }

    /**
     * A DeleteException is only logged, and DeletedBookCompleteEvent is posted whether or not the
     * delete succeeded.
     */
    public void deleteBook(Book book) {
        if(book == null){
            throw new NullPointerException();
        }
        Log.d(TAG, "Start deleting book ");

        DeleteBookTask task = new DeleteBookTask.Builder().cache(mCache).book(book).build();
        try {
            task.call();
        } catch (DeleteException e) {
            Log.e(TAG, "Error deleting book", e);
        }
        Log.d(TAG, "Finished deleting book");
        mBus.post(new DeletedBookCompleteEvent());
    }

    /**
     * type becomes the extra key. The only caller passes "book", which is the key
     * MireLioQuestionService reads.
     */
    private void executeMirelioQuestionServices(String action, String type, Book book){
        Intent i = new Intent(this, MireLioQuestionService.class);
        i.setAction(action);
        i.putExtra(type, book);
        startService(i);
    }

}
