/*
 * Checks the two comparators a shelf row uses, and the row order they give when applied in turn:
 * first by bundle, then by status, then reversed. The final order depends on Collections.sort
 * being stable, so the status sort keeps the bundle order within each status.
 */
package com.mirelio.application.bookshelf;

import com.mirelio.application.comparators.BookDateComparator;
import com.mirelio.application.comparators.BookStatusComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.manabook.api.converter.ManabookMapper;
import jp.co.prirevia.manabook.api.models.Book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The order of the books in a bookshelf row (BookshelfFragment.updateBooks): by bundle, then
 * downloaded books after the others, then reversed.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfSortTest {

    @Test
    public void aRowShowsDownloadedBooksFirstThenTheNewestBundles() throws Exception {
        // "9" sorts before "10", an order that plain string comparison would reverse.
        assertTrue(new BookDateComparator().compare(book("9", "NEW"), book("10", "NEW")) < 0);
        assertTrue(new BookStatusComparator().compare(book("1", "NEW"), book("2", "DOWNLOADED")) < 0);
        assertTrue(new BookStatusComparator().compare(book("2", "DOWNLOADED"), book("1", "NEW")) > 0);
        // NEW and FAILED tie, so only DOWNLOADED is set apart from the rest.
        assertEquals(0, new BookStatusComparator().compare(book("1", "NEW"), book("2", "FAILED")));

        List<Book> row = new ArrayList<>();
        for (String[] book : new String[][]{{"1", "DOWNLOADED"}, {"3", "NEW"}, {"10", "DOWNLOADED"}, {"4", "FAILED"}}) {
            row.add(book(book[0], book[1]));
        }
        // Trace: 1, 3, 10, 4 becomes 1, 3, 4, 10 by bundle; the stable status sort gives 3, 4 then
        // 1, 10; reversing gives 10, 1, 4, 3.
        Collections.sort(row, new BookDateComparator());
        Collections.sort(row, new BookStatusComparator());
        Collections.reverse(row);
        List<String> bundles = new ArrayList<>();
        for (Book book : row) {
            bundles.add(book.getBundleId());
        }
        assertEquals("[10, 1, 4, 3]", bundles.toString());
    }

    @Test
    public void twoDownloadedBooksKeepTheirBundleOrder() throws Exception {
        assertEquals(0, new BookStatusComparator().compare(book("1", "DOWNLOADED"), book("2", "DOWNLOADED")));
    }

    private static Book book(String bundle, String status) throws Exception {
        // The id is the bundle prefixed with "b", so each book's id differs from the bundle id the
        // test reads back.
        return new ManabookMapper().readValue("{\"id\":\"b" + bundle + "\",\"content_bundle_id\":\"" + bundle
                + "\",\"status\":\"" + status + "\"}", Book.class);
    }
}
