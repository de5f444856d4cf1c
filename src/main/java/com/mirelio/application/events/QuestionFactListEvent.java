/*
 * Wraps a list of Fact objects. The constructor stores the reference as is, and getFactList
 * returns that same list.
 */
package com.mirelio.application.events;

import java.util.List;

import jp.co.prirevia.manabook.api.models.Fact;

public class QuestionFactListEvent {
    private final List<Fact> factList;

    public QuestionFactListEvent(List<Fact> factList) {
        this.factList = factList;
    }

    public List<Fact> getFactList() {
        return factList;
    }
}
