package com.mirelio.application.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mirelio.application.services.MireLioService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.prirevia.manabook.api.models.Fact;

/**
 * Builds the usage facts (page read, book read, question answered) and hands them to
 * MireLioService, which stores them and sends them when there is a connection.
 */
public class FactsHelper {

    private static final String TAG = FactsHelper.class.getSimpleName();

    static final String FACTABLE_PAGE = "Page";
    static final String FACTABLE_CONTENT = "Content";
    static final String FACTABLE_QUESTION = "Question";

    // A reading session that ended; the statistics only count content facts in this category
    static final String CATEGORY_FINISHED = "finished";
    static final String CATEGORY_ACTIVITY = "activity";
    static final String CATEGORY_PARENT_MODE = "parent_mode";

    // Attempt types given by the callers
    private static final int ATTEMPT_NONE = 0;
    private static final int ATTEMPT_WRONG = 1;
    private static final int ATTEMPT_CORRECT = 2;

    // Fact answers as the statistics read them
    private static final int ANSWER_SKIPPED = -1;
    private static final int ANSWER_WRONG = 0;
    private static final int ANSWER_CORRECT = 1;

    private FactsHelper() {}

    /**
     * Time spent on one page of a book.
     */
    public static void sendPageFact(Context context, Date date, String pageId, int durationMs, String authToken) {
        if (context == null) {
            return;
        }
        Fact fact = build(new Fact.Builder()
                .factDate(date)
                .factableType(FACTABLE_PAGE)
                .factableId(pageId)
                .authToken(authToken)
                .factCategories(categories(context))
                .counter0(durationMs)
                .text(""));
        send(context, fact);
    }

    /**
     * A reading session of a book: its duration and how far the child got.
     */
    public static void sendContentFact(Context context, Date date, String bookId, int durationMs, int currentPage,
                                       int pageCount, String authToken) {
        if (context == null) {
            return;
        }
        List<String> categories = categories(context);
        categories.add(CATEGORY_FINISHED);
        Fact fact = build(new Fact.Builder()
                .factDate(date)
                .factableType(FACTABLE_CONTENT)
                .factableId(bookId)
                .authToken(authToken)
                .factCategories(categories)
                .counter0(durationMs)
                .counter1(currentPage)
                .counter2(pageCount)
                .text(""));
        send(context, fact);
    }

    /**
     * An answer to a question.
     *
     * @param factType       the question level (regular, medium, challenge, activity...), or null
     * @param selectableType the type of the chosen item, e.g. "QuestionOption"
     * @param optionId       the chosen option, null when the question was skipped
     * @param attemptType    0 not attempted (skipped), 1 wrong, 2 correct
     */
    public static void sendQuestionFact(Context context, Date date, String questionId, String factType,
                                        String selectableType, String optionId, String authToken, int attemptType,
                                        String text) {
        if (context == null) {
            return;
        }
        List<String> categories = categories(context);
        if (!TextUtils.isEmpty(factType)) {
            categories.add(factType);
        }
        Fact fact = build(new Fact.Builder()
                .factDate(date)
                .factableType(FACTABLE_QUESTION)
                .factableId(questionId)
                .authToken(authToken)
                .factCategories(categories)
                .selectableType(selectableType)
                .selectableId(optionId)
                .counter0(attemptType)
                .answer(toAnswer(attemptType))
                .text(text));
        send(context, fact);
    }

    /**
     * Categories every fact carries: whether it happened in parent mode.
     */
    static List<String> categories(Context context) {
        List<String> categories = new ArrayList<>();
        if (Preferences.isParentMode(context)) {
            categories.add(CATEGORY_PARENT_MODE);
        }
        return categories;
    }

    /**
     * Builds the fact, or returns null when it lacks what the server requires (an id, a type,
     * an auth token).
     */
    static Fact build(Fact.Builder builder) {
        try {
            return builder.build();
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w(TAG, "Fact not sent: " + e.getMessage());
            return null;
        }
    }

    static void send(Context context, Fact fact) {
        if (fact == null) {
            return;
        }
        Intent intent = new Intent(context, MireLioService.class);
        intent.setAction("createFact");
        intent.putExtra("fact", fact);
        context.startService(intent);
    }

    private static int toAnswer(int attemptType) {
        switch (attemptType) {
            case ATTEMPT_CORRECT:
                return ANSWER_CORRECT;
            case ATTEMPT_WRONG:
                return ANSWER_WRONG;
            case ATTEMPT_NONE:
            default:
                return ANSWER_SKIPPED;
        }
    }
}
