/*
 * JSON-mapped shelf for one child, identified by the child id. It holds book ids, favorite book
 * ids, ratings per book, and recording paths keyed by book id and then by locale. Every add or
 * change of a favorite and every rating calls ChildResourceData's increaseUnlockable with
 * RATE_ACTION. Unknown JSON keys are ignored rather than failing deserialization.
 */
package com.mirelio.application.models;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirelio.application.utils.ChildResourceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Bookshelf extends ManabookModel {

    @JsonProperty(required = true, value = "child_id")
    private String childId;

    @JsonProperty(required = true, value = "book_ids")
    private List<String> bookIds;

    @JsonProperty(required = true, value = "favorites")
    private List<String> favorites;

    @JsonProperty(required = true, value = "ratings")
    private Map<String, Integer> ratings;

    //Recording paths of each book
    @JsonProperty(required = true, value = "book_recordings_paths")
    private Map<String, Map<String, String>> recordingsPaths;

    /**
     * Starts with empty, mutable collections, so every accessor works before any JSON fills the
     * fields.
     */
    public Bookshelf() {
        bookIds = new ArrayList<>();
        favorites = new ArrayList<>();
        ratings = new ArrayMap<>();
        recordingsPaths = new HashMap<>();
    }

    /**
     * A null child id throws, so a shelf built this way always has a non-null getId.
     */
    public Bookshelf(String childId) {
        this();
        if(childId == null)
            throw new NullPointerException();
        this.childId = childId;
    }

    @Override
    public @NonNull String getId() {
        return this.childId;
    }

    public String getChildId(){
        return childId;
    }

    /**
     * Returns a read-only view, so callers see later additions but must change the list through
     * addBook and delBook.
     */
    public List<String> getBookIds(){
        return Collections.unmodifiableList(bookIds);
    }

    /**
     * Stores the given list itself, without removing duplicates.
     */
    public void setBooksIds(List<String> bookIds) {
        this.bookIds = bookIds;
    }

    /**
     * Adding an id that is already present does nothing, so addBook keeps the ids unique.
     */
    public void addBook(String bookId) {
        if(bookId == null)
            throw new NullPointerException();
        if(!bookIds.contains(bookId))
            bookIds.add(bookId);
    }

    public void addBook(Book book) {
        if(book == null)
            throw new NullPointerException();
        this.addBook(book.getId());
    }

    /**
     * Returns true only when the id was present and has been removed.
     */
    public boolean delBook(String bookId) {
        if(bookId == null)
            throw new NullPointerException();
        if(bookIds.contains(bookId)){
            bookIds.remove(bookId);
            return true;
        }
        return false;
    }

    public boolean delBook(Book book) {
        if(book == null)
            throw new NullPointerException();
        return this.delBook(book.getId());
    }

    public boolean hasBook(String bookId) {
        return bookIds.contains(bookId);
    }

    /**
     * A null book throws when its id is read.
     */
    public boolean hasBook(Book book) {
        return this.hasBook(book.getId());
    }

    /**
     * Returns null when the book has no recordings or none for that locale.
     */
    public String getRecordingPath(String bookId, String locale) {
        String result = null;
        Map<String,String> recordings = recordingsPaths.get(bookId);
        if(recordings != null){
            result = recordings.get(locale);
        }
        return result;
    }

    /**
     * Creates the book's locale map on first use. A second path for the same book and locale
     * replaces the first.
     */
    public void addRecording(String bookId, String locale, String path) {
        Map<String,String> recordings = recordingsPaths.get(bookId);
        if(recordings == null){
            recordings = new HashMap<String, String>();
            recordingsPaths.put(bookId, recordings);
        }
        recordings.put(locale, path);
    }

    public boolean isFavorite(String bookId) {
        return favorites.contains(bookId);
    }

    /**
     * The counter call comes before the null check, so a null id still counts. Duplicates are not
     * checked here, only in setFavorite.
     */
    public void addFavorite(String bookId) {
        // FIXME notify the resource unlocked
        ChildResourceData.getInstance().increaseUnlockable(ChildResourceData.RATE_ACTION);
        if(bookId != null)
            favorites.add(bookId);
    }

    public void removeFavorite(String bookId) {
        if(favorites.contains(bookId))
            favorites.remove(bookId);
    }

    /**
     * Adds only when the book is not yet a favorite, so this path never duplicates an id. Removing
     * a book that is not a favorite does nothing.
     */
    public void setFavorite(String bookId, boolean isFavorite) {
        if(isFavorite && !this.isFavorite(bookId))
            this.addFavorite(bookId);
        else if(!isFavorite)
            this.removeFavorite(bookId);
    }

    public void toggleFavorite(String bookId) {
        this.setFavorite(bookId, !this.isFavorite(bookId));
    }

    /**
     * Replaces any earlier rating for the book, and each call counts again.
     */
    public void setRating(String bookId, int rating) {
        // FIXME notify the resource unlocked
        ChildResourceData.getInstance().increaseUnlockable(ChildResourceData.RATE_ACTION);
        ratings.put(bookId, rating);
    }

    /**
     * Returns 0 for a book with no rating.
     */
    public int getRating(String bookId) {
        if(ratings.containsKey(bookId))
            return ratings.get(bookId);
        return 0;
    }
}
