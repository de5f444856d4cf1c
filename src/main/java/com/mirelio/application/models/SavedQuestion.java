/*
 * Holds one answered question: its integer answer, medal and level codes, experience points,
 * category, whether it was correct, and an id. The constructor sets all seven fields, and each
 * setter replaces one of them with no checks.
 */
package com.mirelio.application.models;

import com.mirelio.application.utils.MIUtils;

public class SavedQuestion {

    private int answerType;
    private int answerMedalType;
    private int levelType;
    private int expPoints;
    private MIUtils.MIType mi_category;
    private boolean correct;
    private String Id;

    /**
     * Every argument is stored as given, nulls included; the id parameter goes into the field Id.
     */
    public SavedQuestion(int answerType, int answerMedalType, int levelType, int expPoints, MIUtils.MIType mi_category, boolean correct, String id) {
        this.answerType = answerType;
        this.answerMedalType = answerMedalType;
        this.levelType = levelType;
        this.expPoints = expPoints;
        this.mi_category = mi_category;
        this.correct = correct;
        this.Id = id;

    }

    //ANSWER TYPE
    public void setAnswerType(int answerType) {
        this.answerType = answerType;
    }

    public int getAnswerType() {
        return answerType;
    }

    //ANSWER MEDAL TYPE

    public void setAnswerMedalType(int answerMedalType) {
        this.answerMedalType = answerMedalType;
    }

    public int getAnswerMedalType() {
        return answerMedalType;
    }


    //LEVEL TYPE

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public int getLevelType() {
        return levelType;
    }

    //EXPPOINTS
    public void setExpPoints(int expPoints) {
        this.expPoints = expPoints;
    }

    public int getExpPoints() {
        return expPoints;
    }

    //MI CATEGORY

    public void setMiCategory(MIUtils.MIType mi_category) {
        this.mi_category = mi_category;
    }

    public MIUtils.MIType getMiCategory() {
        return mi_category;
    }

    //CORRECT
    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    /**
     * Named getCorrect rather than isCorrect, so callers must use this name.
     */
    public boolean getCorrect() {
        return correct;
    }

    //ID
    public void setId(String id) {
        this.Id = id;
    }

    public String getId() {
        return Id;
    }


}
