/*
 * Runs the app's account, child, book, fact, payment and category work off the main thread,
 * handling queued intents one at a time and dispatching each by its action string. Each handler
 * reads what it needs from the intent extras and from Preferences (auth token, current child,
 * language, payment type), calls the remote ManabookServer and/or the local ManabookCache, and
 * reports back only by posting a result event or an exception object on the shared EventBus.
 * Nothing is returned to the caller, so the UI must subscribe to the matching event. The cache is
 * opened in onCreate and closed in onDestroy, so every handler runs between the two.
 */
package com.mirelio.application.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mirelio.application.BuildConfig;
import com.mirelio.application.comparators.BookComparator;
import com.mirelio.application.events.BookSyncEvent;
import com.mirelio.application.events.BookUpdateErrorEvent;
import com.mirelio.application.events.BookUpdatedEvent;
import com.mirelio.application.events.BooksSyncEvent;
import com.mirelio.application.events.BookshelfLoadedEvent;
import com.mirelio.application.events.CategorySyncEvent;
import com.mirelio.application.events.ChildBookAddedEvent;
import com.mirelio.application.events.ChildBooksDeleteErrorEvent;
import com.mirelio.application.events.ChildBooksDeletedEvent;
import com.mirelio.application.events.ChildBooksLoadedError;
import com.mirelio.application.events.ChildBooksLoadedEvent;
import com.mirelio.application.events.ChildCreateErrorEvent;
import com.mirelio.application.events.ChildCreatedEvent;
import com.mirelio.application.events.ChildDeletedEvent;
import com.mirelio.application.events.ChildProfileLoadFailedEvent;
import com.mirelio.application.events.ChildProfileLoadedEvent;
import com.mirelio.application.events.ChildUpdatedEvent;
import com.mirelio.application.events.ContentFactListEvent;
import com.mirelio.application.events.ContentGroupErrorEvent;
import com.mirelio.application.events.ContentGroupSuccessEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.FetchedUserDataSuccessEvent;
import com.mirelio.application.events.LoadChildrenEvent;
import com.mirelio.application.events.LoginSuccessEvent;
import com.mirelio.application.events.NewChildProfileLoadFailedEvent;
import com.mirelio.application.events.NewChildProfileLoadedEvent;
import com.mirelio.application.events.PaymentFailureEvent;
import com.mirelio.application.events.PaymentHistoryEvent;
import com.mirelio.application.events.PaymentHistoryFailureEvent;
import com.mirelio.application.events.PaymentSuccessEvent;
import com.mirelio.application.events.QuestionFactListEvent;
import com.mirelio.application.events.RedirectTokenFailureEvent;
import com.mirelio.application.events.RedirectTokenSuccessEvent;
import com.mirelio.application.events.RegisterSuccessEvent;
import com.mirelio.application.events.ResendConfirmationFailureEvent;
import com.mirelio.application.events.ResendConfirmationSuccessEvent;
import com.mirelio.application.events.ResetPasswordFailureEvent;
import com.mirelio.application.events.ResetPasswordSuccessEvent;
import com.mirelio.application.events.UserConfirmedEvent;
import com.mirelio.application.events.UserConfirmedFailureEvent;
import com.mirelio.application.models.Bookshelf;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.models.ChildResource;
import com.mirelio.application.utils.BookshelfUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.prirevia.manabook.api.ManabookFactory;
import jp.co.prirevia.manabook.api.ManabookServer;
import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookForbiddenException;
import jp.co.prirevia.manabook.api.error.ManabookHttpException;
import jp.co.prirevia.manabook.api.error.ManabookNetworkException;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.error.ManabookUnauthorizedException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Category;
import jp.co.prirevia.manabook.api.models.Fact;
import jp.co.prirevia.manabook.api.models.ListResponse;
import jp.co.prirevia.manabook.api.models.ManabookDate;
import jp.co.prirevia.manabook.api.models.Payment;
import jp.co.prirevia.manabook.api.models.RedirectToken;
import jp.co.prirevia.manabook.api.models.Response;
import jp.co.prirevia.manabook.api.models.User;

public class MireLioService extends IntentService {

    /**
     * Used both as the worker thread name passed to the superclass and as the log tag.
     */
    private static final String TAG = "MireLioService";
    /**
     * Process-wide bus from EventBus.getInstance(); every outcome of this service leaves through
     * it, including raw ManabookException objects on several failure paths.
     */
    private EventBus mBus;

    /**
     * Local store of children, profiles, bookshelves, books and queued facts. It is opened per
     * service instance and closed in onDestroy, so it must not be kept beyond the service's
     * lifetime.
     */
    private ManabookCache mCache;
    /**
     * Client for the remote API. It is built in onCreate from the endpoint in BuildConfig and is
     * null until then.
     */
    private ManabookServer mServer;

    public MireLioService() {
        // IntentService uses this name for its single worker thread. Intents are therefore handled
        // strictly in arrival order, never two at once.
        super(TAG);
    }

