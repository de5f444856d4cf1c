/*
 * Sorts books by name, with favourites of the given bookshelf grouped first. A favourite's name
 * gets a "0" prefix before a plain String comparison.
 */
package com.mirelio.application.comparators;

import com.mirelio.application.models.Bookshelf;

import java.util.Comparator;

import jp.co.prirevia.manabook.api.models.Book;

public class BookComparator implements Comparator<Book> {

    final Bookshelf mBookshelf;

    public BookComparator(Bookshelf bookshelf) {
        // A null shelf is rejected at construction, so compare can ask about favourites without
        // checking for null.
        if (bookshelf == null) {
            throw new NullPointerException();
        }

        mBookshelf = bookshelf;
    }

    @Override
    public int compare(Book lhs, Book rhs) {
        String lhsName = lhs.getName();
        String rhsName = rhs.getName();

        // Example: favourite "Zoo" becomes "0Zoo", which sorts before a plain "Apple" because '0'
        // comes before any letter.
        if (mBookshelf.isFavorite(lhs.getId())) {
            lhsName = "0" + lhsName;
        }
        if (mBookshelf.isFavorite(rhs.getId())) {
            rhsName = "0" + rhsName;
        }

        return lhsName.compareTo(rhsName);
    }
}
