/*
 * Data model for one activity tied to a book, mapped to JSON with snake_case keys through Jackson
 * annotations, plus a cover image held in memory. Its identity, through getId, is the question id.
 * Its progress is one of three Status values and starts as PENDING.
 */
package com.mirelio.application.models;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jp.co.prirevia.manabook.api.models.ManabookModel;

public class BookActivity extends ManabookModel {

    @JsonProperty("book_id")
    private String bookId;

    @JsonProperty("book_title")
    private String bookTitle  = "";

    @JsonProperty("activity_title")
    private String activityTitle = "";

    @JsonProperty("activity_desc")
    private String description = "";

    @JsonProperty("question_id")
    private String questionId;

    /**
     * Stays PENDING unless it is set or read from activity_status.
     */
    @JsonProperty("activity_status")
    private Status status = Status.PENDING;

    /**
     * Never read from or written to JSON, so the cover exists only in memory and stays null until
     * setBookCoverPage is called.
     */
    @JsonIgnore
    private Bitmap bookCoverPage;

    public enum Status {
        PENDING(0),
        DONE(1),
        NOT_INTERESTED(2);

        private int id;

        /**
         * Each status carries a numeric id: PENDING 0, DONE 1, NOT_INTERESTED 2.
         */
        Status (int id) {
            this.id = id;
        }
    }
    /**
     * Leaves questionId, and so getId, null until JSON or the other constructor supplies it.
     */
    public BookActivity(){}

    public BookActivity(String questionId){
        this.questionId = questionId;
    }

    /**
     * Identity comes from the question, not the book, so two activities with the same questionId
     * share an id.
     */
    @Override
    public String getId() {
        return this.questionId;
    }

    /*** Getters and setters ****/
    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public String getActivityTitle() {
        return activityTitle;
    }

    public void setActivityTitle(String activityTitle) {
        this.activityTitle = activityTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Status getActivityStatus() {
        return status;
    }

    public void setActivityStatus(Status status) {
        this.status = status;
    }

    public void setBookCoverPage(Bitmap bitmap) {
        this.bookCoverPage = bitmap;
    }

    public Bitmap getBookCoverPage() {
        return bookCoverPage;
    }
}
