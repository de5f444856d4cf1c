package com.mirelio.application.services;

import android.app.Application;
import android.content.Intent;

import com.mirelio.application.Host;
import com.mirelio.application.events.BookDownloadFailedEvent;
import com.mirelio.application.events.BookDownloadedEvent;
import com.mirelio.application.events.BooksSyncEvent;
import com.mirelio.application.events.ChildCreatedEvent;
import com.mirelio.application.events.ChildDeletedEvent;
import com.mirelio.application.events.ChildUpdatedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.QuestionFactListEvent;
import com.mirelio.application.events.RegisterSuccessEvent;
import com.mirelio.application.utils.Preferences;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookDuplicateResourceException;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookUnauthorizedException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Fact;
import jp.co.prirevia.manabook.api.models.User;
import manabook.backend.ManabookBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's own service actions against the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /** What the services post on the bus */
    public static class Recorder {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(Object event) {
            events.add(event);
        }

        <T> T last(Class<T> type) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (type.isInstance(events.get(i))) {
                    return type.cast(events.get(i));
                }
            }
            return null;
        }
    }

    private final Recorder mRecorder = new Recorder();
    private Application mApp;
    private ManabookBackend mBackend;
    private String mEmail;

    @Before
    public void setUp() throws Exception {
        mBackend = Host.backend();
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
        EventBus.getInstance().register(mRecorder);
        mEmail = "parent" + System.nanoTime() + "@example.com";
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(mRecorder);
    }

    private void run(Class<?> service, String action, Map<String, Object> extras) throws Exception {
        Intent intent = new Intent(mApp, service).setAction(action);
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            if (extra.getValue() instanceof String) {
                intent.putExtra(extra.getKey(), (String) extra.getValue());
            } else if (extra.getValue() instanceof Long) {
                intent.putExtra(extra.getKey(), (Long) extra.getValue());
            } else {
                intent.putExtra(extra.getKey(), (java.io.Serializable) extra.getValue());
            }
        }
        mApp.startService(intent);
        Host.pump();
    }

    private static Map<String, Object> extras(Object... pairs) {
        Map<String, Object> extras = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            extras.put((String) pairs[i], pairs[i + 1]);
        }
        return extras;
    }

    private void register(String email, String username) throws Exception {
        run(MireLioService.class, "register", extras("email", email, "username", username, "firstName", "Ana",
                "lastName", "", "password", "secret123", "passwordConfirmation", "secret123", "country", "ES", "lang", "es"));
    }

    private void signUpAndIn() throws Exception {
        register(mEmail, mEmail);
        run(MireLioService.class, "firstTimeLogin", extras("username", mEmail, "password", "secret123"));
    }

    @Test
    public void registerThenSignIn() throws Exception {
        register(mEmail, "ana" + System.nanoTime());
        assertNotNull(mRecorder.last(RegisterSuccessEvent.class));

        run(MireLioService.class, "firstTimeLogin", extras("username", mEmail, "password", "secret123"));

        assertNotNull(Preferences.getAuthToken(mApp));
        assertFalse(Preferences.isFirstLogin(mApp));
        assertEquals(mEmail, Preferences.getUserEmail(mApp));
    }

    @Test
    public void wrongPasswordAndTakenEmailReachTheBus() throws Exception {
        register(mEmail, "ana" + System.nanoTime());
        run(MireLioService.class, "firstTimeLogin", extras("username", mEmail, "password", "wrong-password"));
        assertNotNull(mRecorder.last(ManabookUnauthorizedException.class));
        assertTrue(Preferences.isFirstLogin(mApp));

        register(mEmail, "other" + System.nanoTime());
        assertNotNull(mRecorder.last(ManabookDuplicateResourceException.class));
    }

    @Test
    public void childrenAreCreatedUpdatedAndDeleted() throws Exception {
        signUpAndIn();
        run(MireLioService.class, "createChild", extras("firstName", "Lu", "lastName", "", "birthDay",
                new Date(1500000000000L).getTime(), "gender", User.Gender.FEMALE));
        User child = mRecorder.last(ChildCreatedEvent.class).getUser();
        assertEquals("Lu", child.getFirstName());

        HashMap<String, String> meta = new HashMap<>();
        meta.put("user[meta][avatar]", "img_avatar_3");
        run(MireLioService.class, "updateChild", extras("id", child.getId(), "firstName", "Luna", "lastName", "",
                "birthDay", new Date(1500000000000L).getTime(), "gender", User.Gender.FEMALE, "metaVersion", 1,
                "metadata", meta));
        User updated = mRecorder.last(ChildUpdatedEvent.class).getUser();
        assertEquals("Luna", updated.getFirstName());
        assertEquals("img_avatar_3", updated.getMetaAttribute("avatar"));

        run(MireLioService.class, "deleteChild", extras("child", updated));
        assertNotNull(mRecorder.last(ChildDeletedEvent.class));
        // the backend dropped it too: a sync from it brings no child back
        run(MireLioService.class, "syncChildren", extras());
        ManabookCache cache = ManabookCache.getCache(mApp, "kidintdb");
        assertTrue(cache.getChildren().isEmpty());
        ManabookCache.closeCache(cache);
    }

    @Test
    public void booksAreSyncedAndABooksFilesDownloadedWithTheirChecksums() throws Exception {
        signUpAndIn();
        run(MireLioService.class, "syncBooks", extras());
        List<Book> books = mRecorder.last(BooksSyncEvent.class).getBooks();
        assertEquals(4, books.size());

        Book book = books.get(0);
        run(MireLioBookService.class, "downloadBook", extras("book", book));
        assertNotNull(mRecorder.last(BookDownloadedEvent.class));
        ManabookCache cache = ManabookCache.getCache(mApp, "kidintdb");
        assertTrue(cache.checkResourceChecksum(book, book.getCoverImage(), book.getCoverImage().getChecksum()));
        assertTrue(cache.checkResourceChecksum(book, book.getPage(0).getVoiceSubtitle(),
                book.getPage(0).getVoiceSubtitle().getChecksum()));
        ManabookCache.closeCache(cache);
    }

    @Test
    public void aFileWhoseBodyDoesNotMatchItsETagFailsTheDownload() throws Exception {
        signUpAndIn();
        run(MireLioService.class, "syncBooks", extras());
        Book book = mRecorder.last(BooksSyncEvent.class).getBooks().get(1);
        mBackend.corruptFile(book.getPage(0).getImage().getId());

        run(MireLioBookService.class, "downloadBook", extras("book", book));

        assertNotNull(mRecorder.last(BookDownloadFailedEvent.class));
        assertEquals(null, mRecorder.last(BookDownloadedEvent.class));
    }

    @Test
    public void aFactIsCreatedThenFoundByTheFactList() throws Exception {
        signUpAndIn();
        run(MireLioService.class, "createChild", extras("firstName", "Lu", "lastName", "", "birthDay", 0L,
                "gender", User.Gender.MALE));
        User child = mRecorder.last(ChildCreatedEvent.class).getUser();
        Fact fact = new Fact.Builder().factDate(new Date()).factableType("Question").factableId("201")
                .selectableType("QuestionOption").selectableId("301").authToken(child.getAuthToken()).build();
        run(MireLioService.class, "createFact", extras("fact", fact));

        ArrayList<String> users = new ArrayList<>();
        users.add(child.getId());
        run(MireLioService.class, "getQuestionFactList", extras("startDate", System.currentTimeMillis() - 60000,
                "endDate", System.currentTimeMillis() + 60000, "userIds", users, "userToken", Preferences.getAuthToken(mApp)));

        List<Fact> facts = mRecorder.last(QuestionFactListEvent.class).getFactList();
        assertEquals(1, facts.size());
        assertEquals(1, facts.get(0).getAnswer());
        assertEquals("mi_linguistic", facts.get(0).getQuestionCategories().get(0));
    }
}