    @Override
    public void onCreate() {
        // The superclass must run first so the worker is set up before any intent can be
        // delivered.
        super.onCreate();
        mBus = EventBus.getInstance();
        // The same database name must be used wherever this cache is opened, or the data written
        // here will not be seen there.
        mCache = ManabookCache.getCache(getApplication(), "kidintdb");
        try {
            // The client identifier string and the trailing flag are passed through unchanged; the
            // endpoint comes from the build configuration.
            mServer = ManabookFactory.newServerInstance(this,
                    new URL(BuildConfig.MANABOOK_ENDPOINT),
                    "MireLio 2.7.0.1", false);
        } catch (MalformedURLException e) {
            // A bad endpoint is treated as a build error. The service fails to start instead of
            // running with a null server.
            throw new RuntimeException("Invalid manabook endpoint " + BuildConfig.MANABOOK_ENDPOINT);
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy is called after the intent queue drains. Closing the cache here releases it
        // once all queued work has finished.
        super.onDestroy();
        ManabookCache.closeCache(mCache);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null action makes the switch on a String throw NullPointerException, so every starting
        // intent must set an action.
        final String action = intent.getAction();
        // These two Date objects are shared scratch values. Each case overwrites them with setTime
        // before use, so nothing carries over from an earlier intent.
        Date fromDate = new Date();
        Date toDate = new Date();
        // Unknown actions fall through to default and are ignored without any event, so a typo in
        // an action string fails silently.
        switch (action) {
            case "loadChildren":
                loadChildren();
                break;
            case "firstTimeLogin":
                firstTimeLogin(intent.getStringExtra("username"), intent.getStringExtra("password"));
                break;
            case "getUserFirstNameAndEmail":
                getUserFirstNameAndEmail();
                break;
            case "register":
                register(intent.getStringExtra("email"),
                        intent.getStringExtra("username"),
                        intent.getStringExtra("firstName"),
                        intent.getStringExtra("lastName"),
                        intent.getStringExtra("password"),
                        intent.getStringExtra("passwordConfirmation"),
                        intent.getStringExtra("country"),
                        intent.getStringExtra("lang"),
                        intent.getStringExtra("couponCode"));
                break;
            case "createChild":
                // A missing "birthDay" extra defaults to 0, which gives a birth date of the Unix
                // epoch, 1970-01-01 UTC.
                fromDate.setTime(intent.getLongExtra("birthDay", 0));
                createChild(intent.getStringExtra("firstName"),
                        intent.getStringExtra("lastName"), fromDate,
                        (User.Gender) intent.getSerializableExtra("gender"));
                break;
            case "updateChild":
                fromDate.setTime(intent.getLongExtra("birthDay", 0));
                // "metaVersion" defaults to 0 and "metadata" to null when absent; both are passed
                // straight through to the server update.
                updateChild(intent.getStringExtra("id"),
                        intent.getStringExtra("firstName"),
                        intent.getStringExtra("lastName"), fromDate,
                        (User.Gender) intent.getSerializableExtra("gender"),
                        intent.getIntExtra("metaVersion", 0),
                        (HashMap<String, String>) intent.getSerializableExtra("metadata"));
                break;
            case "deleteChild":
                deleteChild((User) intent.getSerializableExtra("child"));
                break;
            case "syncBooks":
                syncBooks();
                break;
            case "syncChildren":
                syncChildren();
                break;
            case "loadBook":
                loadBook(intent.getStringExtra("bookId"));
                break;
            case "addChildBook":
                addChildBook(intent.getStringExtra("childId"),
                        (Book) intent.getSerializableExtra("book"));
                break;
            case "loadChildBooks":
                loadChildBooks(intent.getStringExtra("childId"));
                break;
            case "loadBookshelf":
                loadBookshelf(intent.getStringExtra("childId"));
                break;
            case "deleteChildBook":
                // When "isAnUpdate" is absent it defaults to true. The flag is only carried into
                // ChildBooksDeletedEvent so subscribers can tell the two kinds of removal apart.
                deleteChildBook(intent.getStringExtra("childId"),
                        intent.getStringExtra("bookId"),
                        intent.getBooleanExtra("isAnUpdate", true));
                break;
            case "rateBook":
                // A missing "rating" extra yields 0, which rateBook sends to the server as 0.
                rateBook(intent.getStringExtra("childId"),
                        (Book) intent.getSerializableExtra("book"),
                        intent.getIntExtra("rating", 0));
                break;
            case "favoriteBook":
                favoriteBook(intent.getStringExtra("childId"),
                        (Book) intent.getSerializableExtra("book"),
                        intent.getBooleanExtra("favorite", true));
                break;
            case "createFact":
                createFact((Fact) intent.getSerializableExtra("fact"));
                break;
            case "loadCurrentChildProfile":
                loadCurrentChildProfile();
                break;
            case "loadNewChildProfile":
                loadNewChildProfile(intent.getStringExtra("childId"));
                break;
            case "deleteProfile":
                deleteProfile(intent.getStringExtra("childId"));
                break;
            case "getQuestionFactList":
                // For both fact queries, a missing "startDate" or "endDate" becomes the epoch. A
                // query with neither extra therefore spans only the instant 1970-01-01T00:00:00Z.
                fromDate.setTime(intent.getLongExtra("startDate", 0));
                toDate.setTime(intent.getLongExtra("endDate", 0));
                // The user token comes from the intent, not from Preferences, so the caller
                // chooses which account the query runs as.
                getQuestionFactList(fromDate, toDate,
                        (List) intent.getParcelableArrayListExtra("userIds"),
                        (List) intent.getParcelableArrayListExtra("contentIds"),
                        (List) intent.getParcelableArrayListExtra("pageIds"),
                        (List) intent.getParcelableArrayListExtra("factCategories"),
                        (List) intent.getParcelableArrayListExtra("questionCategories"),
                        (List) intent.getParcelableArrayListExtra("contentCategories"),
                        (List) intent.getParcelableArrayListExtra("groupBy"),
                        intent.getStringExtra("userToken"));
                break;
            case "getContentFactList":
                fromDate.setTime(intent.getLongExtra("startDate", 0));
                toDate.setTime(intent.getLongExtra("endDate", 0));
                getContentFactList(fromDate, toDate,
                        (List) intent.getParcelableArrayListExtra("userIds"),
                        (List) intent.getParcelableArrayListExtra("contentIds"),
                        (List) intent.getParcelableArrayListExtra("pageIds"),
                        (List) intent.getParcelableArrayListExtra("factCategories"),
                        (List) intent.getParcelableArrayListExtra("contentCategories"),
                        (List) intent.getParcelableArrayListExtra("groupBy"),
                        intent.getStringExtra("userToken"));
                break;
            case "renewAuthToken":
                renewAuthToken(intent.getStringExtra("username"), intent.getStringExtra("password"));
                break;
            case "getPaymentHistory":
                getPaymentHistory();
                break;
            case "payment":
                payment(intent.getStringExtra("response"),
                        intent.getStringExtra("signature"));
                break;
            case "getRedirectToken":
                getRedirectToken();
                break;
            case "resendConfirmationEmail":
                resendConfirmationEmail(intent.getStringExtra("email"));
                break;
            case "resetPassword":
                resetPassword(intent.getStringExtra("email"));
                break;
            case "isUserConfirmed":
                isUserConfirmed();
                break;
            case "getContentGroup":
                getContentGroup();
                break;
            case "getCategories":
                getCategories();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches content categories and keeps only child categories that can be shown in the user's
     * chosen language. A category is dropped if its parent id is blank after trimming (for example
     * "  "), or if getName returns null for the Locale built from the stored language code.
     */
    void getCategories() {
        try {
            // The category type string is sent as-is; the token is the one stored at login.
            ListResponse<Category> categoryListResponse =
                    mServer.getCategoriesByType("Category::ContentCategory"
                            , Preferences.getAuthToken(MireLioService.this));

            // Keep only categories that have a parent and a name in the current language
            List<Category> filteredCategories =
                    new ArrayList<>(categoryListResponse.getObject().size());

            for (Category category : categoryListResponse.getObject()) {
                if (!category.getParentId().trim().equals("") &&
                        category.getName(new Locale(Preferences.getLanguage(MireLioService.this))) != null)
                    filteredCategories.add(category);
            }
            // Subscribers receive the filtered list, never the raw server list.
            mBus.post(new CategorySyncEvent(filteredCategories));
        } catch (ManabookException ex) {
            Log.e(TAG, "Exception while get the categories", ex);
            // A failed fetch is reported with ContentGroupErrorEvent; the subscriber has to handle
            // it there.
            mBus.post(new ContentGroupErrorEvent());
        }
    }

    /**
     * Reads children from the local cache only and makes no network call, so it shows whatever the
     * last syncChildren or createChild wrote.
     */
    void loadChildren() {
        try {
            final List<User> children = mCache.getChildren();
            mBus.post(new LoadChildrenEvent(children));
        } catch (ManabookException ex) {
            // The exception object itself is posted, so subscribers must listen for the exception
            // type as well as the success event.
            mBus.post(ex);
        }
    }

    /**
     * Signs in, then stores name, username, password, user id, token and email in Preferences as
     * one account record before announcing success. The account is created only when the server
     * returned a token.
     */
    void firstTimeLogin(String username, String password) {
        try {
            User user = signinUser(username, password);
            String authToken = user.getAuthToken();
            if (authToken == null) {
                // No auth token? Something went wrong
                mBus.post(new ManabookNetworkException("Failed to get credentials"));
                return;
            }
            Preferences.createAccount(MireLioService.this, user.getFirstName(), username,
                    password, user.getId(), authToken, user.getEmail());
            mBus.post(new LoginSuccessEvent());
        } catch (ManabookException ex) {
            mBus.post(ex);
        }
    }

    /**
     * Backfills the stored email and first name from the server account. Values already stored
     * locally are kept, while the maximum child count is overwritten on every call.
     */
    void getUserFirstNameAndEmail() {
        try {
            String authToken = Preferences.getAuthToken(MireLioService.this);
            if (authToken == null) {
                // No auth token? Something went wrong
                mBus.post(new ManabookNetworkException("Failed to get credentials for user data."));
                return;
            }
            // Uses the stored token, checked just above, so this only works after a login has
            // saved one.
            User user = mServer.getUserAccount(authToken).getObject();
            if (Preferences.getUserEmail(MireLioService.this) == null) {
                Log.d(TAG, "User email is null. Setting user email...");
                Preferences.setUserEmail(MireLioService.this, user.getEmail());
            }
            if (Preferences.getFirstName(MireLioService.this) == null) {
                Log.d(TAG, "User first name is null. Setting user first name...");
                Preferences.setUserFirstName(MireLioService.this, user.getFirstName());
            }
            Preferences.setUserMaxChildren(MireLioService.this, user.getMaxChildren());
            mBus.post(new FetchedUserDataSuccessEvent());
        } catch (ManabookException ex) {
            mBus.post(ex);
        }
    }

    /**
     * Registration succeeds when signupUser throws nothing. The returned user is discarded, so no
     * token or account is stored here and a separate login is needed.
     */
    void register(String email,
                  String username,
                  String firstName,
                  String lastName,
                  String password,
                  String passwordConfirmation,
                  String country,
                  String lang,
                  String couponCode) {
        try {
            signupUser(email, username, firstName, lastName, password, passwordConfirmation, country, lang, couponCode);
            Log.d(TAG, "User registration success for " + email);
            mBus.post(new RegisterSuccessEvent());
        } catch (ManabookException ex) {
            Log.e(TAG, "User registration failed for " + email, ex);
            mBus.post(ex);
        }
    }

    /**
     * Creates the child on the server first, then caches the object the server returns. The cache
     * therefore holds the server-assigned id, and a server failure leaves the cache untouched.
     */
    void createChild(String firstName,
                     String lastName,
                     Date birthDay,
                     User.Gender gender) {
        String authToken = Preferences.getAuthToken(MireLioService.this);
        // A child created without a gender extra is registered as MALE.
        if(gender == null){
            gender = User.Gender.MALE;
        }
        try {
            User child = mServer.createChild(firstName, lastName, birthDay, gender.getCode(),
                    authToken).getObject();
            mCache.insert(child);
            mBus.post(new ChildCreatedEvent(child));
        } catch (ManabookException ex) {
            // Unlike most handlers, the failure is wrapped in ChildCreateErrorEvent rather than
            // posting the raw exception.
            mBus.post(new ChildCreateErrorEvent(ex));
        }
    }

    /**
     * Server first, then cache. The cache is updated from the server's reply, so local data
     * matches what the server accepted.
     */
    void updateChild(String id, String firstName, String lastName, Date birthDay, User.Gender gender,
                     int metaVersion, Map<String, String> metadata) {
        String authToken = Preferences.getAuthToken(MireLioService.this);
        try {
            User child = mServer.updateChild(id, firstName, lastName, birthDay, gender.getCode(),
                    metaVersion, metadata, authToken).getObject();
            mCache.update(child);
            mBus.post(new ChildUpdatedEvent(child));
        } catch (ManabookException ex) {
            mBus.post(ex);
        }
    }

    /**
     * The server delete runs first. Only after it succeeds are the cached child, its bookshelf and
     * its profile removed, so a server failure leaves all local data in place.
     */
    void deleteChild(User child) {
        String authToken = Preferences.getAuthToken(MireLioService.this);
        try {
            mServer.deleteChild(child.getId(), authToken);
            mCache.delete(child);
            BookshelfUtils.deleteBookshelf(mCache, child);
            // deleteProfile ignores a missing profile, so deleting a child that was never given a
            // profile still reaches the success event.
            deleteProfile(child.getId());
            mBus.post(new ChildDeletedEvent(child));
        } catch (ManabookException ex) {
            mBus.post(ex);
        }
    }

    /**
     * Returns the signed-in user, or null when the server gave no response or no user object;
     * server errors arrive as ManabookException.
     */
    private User signinUser(String username, String password) throws ManabookException {
        Response<User> response = mServer.signinUser(username, password);
        if (response == null) return null;
        User user = response.getObject();
        if (user == null) return null;
        return user;
    }

    /**
     * Sends empty language or country as null rather than as "". The coupon decides which
     * registration call is used.
     */
    private User signupUser(String email, String username, String firstName, String lastName, String password,
                            String passwordConfirmation, String country, String lang, String couponCode) throws ManabookException {
        Response<User> response;
        if (TextUtils.isEmpty(lang))
            lang = null;
        if (TextUtils.isEmpty(country))
            country = null;
        // Only null selects the call without a coupon. An empty coupon string "" still goes to
        // registerUser with an empty code.
        if (couponCode == null) {
            response = mServer.registerUser2(email, username, firstName, lastName, country, lang, password, passwordConfirmation);
        } else {
            response = mServer.registerUser(email, username, firstName,
                    lastName, country, lang, couponCode, password, passwordConfirmation);
        }
        if (response == null) return null;
        User user = response.getObject();
        if (user == null) return null;
        return user;
    }

    /**
     * Requires a stored token; without one it posts ManabookUnauthorizedException and makes no
     * request.
     */
    public void syncBooks() {
        final String authToken = Preferences.getAuthToken(MireLioService.this);
        if (authToken == null) {
            mBus.post(new ManabookUnauthorizedException("No logged in yet"));
            return;
        }
        try {
            // The first argument is a fixed value, and the device default locale string (for
            // example "ja_JP") is sent as the language.
            ListResponse<Book> response = mServer.getBooks("1",
                    Locale.getDefault().toString(), authToken);
            List<Book> books = new ArrayList<>(response.getObject().size());
            for (Book b : response.getObject()) {
                // Survey books are left out, so the posted list holds only readable books.
                if (!b.isSurvey()) books.add(b);
            }
            // The list is wrapped unmodifiable, so subscribers cannot change the shared list.
            mBus.post(new BooksSyncEvent(Collections.unmodifiableList(books)));
        } catch (ManabookException ex) {
            mBus.post(ex);
        }
    }

    /**
     * Makes the server's child list authoritative. Cached children missing from it are removed
     * with their bookshelves, each remaining child's profile is created or refreshed, and then the
     * server list is written to the cache and posted.
     */
    public void syncChildren() {
        final String authToken = Preferences.getAuthToken(MireLioService.this);
        if (authToken == null) {
            mBus.post(new ManabookUnauthorizedException("No logged in yet"));
            return;
        }
        try {
            List<User> children = mServer.getChildren(authToken).getObject();
            // Remove children that no longer exist
            for (User child : mCache.getChildren()) {
                // The match uses User.equals against the freshly fetched list, so removal depends
                // on how User defines equality.
                if (!children.contains(child)) {
                    mCache.delete(child);
                    // FIXME what if these calls fail, we now have a problem :/
                    BookshelfUtils.deleteBookshelf(mCache, child);
                }
            }
            // Update children data to DB
            for (User child : children) {
                // Create profile
                ChildProfile profile = getProfile(child);
                // The trimmed first name is written again even when getProfile has just set it,
                // because the update below persists the profile.
                profile.setName(child.getFirstName().trim());
                String currentAvatarAttr = child.getMetaAttribute("avatar");
                List<ChildResource> avatars = profile.getAvatars();
                // The avatar is resolved from the child's "avatar" meta attribute against the
                // profile's avatar list. Gender selects between the female and male options, and
                // the last flag is false for avatars and true for backgrounds.
                profile.setCurrentAvatarId(Utils.getResIdFromNumber(currentAvatarAttr, avatars,
                        child.getGender() == User.Gender.FEMALE, false));
                String currentBackgroundAttr = child.getMetaAttribute("background");
                List<ChildResource> backgrounds = profile.getBackgrounds();
                profile.setCurrentBackgroundId(Utils.getResIdFromNumber(currentBackgroundAttr, backgrounds,
                        child.getGender() == User.Gender.FEMALE, true));
                // Writes the changes back; getProfile alone only inserts new profiles and does not
                // save changes to existing ones.
                mCache.update(profile);
            }
            // Sync data to DB
            mCache.insertAll(children);
            // Children are cached after their profiles, and the event carries the server list
            // rather than a reread of the cache.
            mBus.post(new LoadChildrenEvent(children));
        } catch (ManabookException ex) {
            mBus.post(ex);
        }
    }

    public void loadBook(String bookId) {
        // A null book id throws at once on the worker thread instead of posting an event.
        if (bookId == null) throw new NullPointerException();
        final String authToken = Preferences.getAuthToken(MireLioService.this);
        if (authToken == null) {
            mBus.post(new ManabookUnauthorizedException("No logged in yet"));
            return;
        }
        try {
            // Uses the same fixed first argument and default-locale language as syncBooks.
            Book book = mServer.getBook("1", bookId,
                    Locale.getDefault().toString(), authToken).getObject();
            mBus.post(new BookSyncEvent(book));
        } catch (ManabookException ex) {
            mBus.post(ex);
        }
    }

    /**
     * Adds a book to a child's local bookshelf only; nothing is sent to the server. The book is
     * upserted into the cache first so the shelf never refers to a book id that is not cached.
     */
    public void addChildBook(String childId, Book book) {
        if (childId == null || book == null) throw new NullPointerException();
        try {
            mCache.upsert(book);
            Bookshelf bookshelf = BookshelfUtils.getBookshelf(mCache, childId);
            bookshelf.addBook(book);
            BookshelfUtils.updateBookshelf(mCache, bookshelf);
            // The child is read back only to compare its id with the currently selected child.
            User currentChild = mCache.get(childId, User.class);
            String newCurrentChild = Preferences.getCurrentChildId(MireLioService.this);
            // Adding to a child who is not currently selected updates storage silently, with no
            // event.
            if (currentChild.getId().equals(newCurrentChild)) {
                // Notify the UI if the correct child is selected
                mBus.post(new ChildBookAddedEvent(book));
            }
        } catch (ManabookNotFoundException ex) {
            // We're very fine with this, ignore this exception
            Log.d(TAG, "Not found exception adding child book", ex);
        }
    }

    /**
     * Loads a child's shelf and its cached books, sorted by BookComparator using the shelf's own
     * data. A null child id returns with no event.
     */
    void loadChildBooks(String childId) {
        if (childId == null) return;
        try {
            Bookshelf bookshelf = BookshelfUtils.getBookshelf(mCache, childId);
            // The cached books are copied into a new ArrayList so they can be sorted in place
            // without touching the list the cache returned.
            List<Book> books = new ArrayList<>(mCache.getBooks(bookshelf.getBookIds()));
            Collections.sort(books, new BookComparator(bookshelf));
            mBus.post(new ChildBooksLoadedEvent(bookshelf, books));
        } catch (ManabookException ex) {
            mBus.post(new ChildBooksLoadedError(ex));
        }
    }


    /**
     * Returns the shelf alone, without books. A null child id returns silently.
     */
    void loadBookshelf(String childId) {
        if (childId == null) return;
        try {
            Bookshelf bookshelf = BookshelfUtils.getBookshelf(mCache, childId);
            mBus.post(new BookshelfLoadedEvent(bookshelf));
        } catch (ManabookException ex) {
            mBus.post(ex);
        }
    }

    /**
     * Removes a book from a child's shelf and stores the shelf. The cached book is then handed to
     * MireLioBookService ("deleteBook") and MireLioQuestionService ("deleteQuestions") under the
     * extra "book". A null child or book id returns with no event.
     */
    void deleteChildBook(String childId, String bookId, boolean isAnUpdate) {
        if (childId == null) return;
        if (bookId == null) return;
        try {
            // Reads the shelf straight from the cache instead of through
            // BookshelfUtils.getBookshelf, so a missing shelf takes the error path.
            final Bookshelf bookshelf = mCache.get(childId, Bookshelf.class);
            bookshelf.delBook(bookId);
            mCache.update(bookshelf);
            // The book is read after the shelf update, so it must still be in the cache at this
            // point for the helper services to receive it.
            final Book book = mCache.get(bookId, Book.class);
            // TODO Can we store references to services in variables, then call them
            // instead of all this mumbo jumbo?
            executeMirelioBookServices("deleteBook", "book", book);
            executeMirelioQuestionServices("deleteQuestions", "book", book);
            // startService only queues the helper work, so this event is posted before those
            // services have run.
            mBus.post(new ChildBooksDeletedEvent(isAnUpdate, book));
        } catch (ManabookException ex) {
            Log.e(TAG, "Delete book " + bookId + " from bookshelf " + childId + " failed ", ex);
            mBus.post(new ChildBooksDeleteErrorEvent(ex));
        }
    }

    /**
     * The server rating is sent before the local change. If the upload fails, the shelf keeps its
     * old rating and BookUpdateErrorEvent is posted.
     */
    public void rateBook(String childId, Book book, int rating) {
        if (book == null || childId == null) return;
        final String authToken = Preferences.getAuthToken(MireLioService.this);
        try {
            //Send rate to server, max rating is 5 to 100 %
            mServer.upsertRating(book.getId(), rating * 20, "", authToken);
            Bookshelf bookshelf = BookshelfUtils.getBookshelf(mCache, childId);
            // The shelf stores the unscaled value, 3 in the example above, not the percentage.
            bookshelf.setRating(book.getId(), rating);
            //Update in Cache
            mCache.update(bookshelf);
            mBus.post(new BookUpdatedEvent(bookshelf, book));
        } catch (ManabookException ex) {
            mBus.post(new BookUpdateErrorEvent(ex));
        }
    }

    /**
     * Favorites are local only: the shelf flag is set and saved with no server call, so it works
     * offline.
     */
    public void favoriteBook(String childId, Book book, boolean favorite) {
        if (book == null || childId == null) return;
        try {
            Bookshelf bookshelf = BookshelfUtils.getBookshelf(mCache, childId);
            bookshelf.setFavorite(book.getId(), favorite);
            mCache.update(bookshelf);
            mBus.post(new BookUpdatedEvent(bookshelf, book));
        } catch (ManabookException ex) {
            mBus.post(new BookUpdateErrorEvent(ex));
        }
    }

    /**
     * Facts are queued in the cache first so none is lost offline. When a connection exists, the
     * whole queue is uploaded in cache order and each fact is deleted only after its own upload
     * returns.
     */
    void createFact(Fact fact) {
        try {
            mCache.insert(fact);
            if (Utils.hasInternet(getApplicationContext())) {
                List<Fact> factList = mCache.getFacts();
                // If an upload throws, the loop stops there. That fact and all later ones stay
                // queued and are retried on the next createFact.
                for (Fact f : factList) {
                    mServer.createFact(f.getCounter0(), f.getCounter1(), f.getCounter2(),
                            f.getCounter3(), f.getCounter4(), f.getCounter5(),
                            new ManabookDate(f.getFactDate()), f.getFactableId(), f.getFactableType(),
                            f.getFactCategories(), f.getSelectableId(), f.getSelectableType(),
                            f.getText(), f.getAuthToken());
                    mCache.delete(f);
                }
            }
        } catch (ManabookException ex) {
            // We're very fine with this, ignore this exception
            Log.d(TAG, "Not found exception when sending fact", ex);
        }
    }

    /**
     * Loads the selected child from the cache, copies its age and gender into Preferences, then
     * posts the child with its profile, creating the profile if needed. An empty or missing id
     * fails at once.
     */
    void loadCurrentChildProfile() {
        String childId = Preferences.getCurrentChildId(MireLioService.this);
        if (TextUtils.isEmpty(childId)) {
            mBus.post(new ChildProfileLoadFailedEvent(
                    new ManabookNotFoundException("Current child not set")));
            return;
        }
        try {
            User child = mCache.get(childId, User.class);
            Preferences.setCurrentChildAge(getApplicationContext(), child.getAge());
            Preferences.setCurrentChildGender(getApplicationContext(), child.getGender().toString());
            ChildProfile profile = getProfile(child);
            mBus.post(new ChildProfileLoadedEvent(profile, child));
        } catch (ManabookException ex) {
            // Current id not found, remove it from preferences
            Preferences.clearCurrentChild(MireLioService.this);
            mBus.post(new ChildProfileLoadFailedEvent(
                    new ManabookNotFoundException("Child " + childId + " not found")));
        }
    }

    /**
     * Same loading as loadCurrentChildProfile but for a child id given in the intent. It also
     * writes that child's age and gender into Preferences, but on failure leaves the stored
     * current child alone and reports through the "New" event types.
     */
    void loadNewChildProfile(String childId) {
        if (TextUtils.isEmpty(childId)) {
            mBus.post(new ChildProfileLoadFailedEvent(
                    new ManabookNotFoundException("Current child not set")));
            return;
        }
        try {
            User child = mCache.get(childId, User.class);
            Preferences.setCurrentChildAge(getApplicationContext(), child.getAge());
            Preferences.setCurrentChildGender(getApplicationContext(), child.getGender().toString());
            ChildProfile profile = getProfile(child);
            mBus.post(new NewChildProfileLoadedEvent(profile, child));
        } catch (ManabookException ex) {
            mBus.post(new NewChildProfileLoadFailedEvent(
                    new ManabookNotFoundException("Child " + childId + " not found")));
        }
    }

    /**
     * Returns the cached profile for the child, or creates and inserts a new one the first time.
     * Callers get a usable profile either way, and a null child throws at once.
     */
    private ChildProfile getProfile(User child) {
        if (child == null) throw new NullPointerException();
        String childId = child.getId();
        ChildProfile profile;
        try {
            profile = mCache.get(childId, ChildProfile.class);
            // The refreshed name is only set on the returned object here; callers that need it
            // stored, such as syncChildren, save the profile themselves.
            profile.setName(child.getFirstName().trim());
        } catch (ManabookNotFoundException ex) {
            // Profile not found, create one
            profile = new ChildProfile(child);
            mCache.insert(profile);
        }
        return profile;
    }

    /**
     * Removes a child's profile if one is cached; not-found is treated as already deleted.
     */
    private void deleteProfile(String childId) {
        try {
            ChildProfile profile = mCache.get(childId, ChildProfile.class);
            mCache.delete(profile);
        } catch (ManabookNotFoundException ex) {
            // Ok, profile will just be gone
        }
    }

    /**
     * Passes the filter lists and date range unchanged to the server, wrapping each Date as
     * ManabookDate, and posts the returned facts.
     */
    void getQuestionFactList(Date fromDate, Date toDate, List<String> userIds, List<String> contentIds,
                             List<String> pageIds, List<String> factCategory, List<String> questionCategory,
                             List<String> contentCategory, List<String> groupBy,
                             String auth_token) {
        try {
            List<Fact> response = mServer.getQuestionFactList
                    (new ManabookDate(fromDate), new ManabookDate(toDate), userIds, contentIds, pageIds,
                            factCategory, questionCategory, contentCategory, groupBy, auth_token).getObject();
            mBus.post(new QuestionFactListEvent(response));
        } catch (ManabookException ex) {
            mBus.post(ex);
        }
    }

    /**
     * Like getQuestionFactList but without the question-category filter, and posting
     * ContentFactListEvent.
     */
    void getContentFactList(Date fromDate, Date toDate, List<String> userIds, List<String> contentIds, List<String> pageIds,
                            List<String> factCategory, List<String> contentCategory, List<String> groupBy, String auth_token) {
        try {
            List<Fact> response = mServer.getContentFactList
                    (new ManabookDate(fromDate), new ManabookDate(toDate), userIds, contentIds, pageIds,
                            factCategory, contentCategory, groupBy, auth_token).getObject();
            mBus.post(new ContentFactListEvent(response));
        } catch (ManabookException ex) {
            mBus.post(ex);
        }
    }

    /**
     * Signs in again with the given credentials and replaces only the stored token; the other
     * account fields in Preferences are unchanged. On failure it only logs and posts nothing.
     */
    void renewAuthToken(String username, String password) {
        try {
            Response<User> user = mServer.signinUser(username, password);
            Preferences.setAuthToken(MireLioService.this, user.getObject().getAuthToken());
            mBus.post(new LoginSuccessEvent());
        } catch (ManabookException e) {
            Log.e(TAG, "ManabookException while renewAuthToken", e);
        }
    }

    /**
     * Uses the stored token and posts the server's payment list as returned.
     */
    void getPaymentHistory() {
        try {
            List<Payment> paymentList = mServer.payments(Preferences.getAuthToken
                    (MireLioService.this)).getObject();
            mBus.post(new PaymentHistoryEvent(paymentList));
        } catch (ManabookException e) {
            Log.e(TAG, "Exception while getting payment history", e);
            mBus.post(new PaymentHistoryFailureEvent(e));
        }
    }

    /**
     * The payment type is read from Preferences, so it must be stored before this action is sent;
     * the response and signature strings are passed through unchanged.
     */
    void payment(String response, String signature) {
        try {
            String authToken = Preferences.getAuthToken(MireLioService.this);
            mServer.payment(Preferences.getPaymentType(MireLioService.this), response, signature, authToken);
            mBus.post(new PaymentSuccessEvent());
        } catch (ManabookException e) {
            Log.e(TAG, "Exception while purchase", e);
            mBus.post(new PaymentFailureEvent(e));
        }
    }

    /**
     * Posts only the token string from the server's RedirectToken object.
     */
    void getRedirectToken() {
        try {
            String authToken = Preferences.getAuthToken(MireLioService.this);
            Response<RedirectToken> redirectTokenResponse = mServer.redirectToken(authToken);
            String redirectUrl = redirectTokenResponse.getObject().getToken();
            mBus.post(new RedirectTokenSuccessEvent(redirectUrl));
        } catch (ManabookException e) {
            Log.e(TAG, "Exception while get Redirect Token", e);
            mBus.post(new RedirectTokenFailureEvent(e));
        }
    }

    /**
     * Needs no auth token, only the email, so it works before login.
     */
    void resendConfirmationEmail(String email) {
        try {
            mServer.confirmResend(email);
            mBus.post(new ResendConfirmationSuccessEvent());
        } catch (ManabookException e) {
            Log.e(TAG, "Exception while get Redirect Token", e);
            mBus.post(new ResendConfirmationFailureEvent(e));
        }
    }

    /**
     * Like resendConfirmationEmail, this is keyed only by email and works without a stored token.
     */
    void resetPassword(String email) {
        try {
            mServer.resetPassword(email);
            mBus.post(new ResetPasswordSuccessEvent());
        } catch (ManabookException e) {
            Log.e(TAG, "Exception while get Redirect Token", e);
            mBus.post(new ResetPasswordFailureEvent(e));
        }
    }

    /**
     * Reads the account with the stored token and posts only its confirmed flag.
     */
    void isUserConfirmed() {
        try {
            String authToken = Preferences.getAuthToken(MireLioService.this);
            Response<User> user = mServer.getUserAccount(authToken);
            mBus.post(new UserConfirmedEvent(user.getObject().getConfirmed()));
        } catch (ManabookException e) {
            Log.e(TAG, "Exception while get User Confirmed information", e);
            mBus.post(new UserConfirmedFailureEvent(e));
        }
    }

    /**
     * The returned content group is discarded. Success only means the call did not throw a
     * forbidden or HTTP error, and both caught types post the same ContentGroupErrorEvent.
     */
    void getContentGroup() {
        try {
            String authToken = Preferences.getAuthToken(MireLioService.this);
            mServer.getContentGroup("1", Locale.getDefault().toString(), authToken);
            mBus.post(new ContentGroupSuccessEvent());
        } catch (ManabookForbiddenException e) {
            Log.e(TAG, "Exception while get User Role", e);
            mBus.post(new ContentGroupErrorEvent());
        } catch (ManabookHttpException e) {
            Log.e(TAG, "ManabookHttpException while get User Role", e);
            mBus.post(new ContentGroupErrorEvent());
        }
    }

    /**
     * Builds an explicit intent for MireLioQuestionService with the given action and the book
     * under the given extra name, so the book type must be serializable for putExtra.
     */
    private void executeMirelioQuestionServices(String fromAction, String extraName, Book book) {
        Intent intent = new Intent(this, MireLioQuestionService.class);
        intent.setAction(fromAction);
        intent.putExtra(extraName, book);
        startService(intent);
    }

    /**
     * Same as the question helper but aimed at MireLioBookService. startService returns at once
     * and the work runs later on that service's own thread.
     */
    private void executeMirelioBookServices(String fromAction, String extraName, Book book) {
        Intent intent = new Intent(this, MireLioBookService.class);
        intent.setAction(fromAction);
        intent.putExtra(extraName, book);
        startService(intent);
    }
}
