/*
 * Runs the app's intent services against the local backend from Host and checks what each leaves
 * behind. Outcomes are read from the events a Recorder catches, from Preferences, from the
 * on-device cache and from the backend's own records. setUp takes the backend, installs the host
 * and makes an e-mail that is new on every run, and tearDown stops the recorder. Service actions
 * go through the static run helper as an action name followed by extra names and values. Six of
 * the nine tests first sign up and in so that a token exists, while one test stands up its own
 * HTTP server that answers with an error page.
 */
package com.mirelio.application.services;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.mirelio.application.Host;
import com.mirelio.application.TestApp;
import com.mirelio.application.TestApp.Recorder;
import com.mirelio.application.events.BookDownloadFailedEvent;
import com.mirelio.application.events.BookDownloadedEvent;
import com.mirelio.application.events.BooksSyncEvent;
import com.mirelio.application.events.ChildDeletedEvent;
import com.mirelio.application.events.ChildUpdatedEvent;
import com.mirelio.application.events.FetchedUserDataSuccessEvent;
import com.mirelio.application.events.QuestionFactListEvent;
import com.mirelio.application.events.RegisterSuccessEvent;
import com.mirelio.application.utils.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import jp.co.prirevia.manabook.api.ManabookFactory;
import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookDuplicateResourceException;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookHttpException;
import jp.co.prirevia.manabook.api.error.ManabookUnauthorizedException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Fact;
import jp.co.prirevia.manabook.api.models.User;
import manabook.backend.ManabookBackend;

