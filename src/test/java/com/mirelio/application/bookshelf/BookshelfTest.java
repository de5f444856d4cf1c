/*
 * Drives the library screen end to end under Robolectric against a local backend from Host. setUp
 * signs a parent up, adds the child Lu, subscribes, syncs children through the service, plays out
 * the splash and picks Lu, which leaves MainActivity on the bookshelf. Each test then acts through
 * click, view and cell, which look in the top shown dialog before the activity, and it pumps the
 * main looper after each action so the UI settles before it is read. Results are read from what is
 * shown: rows() gives each row's title and book ids in screen order, flag and name give drawable
 * resource names, and stored checks the cache files by checksum.
 */
package com.mirelio.application.bookshelf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.mirelio.application.Host;
import com.mirelio.application.MainActivity;
import com.mirelio.application.R;
import com.mirelio.application.SplashVideoActivity;
import com.mirelio.application.TestApp;
import com.mirelio.application.dialogs.BooksGridDialog;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.LibraryListAdapterOnClickEvent;
import com.mirelio.application.models.Bookshelf;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Option;
import jp.co.prirevia.manabook.api.models.Page;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.Resource;
import manabook.backend.ManabookBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library from the app's start: the bookshelf, book details, download, update and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    /**
     * Backend shared with the app; tests make it hold, corrupt or update files and books to steer
     * downloads.
     */
    private ManabookBackend mBackend;
    private MainActivity mMain;
    /**
     * Id of the child Lu, used for the cache's per-child bookshelf and for the recording path.
     */
    private String mChildId;

    @Before
    public void setUp() throws Exception {
        mBackend = Host.backend();
        Host.install();
        TestApp.signUpAndIn();
        mChildId = TestApp.addChild("Lu").getId();
        TestApp.subscribe();
        // the children as the child selector synced them on an earlier start (with their profiles)
        TestApp.run(MireLioService.class, "syncChildren");
        Activity splash = Host.launch(SplashVideoActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The splash moves on when its video completes, so the test fires the completion listener
        // itself, passing null as the MediaPlayer argument.
        shadowOf((VideoView) splash.findViewById(R.id.splash_video_container)).getOnCompletionListener().onCompletion(null);
        Host.pump();
        // Host.nextActivity gives the activity the splash started, which every test then drives as
        // mMain.
        mMain = (MainActivity) Host.nextActivity();
        Host.pump();
        click(R.id.profile_selector_background); // "Who is reading?": Lu
        // Dismisses the trial dialog so that view() finds the bookshelf's own views.
        click(R.id.trial_ok_button);
    }

    @After
    public void tearDown() {
        Host.close();
    }

    @Test
    public void bookshelfShowsRowsTheFullGridTheRecordedRowAndTheOfflineShelf() throws Exception {
        // Rows and their ids in screen order; 104 appears in both Featured and Nature.
        assertEquals("{Featured=[104], Animals=[103, 101], Nature=[104, 102]}", rows().toString());
        Host.setOnline(false); // no book downloaded yet
        Host.pump();
        // Offline with nothing downloaded, no row is left, so rows() gives an empty map.
        assertEquals("{}", rows().toString());
        Host.setOnline(true);
        Host.pump();

        seeAll("Nature");
        assertEquals("Nature", ((TextView) view(R.id.child_resource_title)).getText().toString());
        // Two laid-out cells, one for each Nature book, 104 and 102.
        assertEquals(2, ((RecyclerView) view(R.id.child_resource_recycler)).getChildCount());
        click(R.id.btn_back);

        download("101");
        // An empty file at the recording path of book 101, page 10101, for Lu is enough for the
        // karaoke filter to list the book under "Recorded by me".
        assertTrue(new File(Utils.getVoiceRecordingPath(mMain, "101", "10101", mChildId)).createNewFile());
        click(R.id.library_filterbar_karaoke);
        // The downloaded 101 now leads Animals, the downloaded-first order that BookshelfSortTest
        // traces.
        assertEquals("{Recorded by me=[101], My books=[101], Featured=[104], Animals=[101, 103], Nature=[104, 102]}",
                rows().toString());

        Host.setOnline(false);
        Host.pump();
        // Offline, only the rows holding the downloaded 101 remain; Featured and Nature hold no
        // downloaded book and drop out.
        assertEquals("{Recorded by me=[101], My books=[101], Animals=[101]}", rows().toString());
        Host.setOnline(true);
        Host.pump();
        assertEquals("{Recorded by me=[101], My books=[101], Featured=[104], Animals=[101, 103], Nature=[104, 102]}",
                rows().toString());
    }

    @Test
    public void searchIgnoresAccentsAndCaseAndFiltersKeepOneLanguageAndOneAgeAndAreRemembered() throws Exception {
        // Upper case with an accent still finds "El Río Azul".
        pick("RÍO", "El Río Azul");
        assertEquals("{Nature=[102]}", rows().toString());
        AutoCompleteTextView search = (AutoCompleteTextView) view(R.id.library_search_bar);
        // An ACTION_UP one pixel inside the bar's right edge, at y 5, lands on the clear control;
        // the asserts that follow show the text emptied and every row back.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getRight() - 1, 5, 0));
        Host.pump();
        assertEquals("", search.getText().toString());
        assertEquals("{Featured=[104], Animals=[103, 101], Nature=[104, 102]}", rows().toString());
        pick("gato", "O Gato Dorminhoco");
        assertEquals("{Animals=[103]}", rows().toString());

        click(R.id.library_filterbar_english);
        assertEquals("{Animals=[103], Nature=[102]}", rows().toString());
        click(R.id.library_filterbar_spanish);
        click(R.id.library_filterbar_portuguese); // the last language stays on
        assertEquals("{Animals=[103]}", rows().toString());
        click(R.id.library_filterbar_1);
        click(R.id.library_filterbar_3);
        click(R.id.library_filterbar_8);
        click(R.id.library_filterbar_5); // the last age stays on
        click(R.id.library_filterbar_english);
        assertEquals("{Animals=[103]}", rows().toString());
        click(R.id.library_filterbar_karaoke);
        assertEquals("You have not recorded any book yet.", ShadowToast.getTextOfLatestToast());

        // Going to the profile screen and back rebuilds the shelf, so what follows checks that the
        // search and filters were restored and that Preferences holds them.
        click(R.id.menu_profile_button);
        click(R.id.menu_library_button);
        assertEquals("{Animals=[103]}", rows().toString());
        // In filters() order: English and Portuguese on, Spanish off, only age 5 on, karaoke on.
        assertEquals(Arrays.asList(true, false, true, false, false, true, false, true), filters());
        assertFalse(Preferences.getFilterShowSpanish(mMain));
        assertTrue(Preferences.getFilterAge5(mMain));
    }

    @Test
    public void bookDetailsThenDownloadWithProgressIntoTheCacheAndAFailedDownload() throws Exception {
        cell("101").performClick();
        Host.pump();
        assertEquals(Arrays.asList("The Little Fox", "Ages 0–2", "Author:", "Ana Reyes", "Illustrations:", "Tom Hale",
                "Music:", "Lia Moss", "Voice:", "Sam Cole", "A fox looks for a home."), Host.visibleText(topDialog()));
        // name() gives the drawable's resource entry name, so each image is checked by the
        // resource it came from.
        assertEquals("book_detail_1_flag", name(((ImageView) view(R.id.book_detail_age_indicator)).getDrawable()));
        assertEquals("book_detail_english_flag", name(((ImageView) view(R.id.book_detail_flag_indicator)).getDrawable()));
        assertNotNull(((ImageView) view(R.id.book_detail_thumbnail)).getDrawable());

        // Holding the subtitle file keeps the download unfinished long enough for the cell to show
        // a percentage; the finally releases it even if the wait fails, so the download can end.
        mBackend.holdFile("page-10103.srt");
        try {
            view(R.id.book_detail_download_button).performClick();
            // cell can be null while the shelf redraws, hence the null check before the progress
            // text is read.
            Host.pumpUntil(() -> cell("101") != null && progressText("101").matches("\\d+%"));
        } finally {
            mBackend.releaseFile("page-10103.srt");
        }
        Host.pump();
        assertEquals("new_book_cell_play_button", flag("101"));
        assertEquals("{My books=[101], Featured=[104], Animals=[101, 103], Nature=[104, 102]}", rows().toString());
        // Opens the cache named kidintdb directly; it is closed again below.
        ManabookCache cache = ManabookCache.getCache(mMain, "kidintdb");
        assertTrue(cache.get(mChildId, Bookshelf.class).hasBook("101"));
        Book book = cache.getBook("101");
        List<Question> questions = cache.getQuestions(book);
        assertEquals(4, questions.size());
        // stored collapses every checksum check into a set, so "[true]" means each file of the
        // book, its pages, its questions and their options was stored intact.
        assertEquals("[true]", stored(cache, book, questions).toString());
        ManabookCache.closeCache(cache);

        // A corrupt page image makes the download of 102 fail, which shows as the failed overlay
        // with its two lines of text.
        mBackend.corruptFile("page-10201.png");
        download("102");
        assertTrue(cell("102").findViewById(R.id.new_book_cell_falied_download).isShown());
        assertEquals(Arrays.asList("Download failed", "Tap to try again"), Host.visibleText(cell("102")));
    }

    @Test
    public void aNewerBookIsUpdatedThenDeletedWithItsQuestions() throws Exception {
        download("101");
        ManabookCache cache = ManabookCache.getCache(mMain, "kidintdb");
        Date downloaded = cache.getBook("101").getUpdatedAt();

        // The backend's copy of 101 becomes newer than the downloaded one; reopening the library
        // makes the shelf show the update flag.
        mBackend.touchBook("101");
        click(R.id.menu_profile_button);
        click(R.id.menu_library_button);
        assertEquals("new_book_cell_update_button", flag("101"));
        cell("101").performClick();
        Host.pump();
        // For an outdated book, the details button's background switches to the update image.
        assertEquals("book_detail_update_button", name(view(R.id.book_detail_download_button).getBackground()));
        click(R.id.book_detail_download_button);
        assertEquals("new_book_cell_play_button", flag("101"));
        Book book = cache.getBook("101");
        List<Question> questions = cache.getQuestions(book);
        // The cached book was replaced by the newer one.
        assertTrue(book.getUpdatedAt().after(downloaded));
        assertEquals("[true]", stored(cache, book, questions).toString());

        cell("101").performClick();
        Host.pump();
        click(R.id.book_detail_delete_button);
        assertEquals("Do you want to delete this book?", Host.visibleText(topDialog()).get(0));
        // android.R.id.button1 is the alert dialog's positive button, which confirms the delete.
        click(android.R.id.button1);
        assertEquals("new_book_cell_download_button", flag("101"));
        assertFalse(cache.get(mChildId, Bookshelf.class).hasBook("101"));
        // "[false]" means every checksum check now fails: the files of the book and its questions,
        // named by the objects read before the delete, are gone from the cache.
        assertEquals("[false]", stored(cache, book, questions).toString());
        ManabookCache.closeCache(cache);
    }

    @Test
    public void aBookTappedInTheBooksByAgeGridShowsItsDetails() throws Exception {
        BooksGridDialog grid = new BooksGridDialog();
        Bundle arguments = new Bundle();
        // Opens the grid for ages 8 and up directly, without going through the shelf.
        arguments.putInt("bookAge", BooksGridDialog.EXTRA_AGE_8);
        grid.setArguments(arguments);
        grid.show(mMain.getSupportFragmentManager(), BooksGridDialog.TAG);
        // The dialog fragment shows asynchronously, so the test pumps until its recycler can be
        // found, then pumps once more for its cells.
        Host.pumpUntil(() -> view(R.id.child_resource_recycler) != null);
        Host.pump();
        RecyclerView recycler = (RecyclerView) view(R.id.child_resource_recycler);
        assertEquals("Ages 8+", ((TextView) view(R.id.child_resource_title)).getText().toString());
        assertEquals(1, recycler.getChildCount());

        // The single cell for ages 8+ opens its book's details on click.
        recycler.getChildAt(0).performClick();
        Host.pump();
        assertEquals("Stars at Night", ((TextView) view(R.id.book_detail_title)).getText().toString());
    }

    @Test
    public void theFullGridOfARowClosesWhenTheSystemRebuildsIt() throws Exception {
        seeAll("Nature");
        // Host.recreate rebuilds the activity as a configuration change would; afterwards view()
        // finds no grid in any shown dialog or in the activity.
        Host.recreate(mMain); // the device rotates
        assertNull(view(R.id.child_resource_recycler));
    }

    @Test
    public void aReusedCellShowsItsNewBooksStateAndCellsLeaveTheBusWithTheShelf() throws Exception {
        // 102 fails to download, and its cell is then rebound to 104, which has never failed.
        mBackend.corruptFile("page-10201.png");
        download("102"); // fails
        // A rebound cell must drop the failed overlay left by the previous book.
        assertEquals(View.GONE, reuse("Nature", "102", "104").findViewById(R.id.new_book_cell_falied_download).getVisibility());

        download("104");
        download("101");
        download("102"); // fails again, now beside a downloaded book
        // 104 is downloaded by now, so the rebound cell shows neither the failed overlay nor the
        // dark transparency.
        View cell = reuse("Nature", "102", "104");
        assertEquals(View.GONE, cell.findViewById(R.id.new_book_cell_falied_download).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.new_book_cell_black_transparency).getVisibility());

        // 104 becomes outdated while 101 stays current; reopening the library refreshes the flags.
        mBackend.touchBook("104");
        click(R.id.menu_profile_button);
        click(R.id.menu_library_button);
        // The cell laid out for 104 is rebound to 101, so its details must show 101's play button
        // and not 104's update button.
        reuse("My books", "104", "101").performClick();
        Host.pump();
        assertEquals("book_detail_play_button", name(view(R.id.book_detail_download_button).getBackground()));
        click(R.id.book_detail_back_button);

        click(R.id.menu_profile_button);
        // Leaving the shelf detaches every cell; none of them may still be registered for click
        // events on the bus.
        assertEquals(0, hiddenCellsOnTheBus());
    }

    @Test
    public void aBookIsDeletedAfterTheCheckMarkedABookLeftDownloadingAsFailed() throws Exception {
        download("101");
        leaveDownloading("102");
        click(R.id.menu_library_button);
        // When the library opens again, the book stored as downloading is shown as failed.
        assertTrue(cell("102").findViewById(R.id.new_book_cell_falied_download).isShown());

        cell("101").performClick();
        Host.pump();
        click(R.id.book_detail_delete_button);
        click(android.R.id.button1);
        // Deleting another book still works while the failed one is on the shelf.
        assertEquals("new_book_cell_download_button", flag("101"));
    }

    @Test
    public void theShelfOpensOfflineAfterTheCheckMarkedABookLeftDownloadingAsFailed() throws Exception {
        download("101");
        leaveDownloading("102");
        Host.setOnline(false);
        Host.pump();
        click(R.id.menu_library_button);
        // Offline, only 101's rows remain; 102, stored as downloading, adds no row.
        assertEquals("{My books=[101], Animals=[101]}", rows().toString());
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens a book's details and downloads it from there */
    private void download(String bookId) throws Exception {
        // The cell must be laid out, or cell() returns null and this line throws.
        cell(bookId).performClick();
        Host.pump();
        click(R.id.book_detail_download_button);
    }

    /** Types into the search bar and picks a suggestion from its drop-down */
    private void pick(String typed, String suggestion) throws Exception {
        AutoCompleteTextView search = (AutoCompleteTextView) view(R.id.library_search_bar);
        search.requestFocus();
        // Setting text on the focused bar starts the suggestion filter; the pump lets it publish
        // its results.
        search.setText(typed);
        Host.pump();
        search.showDropDown();
        Host.pump();
        assertEquals(suggestion, search.getAdapter().getItem(0));
        search.setListSelection(0);
        Host.pump();
        // performCompletion puts the selected item, at position 0, into the bar, and the shelf
        // searches for it.
        search.performCompletion();
        Host.pump();
    }

    private View topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks back from the most recently shown dialog and takes the first one still showing;
        // gives null when no dialog is open.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return null;
    }

    /** The shown view of that id, in the top dialog first */
    private View view(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            // Dismissed dialogs stay in the shown list, so each one's isShowing is checked; a view
            // must also be shown to count.
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (view != null && view.isShown()) {
                return view;
            }
        }
        // Falls back to the activity, which may give null or a hidden view.
        return mMain.findViewById(id);
    }

    private void click(int id) throws Exception {
        // Throws a NullPointerException if no view of that id is found.
        view(id).performClick();
        Host.pump();
    }

    /** Each row's title and its books, as shown */
    private Map<String, List<String>> rows() {
        // LinkedHashMap keeps the rows in screen order; two rows with the same title would keep
        // only the later one's ids.
        Map<String, List<String>> rows = new LinkedHashMap<>();
        LinearLayout list = (LinearLayout) mMain.findViewById(R.id.library_main_book_list);
        // A hidden list gives an empty map.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> ids = new ArrayList<>();
            // Ids come from the adapter's data, so books scrolled out of view are included.
            for (Book book : ((BookshelfBooksListAdapter) ((RecyclerView) row.findViewById(R.id.library_suggested_recycler))
                    .getAdapter()).getData()) {
                ids.add(book.getId());
            }
            rows.put(((TextView) row.findViewById(R.id.library_suggested_title)).getText().toString(), ids);
        }
        return rows;
    }

    private void seeAll(String title) throws Exception {
        LinearLayout list = (LinearLayout) mMain.findViewById(R.id.library_main_book_list);
        // Every row with that title has its button pressed; the loop does not stop at the first
        // match.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.library_suggested_title)).getText().toString())) {
                row.findViewById(R.id.library_suggested_button).performClick();
                Host.pump();
            }
        }
    }

    /** The last shown cell of the book */
    private View cell(String bookId) {
        View cell = null;
        LinearLayout list = (LinearLayout) mMain.findViewById(R.id.library_main_book_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView recycler = (RecyclerView) list.getChildAt(i).findViewById(R.id.library_suggested_recycler);
            List<Book> books = ((BookshelfBooksListAdapter) recycler.getAdapter()).getData();
            for (int j = 0; j < books.size(); j++) {
                // findViewHolderForAdapterPosition gives null for positions not laid out, so only
                // cells on screen count.
                RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(j);
                // A later match overwrites an earlier one, so a book in several rows gives its
                // cell in the last such row.
                if (books.get(j).getId().equals(bookId) && holder != null) {
                    cell = holder.itemView;
                }
            }
        }
        return cell;
    }

    /** Leaves the shelf with the book as the app's process leaves one that ended during its download */
    private void leaveDownloading(String bookId) throws Exception {
        // Reads the book object from the adapter before the shelf is left.
        Book book = shown(bookId);
        click(R.id.menu_profile_button);
        // The status is set only after the shelf is left; the service then stores the book with
        // that status in Lu's bookshelf.
        book.setStatus(ManabookModel.Status.DOWNLOADING);
        TestApp.run(MireLioService.class, "addChildBook", "childId", mChildId, "book", book);
    }

    /** The book of that id as the shelf shows it */
    private Book shown(String bookId) {
        LinearLayout list = (LinearLayout) mMain.findViewById(R.id.library_main_book_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (Book book : ((BookshelfBooksListAdapter) ((RecyclerView) list.getChildAt(i)
                    .findViewById(R.id.library_suggested_recycler)).getAdapter()).getData()) {
                if (book.getId().equals(bookId)) {
                    return book;
                }
            }
        }
        return null;
    }

    /** Binds a row's cell of one book to another book of the row, as the list does with a cell it reuses */
    private View reuse(String title, String fromBookId, String toBookId) {
        // rows() is read twice: once for the row's ids and once for the row's index, which matches
        // its child index in the list because rows() walks the list in order.
        List<String> ids = rows().get(title);
        LinearLayout list = (LinearLayout) mMain.findViewById(R.id.library_main_book_list);
        RecyclerView recycler = (RecyclerView) list.getChildAt(new ArrayList<>(rows().keySet()).indexOf(title))
                .findViewById(R.id.library_suggested_recycler);
        BookshelfBooksListAdapter.BookViewHolder cell = (BookshelfBooksListAdapter.BookViewHolder)
                recycler.findViewHolderForAdapterPosition(ids.indexOf(fromBookId));
        ((BookshelfBooksListAdapter) recycler.getAdapter()).bindViewHolder(cell, ids.indexOf(toBookId));
        return cell.itemView;
    }

    /** The book cells that the app's bus hands its events to */
    /** Cells still on the bus whose view no longer shows */
    private static int hiddenCellsOnTheBus() {
        // Reads the bus's private handler map by reflection; getOrDefault gives an empty set when
        // no handler for click events is registered.
        Map<Class<?>, Set<?>> handlers = ReflectionHelpers.getField(EventBus.getInstance(), "handlersByType");
        int cells = 0;
        for (Object handler : handlers.getOrDefault(LibraryListAdapterOnClickEvent.class, new HashSet<>())) {
            Object target = ReflectionHelpers.getField(handler, "target");
            // Only handlers whose target is a book cell count, and only when that cell's view is
            // no longer attached to a window.
            cells += target instanceof BookshelfBooksListAdapter.BookViewHolder
                    && !((BookshelfBooksListAdapter.BookViewHolder) target).itemView.isAttachedToWindow() ? 1 : 0;
        }
        return cells;
    }

    private String progressText(String bookId) {
        TextView text = (TextView) cell(bookId).findViewById(R.id.new_book_cell_download_progress_text);
        // Hidden progress text reads as empty, which never matches the percentage pattern.
        return text.isShown() ? text.getText().toString() : "";
    }

    private String flag(String bookId) {
        return name(((ImageView) cell(bookId).findViewById(R.id.new_book_cell_status_flag)).getDrawable());
    }

    private String name(Drawable drawable) {
        // Robolectric records the resource id a drawable was created from; the entry name is the
        // resource's name without its package or type.
        return mMain.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    /** Language en/es/pt and age 1/3/5/8 toggles, then karaoke, as shown */
    private List<Boolean> filters() {
        List<Boolean> checked = new ArrayList<>();
        for (int id : new int[]{R.id.library_filterbar_english, R.id.library_filterbar_spanish,
                R.id.library_filterbar_portuguese, R.id.library_filterbar_1, R.id.library_filterbar_3,
                R.id.library_filterbar_5, R.id.library_filterbar_8, R.id.library_filterbar_karaoke}) {
            // view() looks in open dialogs first, so the toggles come from the shelf only when no
            // dialog shows them.
            checked.add(((ToggleButton) view(id)).isChecked());
        }
        return checked;
    }

    /** Whether each file of the book, its questions and their options is in the cache with its checksum */
    private static Set<Boolean> stored(ManabookCache cache, Book book, List<Question> questions) {
        // Because this is a set, a result of [true] or [false] means every check agreed, while
        // mixed results give both values.
        Set<Boolean> stored = new HashSet<>();
        // The book's own cover image, default music and cover audio.
        for (Resource resource : Arrays.asList(book.getCoverImage(), book.getDefaultBgm(), book.getCoverAudio())) {
            stored.add(cache.checkResourceChecksum(book, resource, resource.getChecksum()));
        }
        for (Page page : book.getPages()) {
            // Each page's image, music, voice and voice subtitle.
            for (Resource resource : Arrays.asList(page.getImage(), page.getBgm(), page.getVoice(), page.getVoiceSubtitle())) {
                stored.add(cache.checkResourceChecksum(book, resource, resource.getChecksum()));
            }
        }
        for (Question question : questions) {
            // Questions and options are checked against their own owner object, not against the
            // book.
            stored.add(cache.checkResourceChecksum(question, question.getImage(), question.getImage().getChecksum()));
            stored.add(cache.checkResourceChecksum(question, question.getVoice(), question.getVoice().getChecksum()));
            for (Option option : question.getOptions()) {
                stored.add(cache.checkResourceChecksum(option, option.getImage(), option.getImage().getChecksum()));
                stored.add(cache.checkResourceChecksum(option, option.getVoice(), option.getVoice().getChecksum()));
            }
        }
        return stored;
    }
}
