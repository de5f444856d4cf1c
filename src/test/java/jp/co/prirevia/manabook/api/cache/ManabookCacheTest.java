/*
 * Stores models parsed from JSON fixtures in a ManabookCache and reads them back by id and through
 * the per-type lists. It also checks deletion, attachments guarded by an MD5 checksum, and that a
 * stored attachment leaves no file open. setUp opens the cache "kidintdb" on the Robolectric
 * application before each test, and tearDown closes it afterwards.
 */
package jp.co.prirevia.manabook.api.cache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import jp.co.prirevia.manabook.api.converter.ManabookMapper;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ListResponse;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * ManabookCache as the app uses it, through the Couchbase Lite replacement in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ManabookCacheTest {

    /**
     * Fixture book with id "7", a meta author, two pages, one question id "31" and a cover image
     * "700" whose resource carries a file url.
     */
    private static final String BOOK = "{\"id\":\"7\",\"name\":\"The Fox\",\"description\":\"A fox\","
            + "\"category_ids\":[\"age_tier_2\"],\"question_ids\":[\"31\"],\"updated_at\":\"2017-05-01T10:00:00Z\","
            + "\"meta\":{\"author\":\"Ana\"},\"pages\":[{\"id\":\"71\",\"subtitle\":\"One\"},{\"id\":\"72\",\"subtitle\":\"Two\"}],"
            + "\"cover_image\":{\"id\":\"700\",\"resource\":{\"id\":\"700\",\"file\":{\"url\":\"http://localhost/f/700\"}}}}";

    /**
     * A single mapper turns the JSON fixtures into model objects, so every test goes through the
     * same parsing the app uses.
     */
    private ManabookMapper mMapper = new ManabookMapper();
    private ManabookCache mCache;

    @Before
    public void setUp() {
        mCache = ManabookCache.getCache(RuntimeEnvironment.getApplication(), "kidintdb");
    }

    @After
    public void tearDown() {
        // Pairs with getCache in setUp, so every test closes the cache it opened.
        ManabookCache.closeCache(mCache);
    }

    @Test
    public void bookIsStoredAndReadBackWithItsPages() throws Exception {
        // The book goes in as a parsed model and comes back by id with its nested meta, pages,
        // question ids and cover image. getPage(1) is the second page, "Two".
        mCache.upsert(mMapper.readValue(BOOK, Book.class));

        Book book = mCache.get("7", Book.class);
        assertEquals("The Fox", book.getName());
        assertEquals("Ana", book.getMeta().getAuthor());
        assertEquals(2, book.getPageCount());
        assertEquals("Two", book.getPage(1).getSubtitle());
        assertEquals("31", book.getQuestionIds().get(0));
        assertEquals("700", book.getCoverImage().getId());
    }

    @Test
    public void viewsCountEachTypeApart() throws Exception {
        mCache.upsert(mMapper.readValue(BOOK, Book.class));
        // Only the top-level id changes. The text "id":"7" followed by a closing quote does not
        // occur inside "71", "72" or "700", so the pages and cover keep their ids, and the cache
        // holds books "7" and "8".
        mCache.upsert(mMapper.readValue(BOOK.replace("\"id\":\"7\"", "\"id\":\"8\""), Book.class));
        mCache.upsert(mMapper.readValue("{\"id\":\"5\",\"first_name\":\"Lu\"}", User.class));

        // Two books and one user are stored. getBooks gives 2 and getChildren gives 1, so each
        // list holds only its own model type.
        List<Book> books = mCache.getBooks();
        assertEquals(2, books.size());
        List<User> children = mCache.getChildren();
        assertEquals(1, children.size());
        assertEquals("Lu", children.get(0).getFirstName());
    }

    @Test
    public void deletedModelIsNotFound() throws Exception {
        Book book = mMapper.readValue(BOOK, Book.class);
        mCache.upsert(book);
        // After delete, get by id throws ManabookNotFoundException instead of returning a model,
        // and the book list is empty again.
        mCache.delete(book);
        try {
            mCache.get("7", Book.class);
            fail("deleted book was found");
        } catch (ManabookNotFoundException expected) {
        }
        assertTrue(mCache.getBooks().isEmpty());
    }

    @Test
    public void attachmentWithAWrongChecksumIsRefused() throws Exception {
        Book book = mMapper.readValue(BOOK, Book.class);
        byte[] data = "cover".getBytes(StandardCharsets.UTF_8);
        // This checksum is not the MD5 of the data. setAttachment must throw ManabookException,
        // and checkResourceChecksum must then report false. After that, the real MD5 from md5Of is
        // accepted and verifies.
        String md5 = "00000000000000000000000000000000";
        try {
            mCache.setAttachment(book, book.getCoverImage(), md5, new ByteArrayInputStream(data));
            fail("a wrong checksum was accepted");
        } catch (ManabookException expected) {
        }
        assertFalse(mCache.checkResourceChecksum(book, book.getCoverImage(), md5));

        String right = md5Of(data);
        mCache.setAttachment(book, book.getCoverImage(), right, new ByteArrayInputStream(data));
        assertTrue(mCache.checkResourceChecksum(book, book.getCoverImage(), right));
    }

    @Test
    public void storedAttachmentLeavesNoFileOpen() throws Exception {
        Book book = mMapper.readValue(BOOK, Book.class);
        byte[] data = "cover".getBytes(StandardCharsets.UTF_8);
        mCache.setAttachment(book, book.getCoverImage(), md5Of(data), new ByteArrayInputStream(data));

        String stored = mCache.getFileAttachment(book, book.getCoverImage()).getCanonicalPath();
        // Lists this process's open file descriptors through the Linux /proc/self/fd directory and
        // compares each one's canonical path with the stored attachment's path. The test therefore
        // needs a host that has /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("the stored file is still open", stored.equals(fd.getCanonicalPath()));
        }
    }

    @Test
    public void serverDataWithoutFileUrlsLocaleOrPaginationIsReadPlainly() throws Exception {
        // A resource with an id but no "file" object. It is used for the voice and image of both
        // the question and its option, so none of them should report voice or image.
        String noFile = "{\"id\":\"90\",\"resource\":{\"id\":\"90\"}}";
        mCache.upsert(mMapper.readValue("{\"id\":\"31\",\"voice_audio\":" + noFile + ",\"illustration_image\":" + noFile
                + ",\"question_options\":[{\"id\":\"32\",\"voice_audio\":" + noFile + ",\"illustration_image\":" + noFile + "}]}",
                Question.class));
        mCache.upsert(mMapper.readValue("{\"id\":\"5\",\"first_name\":\"Lu\",\"meta\":{\"preferred_locale\":\"es\"}}", User.class));

        Question question = mCache.get("31", Question.class);
        assertFalse(question.hasVoice() || question.hasImage());
        assertFalse(question.getOptions().get(0).hasVoice() || question.getOptions().get(0).hasImage());
        // The user's meta preferred_locale "es" comes back from getLocale as new Locale("es").
        assertEquals(new Locale("es"), mCache.get("5", User.class).getLocale());
        // A count of 0 with an empty response still yields 1 page, not 0.
        assertEquals(1, mMapper.readValue("{\"count\":0,\"response\":[]}", ListResponse.class).getNumPages());
    }

    /**
     * Lowercase hex MD5, two digits per byte, 32 characters in all. A byte of -1 formats as "ff",
     * the same form the checksum arguments use.
     */
    private static String md5Of(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
