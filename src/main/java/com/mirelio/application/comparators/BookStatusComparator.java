/*
 * Separates books only by download state. A downloaded book compares greater than one that is not,
 * so an ascending sort puts downloaded books last. Every other pair compares equal, so a stable
 * sort keeps their order.
 */
package com.mirelio.application.comparators;

import java.util.Comparator;

import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;

public class BookStatusComparator implements Comparator<Book> {

    @Override
    public int compare(Book book, Book book2) {

        if (book.getStatus() == ManabookModel.Status.DOWNLOADED && book2.getStatus() != ManabookModel.Status.DOWNLOADED) {
            return 1;
        }
        else if (book2.getStatus() == ManabookModel.Status.DOWNLOADED && book.getStatus() != ManabookModel.Status.DOWNLOADED) {
            return -1;
        }

        return 0;
    }
}
