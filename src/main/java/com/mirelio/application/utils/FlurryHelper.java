/*
 * Sends analytics events to FlurryAgent and the facts of parent activities to MireLioService. Each
 * public log method packs its details into a String map and goes through logEvent, which does
 * nothing unless BuildConfig.FLURRY_EVENT is on. sendFact instead reuses FactsHelper's categories,
 * build and send, so an activity fact takes the same path as the other facts.
 */
package com.mirelio.application.utils;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.mirelio.application.BuildConfig;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prirevia.manabook.api.models.Fact;
import jp.co.prirevia.manabook.api.models.User;

/**
 * Usage events for Flurry (when BuildConfig.FLURRY_EVENT is on), and the facts of the
 * parent's activities for the server.
 */
public class FlurryHelper {

    private static final String TAG = FlurryHelper.class.getSimpleName();

    private static final String EVENT_MENU = "Menu";
    private static final String EVENT_START_READ_BOOK = "Start_Read_Book";
    private static final String EVENT_END_READ_BOOK = "End_Read_Book";
    private static final String EVENT_DOWNLOAD_BOOK = "Download_Book";
    private static final String EVENT_PROFILE_EDIT = "Profile_Edit";
    private static final String EVENT_ANSWER_ACTIVITY = "Answer_Activity";

    private static final String PARAM_MENU = "menu";
    private static final String PARAM_BOOK = "book";
    private static final String PARAM_CURRENT_PAGE = "current_page";
    private static final String PARAM_PAGE_COUNT = "page_count";
    private static final String PARAM_ACTION = "action";

    private FlurryHelper() {}

    public static void logMenuEvent(Context context, String menu) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_MENU, menu);
        logEvent(EVENT_MENU, params);
    }

    public static void logStartReadBookEvent(Context context, String bookName, int currentPage, int pageCount) {
        logEvent(EVENT_START_READ_BOOK, readingParams(bookName, currentPage, pageCount));
    }

    public static void logEndReadBookEvent(Context context, String bookName, int currentPage, int pageCount) {
        logEvent(EVENT_END_READ_BOOK, readingParams(bookName, currentPage, pageCount));
    }

    public static void logDownloadBookEvent(Context context, String bookName) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_BOOK, bookName);
        logEvent(EVENT_DOWNLOAD_BOOK, params);
    }

    public static void logProfileEditEvent(Context context) {
        // An event without parameters still gets an empty mutable map, because logEvent removes
        // entries from it.
        logEvent(EVENT_PROFILE_EDIT, new HashMap<String, String>());
    }

    /**
     * @param action "Done" or "SaveForLater"
     */
    public static void logAnswerActivityEvent(Context context, String bookTitle, String action) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_BOOK, bookTitle);
        params.put(PARAM_ACTION, action);
        logEvent(EVENT_ANSWER_ACTIVITY, params);
    }

    /**
     * Sends the fact of a parent's activity (an activity question of a book) for a child.
     *
     * @param status 1 when the activity was done, 2 when it was saved for later
     */
    public static void sendFact(Context context, String activityId, User child, int status) {
        // Without a child there is no auth token for the fact, so nothing is built; a fact that
        // fails to build comes back null and FactsHelper.send drops it.
        if (context == null || child == null) {
            return;
        }
        // categories returns a new list each call, so adding the activity category changes no
        // other fact; in parent mode this fact carries both categories.
        List<String> categories = FactsHelper.categories(context);
        categories.add(FactsHelper.CATEGORY_ACTIVITY);
        // The status goes into counter0; no answer, selectable type or option is set, unlike
        // FactsHelper.sendQuestionFact.
        Fact fact = FactsHelper.build(new Fact.Builder()
                .factDate(new Date())
                .factableType(FactsHelper.FACTABLE_QUESTION)
                .factableId(activityId)
                .authToken(child.getAuthToken())
                .factCategories(categories)
                .counter0(status)
                .text(""));
        FactsHelper.send(context, fact);
    }

    /**
     * Page numbers become strings because event parameters are a String-to-String map.
     */
    private static Map<String, String> readingParams(String bookName, int currentPage, int pageCount) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_BOOK, bookName);
        params.put(PARAM_CURRENT_PAGE, String.valueOf(currentPage));
        params.put(PARAM_PAGE_COUNT, String.valueOf(pageCount));
        return params;
    }

    private static void logEvent(String event, Map<String, String> params) {
        // The flag is checked first, so with events off the map is not touched.
        if (!BuildConfig.FLURRY_EVENT) {
            return;
        }
        // Leave out the parameters that have no value
        params.values().removeAll(Collections.singleton((String) null));
        Log.d(TAG, "Flurry event " + event + " " + params);
        // With a null book name, a reading event goes out with only current_page and page_count.
        FlurryAgent.logEvent(event, params);
    }
}
