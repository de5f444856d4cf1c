/*
 * Orders categories by their name in the locale given at construction. Names are compared with
 * String.compareTo, so the order follows character codes, not locale collation.
 */
package com.mirelio.application.comparators;

import java.util.Comparator;
import java.util.Locale;

import jp.co.prirevia.manabook.api.models.Category;

public class NameComparator implements Comparator<Category> {

    Locale locale;

    public NameComparator(Locale locale) {
        this.locale = locale;
    }

    @Override
    public int compare(Category categoryOne, Category categoryTwo) {
        return categoryOne.getName(locale).compareTo(categoryTwo.getName(locale));
    }
}
