/*
 * Keeps one child's activity counters for a single day: questions shown and answered correctly in
 * four categories, activities finished, questions counted as coming from the child or the parent,
 * and reading time. getId joins the child id with the calendar day of date, so each child gets one
 * record per day. Counters start at zero and change only through the increase methods, which only
 * add. The two totals sum the four category counters. Jackson maps each field to the name in its
 * annotation.
 */
package com.mirelio.application.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirelio.application.utils.MIUtils;

import java.util.Calendar;
import java.util.Date;

import jp.co.prirevia.manabook.api.models.ManabookModel;

public class ChildStats extends ManabookModel {

    @JsonProperty(value = "date", required = true)
    private Date date = new Date();
    @JsonProperty(value = "shown_math_questions", required = true)
    private int shownMathQuestions = 0;
    @JsonProperty(value = "correct_math_questions", required = true)
    private int correctMathQuestions = 0;
    @JsonProperty(value = "shown_musical_questions", required = true)
    private int shownMusicalQuestions = 0;
    @JsonProperty(value = "correct_musical_questions", required = true)
    private int correctMusicalQuestions = 0;
    @JsonProperty(value = "shown_ling_questions", required = true)
    private int shownLingQuestions = 0;
    @JsonProperty(value = "correct_ling_questions", required = true)
    private int correctLingQuestions = 0;
    @JsonProperty(value = "shown_viso_questions", required = true)
    private int shownVisoQuestions = 0;
    @JsonProperty(value = "correct_viso_questions", required = true)
    private int correctVisoQuestions = 0;
    @JsonProperty(value = "activities_done", required = true)
    private int activitiesDone = 0;
    @JsonProperty(value = "parent_questions", required = true)
    private int shownQuestionsParent = 0;
    @JsonProperty(value = "child_questions", required = true)
    private int shownQuestionsChild = 0;
    @JsonProperty(value = "read_time", required = true)
    private long readTimeMillis = 0;
    @JsonProperty(value = "child_id", required = true)
    private String childId;

    /**
     * Leaves childId null and date at the moment of construction; with a null childId, getId
     * starts with the text "null".
     */
    public ChildStats() {

    }

    public ChildStats(String childId, Date date) {

        this.childId = childId;
        this.date = date;
    }

    @Override
    public String getId() {
        // Calendar uses the default time zone, so the day read here depends on the device's zone
        // setting.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Only day, month and year are used, so any time on the same day gives the same id. MONTH
        // is zero-based and no field is zero-padded: child "c1" on day 5 of the third month gives
        // "c1-5-2-" followed by the year.
        return childId + "-" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "-" + String.valueOf(calendar.get(Calendar.MONTH)) + "-" + String.valueOf(calendar.get(Calendar.YEAR));
    }

    public Date getDate() {
        return date;
    }

    public int getShownMathQuestions() {
        return shownMathQuestions;
    }

    public int getShownMusicalQuestions() {
        return shownMusicalQuestions;
    }

    public int getShownLingQuestions() {
        return shownLingQuestions;
    }

    public int getShownVisoQuestions() {
        return shownVisoQuestions;
    }

    public int getActivitiesDone() {
        return activitiesDone;
    }

    public int getShownQuestionsParent() {
        return shownQuestionsParent;
    }

    public int getShownQuestionsChild() {
        return shownQuestionsChild;
    }

    public int getCorrectMathQuestions() {
        return correctMathQuestions;
    }

    public int getCorrectMusicalQuestions() {
        return correctMusicalQuestions;
    }

    public int getCorrectLingQuestions() {
        return correctLingQuestions;
    }

    public int getCorrectVisoQuestions() {
        return correctVisoQuestions;
    }

    /**
     * The correct counter of a category rises only together with its shown counter, so correct
     * never exceeds shown there. A null category makes the switch throw NullPointerException
     * before any counter changes.
     */
    public void increaseAnswer(MIUtils.MIType mi_category, boolean fromChild, boolean isCorrect) {

        // A category other than these four leaves every category counter alone but still counts
        // below, so child plus parent counts can exceed getTotalShownQuestions.
        switch (mi_category) {

            case MI_MATH:

                shownMathQuestions++;
                if (isCorrect)
                    correctMathQuestions++;
                break;

            case MI_LINGUISTIC:
                shownLingQuestions++;
                if (isCorrect)
                    correctLingQuestions++;
                break;

            case MI_VISUAL:

                shownVisoQuestions++;
                if (isCorrect)
                    correctVisoQuestions++;
                break;

            case MI_MUSICAL:

                shownMusicalQuestions++;
                if (isCorrect)
                    correctMusicalQuestions++;
                break;
        }

        // Each call adds exactly one to either the child count or the parent count.
        if (fromChild)
            shownQuestionsChild++;
        else
            shownQuestionsParent++;

    }

    public void increaseDoneActivity() {
        activitiesDone++;
    }

    public void increaseReadTime(long elapsedTime) {
        // The value is added unchanged; no check rejects a negative amount.
        readTimeMillis += elapsedTime;
    }

    public int getTotalShownQuestions() {

        // For example, 3 math and 2 linguistic questions with nothing else give 5.
        return shownLingQuestions + shownMathQuestions + shownMusicalQuestions + shownVisoQuestions;
    }

    public int getTotalCorrectQuestions() {

        return correctLingQuestions + correctMathQuestions + correctMusicalQuestions + correctVisoQuestions;
    }

    public long getReadTimeMillis() {

        return readTimeMillis;
    }

}