import static com.mirelio.application.TestApp.addChild;
import static com.mirelio.application.TestApp.register;
import static com.mirelio.application.TestApp.run;
import static com.mirelio.application.TestApp.signUpAndIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The app's own service actions against the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /**
     * Holds what the services post during one test, errors such as ManabookUnauthorizedException
     * included; last(type) gives the newest of that type, and the corrupted-file test expects it
     * to give null when none came.
     */
    private Recorder mRecorder;
    private Application mApp;
    /**
     * Used both to read the backend's state, such as its devices, and to change it, such as
     * corrupting a stored file.
     */
    private ManabookBackend mBackend;
    private String mEmail;

    @Before
    public void setUp() throws Exception {
        mBackend = Host.backend();
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
        mRecorder = new Recorder();
        // System.nanoTime keeps each test's address unused, so a first register never meets an
        // account left by another test; the wrong-password test relies on this when its second
        // register with the same address must be the one that fails.
        mEmail = "parent" + System.nanoTime() + "@example.com";
    }

    @After
    public void tearDown() {
        // Pairs with the new Recorder made in setUp, so recording ends with each test.
        mRecorder.stop();
    }

    @Test
    public void registerThenSignIn() throws Exception {
        // The username is also made unique, so only the address can clash on a later register.
        register(mEmail, "ana" + System.nanoTime());
        assertNotNull(mRecorder.last(RegisterSuccessEvent.class));

        // Signs in with the password TestApp registered, under the extra names username and
        // password.
        run(MireLioService.class, "firstTimeLogin", "username", mEmail, "password", TestApp.PASSWORD);

        // A successful first login leaves a token, clears the first-login flag and stores the
        // address that was used.
        assertNotNull(Preferences.getAuthToken(mApp));
        assertFalse(Preferences.isFirstLogin(mApp));
        assertEquals(mEmail, Preferences.getUserEmail(mApp));
        // the password is not kept on the device; the account is read again with its token
        assertFalse(mApp.getSharedPreferences("MIRELIO_APP_PREFS", Context.MODE_PRIVATE).getAll()
                .containsValue(TestApp.PASSWORD));
        // With no password stored, this fetch can only authenticate with the token saved above.
        run(MireLioService.class, "getUserFirstNameAndEmail");
        assertNotNull(mRecorder.last(FetchedUserDataSuccessEvent.class));
    }

    @Test
    public void aDeviceSeenBeforeSignInIsSubscribedOnceSignedIn() throws Exception {
        // The completed-task count of the shared AsyncTask pool is the only signal that the first
        // start has finished its background work, so it is read before the service starts.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = background.getCompletedTaskCount();
        mApp.startService(new Intent(mApp, SNSReceiveService.class));
        Host.pump();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms until the pool has finished at least one more task than before, or
        // until 10 s have passed, so the signed-out registration is done before signing in.
        while (background.getCompletedTaskCount() == done && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        signUpAndIn();
        // The second start, made after sign-in, must tie the device the backend already saw to the
        // signed-in user; the loop waits up to 10 s for that.
        mApp.startService(new Intent(mApp, SNSReceiveService.class));
        Host.pump();
        deadline = System.currentTimeMillis() + 10000;
        while (!subscribed() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(subscribed());
    }

    @Test
    public void eachServiceEndsItsWorkerThreadOnceItsWorkIsDone() throws Exception {
        // Threads that existed before this point are left out, so only the workers started by the
        // three service calls below are checked.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        signUpAndIn();
        run(MireLioService.class, "syncBooks");
        // get(0) needs the sync to have returned at least one book.
        Book book = mRecorder.last(BooksSyncEvent.class).getBooks().get(0);
        run(MireLioBookService.class, "downloadBook", "book", book);
        run(MireLioQuestionService.class, "downloadQuestions", "book", book);

        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Android names each IntentService worker "IntentService[" followed by the service
            // name, which is how the workers are picked out.
            if (thread.getName().startsWith("IntentService[") && !earlier.contains(thread)) {
                // Each new worker gets up to 5 s to end, and the thread's name is the failure
                // message if it is still alive.
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void wrongPasswordAndTakenEmailReachTheBus() throws Exception {
        register(mEmail, "ana" + System.nanoTime());
        // A wrong password must post the unauthorized error and leave the first-login flag set, so
        // nothing counts as signed in.
        run(MireLioService.class, "firstTimeLogin", "username", mEmail, "password", "wrong-password");
        assertNotNull(mRecorder.last(ManabookUnauthorizedException.class));
        assertTrue(Preferences.isFirstLogin(mApp));

        // Same address with a new username: only the address repeats, so the duplicate error must
        // come from it.
        register(mEmail, "other" + System.nanoTime());
        assertNotNull(mRecorder.last(ManabookDuplicateResourceException.class));
    }

    @Test
    public void childrenAreCreatedUpdatedAndDeleted() throws Exception {
        signUpAndIn();
        User child = addChild("Lu");
        assertEquals("Lu", child.getFirstName());

        // The metadata key is sent in its form-field shape, and after the update it is read back
        // by its bare name "avatar".
        HashMap<String, String> meta = new HashMap<>();
        meta.put("user[meta][avatar]", "img_avatar_3");
        // birthDay is passed as epoch milliseconds and metaVersion as an int; lastName is empty.
        run(MireLioService.class, "updateChild", "id", child.getId(), "firstName", "Luna", "lastName", "",
                "birthDay", 1500000000000L, "gender", User.Gender.FEMALE, "metaVersion", 1,
                "metadata", meta);
        User updated = mRecorder.last(ChildUpdatedEvent.class).getUser();
        assertEquals("Luna", updated.getFirstName());
        assertEquals("img_avatar_3", updated.getMetaAttribute("avatar"));

        run(MireLioService.class, "deleteChild", "child", updated);
        assertNotNull(mRecorder.last(ChildDeletedEvent.class));
        // the backend dropped it too: a sync from it brings no child back
        run(MireLioService.class, "syncChildren");
        // The cache is opened under the name the app uses and closed again once it has been read.
        ManabookCache cache = ManabookCache.getCache(mApp, "kidintdb");
        assertTrue(cache.getChildren().isEmpty());
        ManabookCache.closeCache(cache);
    }

    @Test
    public void booksAreSyncedAndABooksFilesDownloadedWithTheirChecksums() throws Exception {
        signUpAndIn();
        run(MireLioService.class, "syncBooks");
        List<Book> books = mRecorder.last(BooksSyncEvent.class).getBooks();
        // The local backend serves four books.
        assertEquals(4, books.size());

        Book book = books.get(0);
        run(MireLioBookService.class, "downloadBook", "book", book);
        assertNotNull(mRecorder.last(BookDownloadedEvent.class));
        ManabookCache cache = ManabookCache.getCache(mApp, "kidintdb");
        // Both the cover and the first page's voice subtitle must be stored with the checksums the
        // book lists for them.
        assertTrue(cache.checkResourceChecksum(book, book.getCoverImage(), book.getCoverImage().getChecksum()));
        assertTrue(cache.checkResourceChecksum(book, book.getPage(0).getVoiceSubtitle(),
                book.getPage(0).getVoiceSubtitle().getChecksum()));
        ManabookCache.closeCache(cache);
    }

    @Test
    public void aFileWhoseBodyDoesNotMatchItsETagFailsTheDownload() throws Exception {
        signUpAndIn();
        run(MireLioService.class, "syncBooks");
        // The second book is used, and its first page image is corrupted on the backend before the
        // download starts.
        Book book = mRecorder.last(BooksSyncEvent.class).getBooks().get(1);
        mBackend.corruptFile(book.getPage(0).getImage().getId());

        run(MireLioBookService.class, "downloadBook", "book", book);

        // A body that no longer matches must fail the whole download: a failure event is posted
        // and no success event is.
        assertNotNull(mRecorder.last(BookDownloadFailedEvent.class));
        assertEquals(null, mRecorder.last(BookDownloadedEvent.class));
    }

    @Test
    public void aFactIsCreatedThenFoundByTheFactList() throws Exception {
        signUpAndIn();
        User child = addChild("Lu");
        // The fact is built with the child's token, so it is recorded as the child's answer.
        Fact fact = new Fact.Builder().factDate(new Date()).factableType("Question").factableId("201")
                .selectableType("QuestionOption").selectableId("301").authToken(child.getAuthToken()).build();
        run(MireLioService.class, "createFact", "fact", fact);

        ArrayList<String> users = new ArrayList<>();
        users.add(child.getId());
        // The window runs from 60 s before now to 60 s after, which holds the fact just created;
        // the list is asked for with the parent's token.
        run(MireLioService.class, "getQuestionFactList", "startDate", System.currentTimeMillis() - 60000,
                "endDate", System.currentTimeMillis() + 60000, "userIds", users, "userToken", Preferences.getAuthToken(mApp));

        List<Fact> facts = mRecorder.last(QuestionFactListEvent.class).getFactList();
        assertEquals(1, facts.size());
        // The fact that was sent set neither an answer nor categories, so both values come from
        // the backend.
        assertEquals(1, facts.get(0).getAnswer());
        assertEquals("mi_linguistic", facts.get(0).getQuestionCategories().get(0));
    }

    @Test
    public void aGatewaysErrorPageReachesTheCallerAsAnHttpError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            // The header claims JSON while the body is HTML with status 502, so the client has to
            // treat the status as an error rather than try to parse the page.
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        try {
            ManabookFactory.newServerInstance(mApp, new URL("http://localhost:" + gateway.getAddress().getPort()),
                    "MireLio 2.7.0.1", false).getUserAccount("token");
            // Reached only if the call returns, which would mean the page was taken as an answer.
            fail("an error page was taken as an answer");
        } catch (ManabookHttpException expected) {
        } finally {
            // In finally, so the server stops at once whether the call throws as expected or not.
            gateway.stop(0);
        }
    }

    private boolean subscribed() {
        // The device is looked up under the fixed key the backend records it by, and its user_id
        // is compared as a string with the id in Preferences; a missing device, or one with no
        // user yet, gives false.
        Map<String, Object> device = mBackend.getDevices().get("a1b2c3d4e5f60718");
        return device != null && String.valueOf(device.get("user_id")).equals(Preferences.getUserId(mApp));
    }
}
