package com.mirelio.application.utils;

import android.util.Log;

import com.mirelio.application.models.Bookshelf;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.User;

public class BookshelfUtils {

    private static final String TAG = "BookshelfUtils";

    /**
     * gets a bookshelf for a given child. If it does not exist one is created and inserted in cache
     *
     * @param cache manabook cache
     * @param child child
     * @return bookshelf
     */
    public static Bookshelf getBookshelf(ManabookCache cache, User child) {
        if (child == null) {
            throw new NullPointerException("child cannot be null");
        }
        // A child whose id is null fails in the delegate with the childId message; the cache null
        // check also happens there.
        return getBookshelf(cache, child.getId());
    }

    /**
     * gets a bookshelf for a given child. If it does not exist one is created and inserted in cache
     *
     * @param cache   manabook cache
     * @param childId id of the child
     * @return bookshelf
     */
    public static Bookshelf getBookshelf(ManabookCache cache, String childId) {
        // childId is checked before cache, so when both are null the childId message is reported.
        if (childId == null) {
            throw new NullPointerException("childId cannot be null");
        }
        if (cache == null) {
            throw new NullPointerException("cache cannot be null");
        }
        Bookshelf bookshelf;
        try {
            // A missing entry is signalled only by ManabookNotFoundException; the new bookshelf is
            // inserted so later calls for this child return the cached instance instead of a fresh
            // empty one.
            bookshelf = cache.get(childId, Bookshelf.class);
        } catch (ManabookNotFoundException e) {
            bookshelf = new Bookshelf(childId);
            cache.insert(bookshelf);
        }
        return bookshelf;
    }

    /**
     * Deletes bookshelf from cache
     *
     * @param cache manabook cache
     * @param child child
     */
    public static void deleteBookshelf(ManabookCache cache, User child) {
        if (child == null) {
            throw new NullPointerException("child cannot be null");
        }
        deleteBookshelf(cache, child.getId());
    }

    /**
     * Deletes bookshelf from cache
     *
     * @param cache   manabook cache
     * @param childId id of the child
     */
    public static void deleteBookshelf(ManabookCache cache, String childId) {
        if (childId == null) {
            throw new NullPointerException("childId cannot be null");
        }
        if (cache == null) {
            throw new NullPointerException("cache cannot be null");
        }
        try {
            // The lookup sits inside the try so deleting a bookshelf that was never created only
            // logs a warning, making repeated deletes harmless.
            cache.delete(cache.get(childId, Bookshelf.class));
        } catch (ManabookNotFoundException e) {
            Log.w(TAG, "Tried to delete not existing bookshelf for child " + childId);
        }
    }

    /**
     * Updates bookshelf in cache
     *
     * @param cache     manabook cache
     * @param bookshelf bookshelf
     */
    public static void updateBookshelf(ManabookCache cache, Bookshelf bookshelf) {
        if (bookshelf == null) {
            throw new NullPointerException("bookshelf cannot be null");
        }
        if (cache == null) {
            throw new NullPointerException("cache cannot be null");
        }
        cache.update(bookshelf);
    }

}
