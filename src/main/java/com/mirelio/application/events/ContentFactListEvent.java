/*
 * Wraps a list of Fact objects. The constructor keeps the given list reference without copying it,
 * and the getter returns that same list.
 */
package com.mirelio.application.events;

import java.util.List;

import jp.co.prirevia.manabook.api.models.Fact;

public class ContentFactListEvent {
    private final List<Fact> factList;

    public ContentFactListEvent(List<Fact> factList) {
        this.factList = factList;
    }

    public List<Fact> getFactList() {
        return factList;
    }
}
