package com.mirelio.application.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.User;

/**
 * This questions selector works like this:
 * Before & After suggestions are used only when a parent is present.
 * Basic and Regular questions are picked so that no two of them share a page.
 * Medium is used when available, and Advanced only together with Medium.
 * Questions are picked randomly, weighted by their views.
 */

public class QuestionSelector {
    public static final String CONS_SUGGESTION_BEFORE = "BEFORE";
    public static final String CONS_SUGGESTION_AFTER = "AFTER";
    public static final String CONS_QUESTION_MEDIUM = "MEDIUM";
    public static final String CONS_QUESTION_CHALLENGE = "ADVANCED";

    private final User mUser;
    private final List<Question> mQuestions;

    private final RandomQuestionCollection mBeforeSuggestions;
    private final RandomQuestionCollection mAfterSuggestions;
    private final RandomQuestionCollection mBasicQuestions;
    private final RandomQuestionCollection mRegularQuestions;
    private final RandomQuestionCollection mAdvancedQuestions;
    private final RandomQuestionCollection mMediumQuestions;
    private final RandomQuestionCollection mKinestheticQuestions;

    private final Random mRandom;
    private final Map<String, Question> mResult;
    private final Set<String> mPageIds = new HashSet<>();

    private static final int RETRIES = 50;
    private boolean mWithParent = false;

    public QuestionSelector(User pUser, List<Question> pQuestions, boolean isLogged) {
        // Null arguments fail here rather than on first use.
        if (pQuestions == null) throw new NullPointerException();
        if (pUser == null) throw new NullPointerException();
        mUser = pUser;

        mQuestions = pQuestions;
        mWithParent = isLogged;

        List<Question> beforeSuggestions = new ArrayList<>();
        List<Question> afterSuggestions = new ArrayList<>();
        List<Question> basicQuestions = new ArrayList<>();
        List<Question> regularQuestions = new ArrayList<>();
        List<Question> challengeQuestions =  new ArrayList<>();
        List<Question> mediumQuestions =  new ArrayList<>();
        List<Question> kinestheticQuestions =  new ArrayList<>();

        // Only downloaded questions count, and the first matching test decides the bucket. A
        // before or after suggestion or activity is never classed as basic, and whatever matches
        // nothing ends up in the kinesthetic bucket.
        for (Question question : mQuestions) {
            if (!question.isDownloaded()) {
                continue;
            }

            if (question.isBefore() && (question.isSuggestion() || question.isActivity())) {
                beforeSuggestions.add(question);
            } else if (question.isAfter() && (question.isSuggestion() || question.isActivity())) {
                afterSuggestions.add(question);
            } else if (question.isBasic()) {
                basicQuestions.add(question);
            } else if (question.isRegular()) {
                regularQuestions.add(question);
            } else if (question.isMedium()) {
                mediumQuestions.add(question);
            } else if (question.isChallenge()) {
                challengeQuestions.add(question);
            } else {
                kinestheticQuestions.add(question);
            }
        }

        mBeforeSuggestions = new RandomQuestionCollection(beforeSuggestions);
        mAfterSuggestions = new RandomQuestionCollection(afterSuggestions);
        mBasicQuestions = new RandomQuestionCollection(basicQuestions);
        mRegularQuestions = new RandomQuestionCollection(regularQuestions);
        mAdvancedQuestions = new RandomQuestionCollection(challengeQuestions);
        mMediumQuestions = new RandomQuestionCollection(mediumQuestions);
        mKinestheticQuestions = new RandomQuestionCollection(kinestheticQuestions);

        mRandom = new Random();
        mResult = new HashMap<>();
    }

