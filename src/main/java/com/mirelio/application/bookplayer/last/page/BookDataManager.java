/*
 * Sorts a book's raw questions once, in the constructor, into three lists. Basic or activity
 * questions become activity records, tooltip questions become tips, and other questions that have
 * categories and are neither kinesthetic nor suggestions become plain questions. The getters
 * return these lists themselves, so callers share and can change the manager's state.
 */
package com.mirelio.application.bookplayer.last.page;

import android.util.Log;

import com.mirelio.application.models.BookActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Question;

public class BookDataManager implements Serializable {

    /**
     * Kept as passed in; the constructor replaces this initial empty list.
     */
    private List<Question> rawQuestions = new ArrayList<Question>();
    private List<Question> questions = new ArrayList<Question>();
    private List<Question> tips = new ArrayList<Question>();
    private ArrayList<BookActivity> activities = new ArrayList<BookActivity>();
    private Book book;

    public BookDataManager(List<Question> questions, Book book){
        this.book = book;
        this.rawQuestions = questions;

        // An empty raw list skips sorting, so all three lists stay empty and doesBookHasTips
        // returns false.
        if (rawQuestions.size() > 0) {
            clasifyQuestions();
        }
        Log.i("BOOKINFOSETTER", "BookDataManager");
        printList(activities);
    }

    private void clasifyQuestions(){
        for (Question raw: rawQuestions) {
            // The check order decides the list. A basic or activity question becomes only an
            // activity even if its type is tooltip. Each question lands in at most one list, and
            // questions that fail every check are dropped.
            if(raw.isBasic() || raw.isActivity()){
                BookActivity bookActivity = new BookActivity(raw.getId());
                bookActivity.setBookTitle(book.getName());
                bookActivity.setBookId(book.getId());
                // Basic questions use their title as the description and the book name as the
                // activity title. Activity questions use their own description and title.
                if (raw.isBasic()){
                    bookActivity.setDescription(raw.getTitle());
                    bookActivity.setActivityTitle(book.getName());
                }else {
                    bookActivity.setDescription(raw.getDescription());
                    bookActivity.setActivityTitle(raw.getTitle());
                }

                activities.add(bookActivity);

            }else if(raw.getMeta().getQuestionType().equals("tooltip")) {
                tips.add(raw);
            }else if (!raw.isKinesthetic() && !raw.isSuggestion() && raw.getCategories().size() > 0){
                questions.add(raw);
            }
        }
    }

    public boolean doesBookHasTips(){
        return (tips.size() > 0);
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public ArrayList<BookActivity> getActivities() {
        return activities;
    }

    public List<Question> getTips() { return tips; }

    /**
     * Logs each activity's fields for debugging; the cover page is reported only as null or
     * present.
     */
    public static void printList(List<BookActivity> list){
        for (BookActivity bookActivity: list) {
            Log.i("BOOKINFOSETTER", "ACTIVITY ID = " + bookActivity.getId());
            Log.i("BOOKINFOSETTER", "ACTIVITY TITLE = " + bookActivity.getActivityTitle());
            Log.i("BOOKINFOSETTER", "ACTIVITY DESCRIPTION = " + bookActivity.getDescription());
            Log.i("BOOKINFOSETTER", "ACTIVITY STATUS = " + bookActivity.getActivityStatus());
            Log.i("BOOKINFOSETTER", ((bookActivity.getBookCoverPage() == null) ? "NULL COVER PAGE" : "HAS A COVER PAGE"));
            Log.i("BOOKINFOSETTER", "---------------------------------------------------");
        }
    }

}
