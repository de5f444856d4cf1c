/*
 * Orders books by bundle id in ascending order, with each id parsed as an integer; an id that is
 * not numeric makes parseInt throw NumberFormatException.
 */
package com.mirelio.application.comparators;

import java.util.Comparator;

import jp.co.prirevia.manabook.api.models.Book;

public class BookDateComparator implements Comparator<Book> {

    @Override
    public int compare(Book book, Book book2) {
        return Integer.parseInt(book.getBundleId()) - Integer.parseInt(book2.getBundleId());
    }
}