    /**
     * mResult and mPageIds persist between calls. A second call overwrites the fixed keys and adds
     * basic and regular picks only on pages still unused.
     */
    public Map<String, Question> getQuestions() {
        if (mWithParent) {
            Question before = mBeforeSuggestions.getNext();
            if (before != null) {
                mResult.put(CONS_SUGGESTION_BEFORE, before);
            }

            Question after = mAfterSuggestions.getNext();
            if (after != null) {
                mResult.put(CONS_SUGGESTION_AFTER, after);
            }
        }

        // Basic questions are drawn first, so their pages take precedence over regular ones.
        mResult.putAll(selectNonSamePageQuestions(mBasicQuestions, 3));
        mResult.putAll(selectNonSamePageQuestions(mRegularQuestions, 3));

        Question medium = mMediumQuestions.getNext();
        if (medium != null) {
            mResult.put(CONS_QUESTION_MEDIUM, medium);
        } else {
            // Without a medium question, an advanced question is never picked.
            return mResult;
        }

        Question advanced = mAdvancedQuestions.getNext();
        if (advanced != null) {
            mResult.put(CONS_QUESTION_CHALLENGE, advanced);
        }

        return mResult;
    }

    /**
     * Selects up to pCount questions that share no page with each other nor with those selected
     * before, keyed by one of their page ids.
     * @param pRamdomQuestionCollection
     * @param pCount
     * @return
     */
    private Map<String, Question> selectNonSamePageQuestions(RandomQuestionCollection pRamdomQuestionCollection, int pCount) {
        Map<String, Question> r = new HashMap<>();

        int tries = 0;
        // Every draw counts toward the 50 tries, successes included, so fewer than pCount
        // questions can come back. An empty collection yields an empty map after 50 null draws.
        while (tries < RETRIES && r.size() < pCount) {
            Question question = pRamdomQuestionCollection.getNext();

            if (question == null) {
                tries++;
                continue;
            }

            // If the question is already in the result increase tries and go to next loop.
            if (r.containsValue(question)) {
                tries++;
                continue;
            }
            // If a page is already in the result increase tries and go to next loop.
            if (!Collections.disjoint(question.getPageIds(), mPageIds)) {
                tries++;
                continue;
            }

            r.put(getRandomPageId(question.getPageIds()), question);
            mPageIds.addAll(question.getPageIds());
            tries++;
        }

        return r;
    }

    private String getRandomPageId(List<String> pIds) {
        if (pIds.isEmpty()) {
            return null;
        } else {
            return pIds.get(mRandom.nextInt(pIds.size()));
        }
    }

    /** {@link RandomQuestionCollection} offers to get one of $list randomly weighted
     * by its views.
     * This class is not thread safe.
     */
    private static class RandomQuestionCollection {
        private final List<Question> mList;
        private NavigableMap<Double, Question> mMap = new TreeMap<>();
        private final Random mRandom;
        private final double mTotal;
        private double mMax;

        public RandomQuestionCollection(List<Question> list) {
            mRandom = new Random();
            mList = list;
            mTotal = calculateTotal(mList);
            createMap(mTotal, mList);
        }

        /**
         * Draws are with replacement, so the same question can come back on successive calls.
         */
        public Question getNext() {
            if (mMap.isEmpty()) {
                return null;
            } else {
                double r = mRandom.nextDouble() * mMax;
                // nextDouble is below 1, so r stays below the last key and ceilingEntry always
                // finds one. In the example, r ≤ 5 picks the unviewed question about 48% of the
                // time. If all views are 0, each weight is 1 and picks are uniform.
                return mMap.ceilingEntry(r).getValue();
            }
        }

        private double calculateTotal(List<Question> list) {
            double result = 0;
            for (Question question : list) {
                // It is not necessary to calculate the weight of the question
                // because we know that zero-views-questions
                // have priority: they weigh the most.
                result += question.getViews();
            }

            return result;
        }

        private void createMap(double total, List<Question> list) {
            mMax = 0;

            for (Question question : list) {
                // Fewer views weigh more. A viewed question gets total/views, and an unviewed one
                // gets total + 1, more than any question with at least one view. Views of 0, 1 and
                // 3 give a total of 4, weights of 5, 4 and 4/3, and keys of 5, 9 and about 10.33.
                double weight = question.getViews() > 0 ? total / question.getViews() : total + 1;
                mMax += weight;
                mMap.put(mMax, question);
            }
        }
    }
}
