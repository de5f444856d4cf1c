/*
 * Shows a child's library as rows of horizontally scrolling book lists, one row per category, and
 * lets the user narrow them by language, age tier, a voice-recording filter and a name search.
 * Book and category data arrive as event-bus events that answer service intents started in
 * onCreate or on connectivity changes: online, a books sync and a categories fetch; offline, the
 * child's downloaded books plus categories saved from the last fetch. Each data event refreshes
 * definitiveBookList or categories and then calls updateBooks, which sorts books into per-category
 * lists, drops empty rows and hands the rest to createListMainContent to inflate rows and
 * adapters. Filter state lives in Preferences and is mirrored in boolean fields and toggle-button
 * images. Download and check events patch the row adapters in place or trigger a rebuild.
 */
package com.mirelio.application.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.appboy.Appboy;
import com.mirelio.application.R;
import com.mirelio.application.bookplayer.last.page.BookDataManager;
import com.mirelio.application.comparators.BookDateComparator;
import com.mirelio.application.comparators.BookStatusComparator;
import com.mirelio.application.comparators.NameComparator;
import com.mirelio.application.events.ActiveInternetConnectionEvent;
import com.mirelio.application.events.BookDownloadFailedByGenericExceptionEvent;
import com.mirelio.application.events.BookDownloadFailedEvent;
import com.mirelio.application.events.BookDownloadProgressEvent;
import com.mirelio.application.events.BookDownloadedEvent;
import com.mirelio.application.events.BooksSyncEvent;
import com.mirelio.application.events.CategorySyncEvent;
import com.mirelio.application.events.ChildBookAddedEvent;
import com.mirelio.application.events.ChildBooksCheckedEvent;
import com.mirelio.application.events.ChildBooksDeletedEvent;
import com.mirelio.application.events.ChildBooksLoadedError;
import com.mirelio.application.events.ChildBooksLoadedEvent;
import com.mirelio.application.events.ContentGroupErrorEvent;
import com.mirelio.application.events.DisabledInternetConnectionEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.models.BookActivity;
import com.mirelio.application.models.Bookshelf;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.services.MireLioBookService;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.squareup.otto.Subscribe;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Category;
import jp.co.prirevia.manabook.api.models.ManabookModel;

public class BookshelfFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "BookshelfFragment";
    private EventBus eventBus;
    private ManabookCache manabookCache;
    /**
     * Child id taken from the fragment arguments under "CHILD_ID"; used for the offline book load,
     * the new Bookshelf fallback and the ChildProfile lookup in saveActivities.
     */
    private String childId;
    /**
     * Cached Bookshelf for the current child; makeBookList uses it to decide whether a book's
     * cached copy replaces the server copy, and every row adapter receives it.
     */
    private Bookshelf bookshelf;

    // Main layout elements
    private RelativeLayout bookshelfContainer;

    private ParallaxScrollView scrollContainer;

    // Search bar
    private AutoCompleteTextView searchBar;

    // Filter bar
    private TextView filterbarLanguageLabel;
    private TextView filterbarLevelLabel;
    private TextView filterbarKaraokeLabel;
    private ToggleButton portugueseToggleButton;
    private ToggleButton englishToggleButton;
    private ToggleButton spanishToggleButton;
    private ToggleButton Age1Button;
    private ToggleButton Age3Button;
    private ToggleButton Age5Button;
    private ToggleButton Age8Button;
    private ToggleButton karaokeToggleButton;

    // Main content
    private ViewFlipper bookCategoriesContainer;
    private ProgressBar loading;
    private TextView errorLabel;
    private LinearLayout bookList;
    /**
     * Ids of books whose local copy has been picked up, by makeBookList or by
     * onBookDownloadFinished; onBookDownloadFinished saves a book's activities only while its id
     * is absent here, and onCheckedBooks and onBookDeleted remove ids from it.
     */
    private ArrayList<String> booksIds;
    /**
     * Master list that every updateBooks call filters from: the merged server and cache list when
     * online, or only downloaded books when offline. Download and check events replace single
     * entries in it.
     */
    private List<Book> definitiveBookList;
    /**
     * Order matters: indices 0, 1 and 2 are always the locally built recorded-voice, downloaded
     * and popular entries, and server or stored content categories start at index 3, which is
     * where updateBooks begins its category matching.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    /**
     * Copy of categories pruned in updateBooks, so that its index i always describes
     * bookshelfBookCategories.get(i) and the i-th inflated row.
     */
    private ArrayList<Category> temporalCategories = new ArrayList<>();
    /**
     * One adapter per displayed row, in row order; the "see all" buttons look up their adapter by
     * row position, and the download event handlers walk all of them.
     */
    private ArrayList<BookshelfBooksListAdapter> categoriesAdapters = new ArrayList<>();
    /**
     * Ids of shelf books whose server updatedAt is later than the cached copy's; handed to every
     * row adapter, and an id is removed when its book is deleted.
     */
    private ArrayList<String> haveAnUpdate;

    // Filtering variables
    private boolean portugueseFilterValue = false;
    /**
     * These filter flags mirror the values stored in Preferences; updateFiltersStatus reloads all
     * of them, and onClick changes and saves one at a time.
     */
    private boolean englishFilterValue = false;
    private boolean spanishFilterValue = false;
    private boolean age1FilterValue = false;
    private boolean age3FilterValue = false;
    private boolean age5FilterValue = false;
    private boolean age8FilterValue = false;
    private boolean karaokeFilterValue = false;

    // Final list of books
    private List<List<Book>> bookshelfBookCategories = new ArrayList<>();

    // Filter control
    private String selectedBookFromSearch = "";
    /**
     * Set by the first updateFiltersStatus call; until then onClick ignores filter taps, so no
     * filter can change before the first list is built.
     */
    private boolean enabledFilters = false;

    /**
     * Loads or creates the child's bookshelf before requesting any data, because makeBookList
     * reads it when the books sync answers. With a connection it asks MireLioService for
     * categories and a books sync; without one it asks for the child's stored books, which leads
     * to the offline path through onLoadChildBooks.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The creating code must pass arguments holding "CHILD_ID"; nothing here supplies a
        // default.
        childId = getArguments().getString("CHILD_ID");
        eventBus = EventBus.getInstance();
        manabookCache = ManabookCache.getCache(getActivity(), "kidintdb");
        booksIds = new ArrayList<>();
        definitiveBookList = new ArrayList<>();

        // Get bookshelf by child id
        try {
            // The lookup is keyed by the current child id from Preferences; when nothing is found,
            // a fresh Bookshelf keyed by the argument childId is created and stored so later
            // lookups find it.
            bookshelf = manabookCache.get(Preferences.getCurrentChildId(getActivity()), Bookshelf.class);
        } catch (ManabookNotFoundException e) {
            bookshelf = new Bookshelf(childId);
            manabookCache.insert(bookshelf);
        }

        if (Utils.hasInternet(getContext())) {
            executeGetCategories();
            executeSyncBooks();
        } else {
            executeLoadChildBooks(childId);
        }
        // Created here, before onResume registers the subscriber, so makeBookList and
        // onBookDeleted find a list when the first events arrive.
        haveAnUpdate = new ArrayList<>();
        // Acts only on the first launch and only writes Preferences; the filter fields themselves
        // are read later by updateFiltersStatus.
        setSystemLanguageAsDefaultFiltersForLibrary();
    }

    /**
     * Builds and wires the views, then shows the loading spinner in the flipper; the data handlers
     * switch it to bookList once books and categories are ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookshelf_fragment, container, false);

        initializeViews(view);
        configureViews();

        App.setCloseKeyboardOnOutsideTouch(getActivity(), bookshelfContainer);

        // Set the displayed child when the onCreate method is executed
        bookCategoriesContainer.setMeasureAllChildren(false);
        // With measureAllChildren off, the flipper is sized by the child it shows rather than by
        // the largest of its children, so it fits the spinner until a data event switches it to
        // bookList.
        bookCategoriesContainer.setDisplayedChild(bookCategoriesContainer.indexOfChild(loading));

        return view;
    }

    /**
     * Assign each view to its corresponding resource.
     *
     * @param view
     */
    private void initializeViews(View view) {
        bookshelfContainer = (RelativeLayout) view.findViewById(R.id.library_container);
        scrollContainer = (ParallaxScrollView) view.findViewById(R.id.books_scrollview);

        searchBar = (AutoCompleteTextView) view.findViewById(R.id.library_search_bar);

        filterbarLanguageLabel= (TextView) view.findViewById(R.id.library_searchbar_language);
        filterbarLevelLabel= (TextView) view.findViewById(R.id.library_filterbar_age);
        filterbarKaraokeLabel = (TextView) view.findViewById(R.id.library_filterbar_karaoke_label);
        portugueseToggleButton = (ToggleButton) view.findViewById(R.id.library_filterbar_portuguese);
        englishToggleButton = (ToggleButton) view.findViewById(R.id.library_filterbar_english);
        spanishToggleButton = (ToggleButton) view.findViewById(R.id.library_filterbar_spanish);
        Age1Button = (ToggleButton) view.findViewById(R.id.library_filterbar_1);
        Age3Button = (ToggleButton) view.findViewById(R.id.library_filterbar_3);
        Age5Button = (ToggleButton) view.findViewById(R.id.library_filterbar_5);
        Age8Button = (ToggleButton) view.findViewById(R.id.library_filterbar_8);
        karaokeToggleButton = (ToggleButton) view.findViewById(R.id.library_filterbar_karaoke);

        bookCategoriesContainer = (ViewFlipper) view.findViewById(R.id.library_main_viewflipper);
        loading = (ProgressBar) view.findViewById(R.id.library_main_loading_progress);
        errorLabel = (TextView) view.findViewById(R.id.library_main_error_text);
        bookList = (LinearLayout) view.findViewById(R.id.library_main_book_list);

        // Every toggle starts on its off image; updateFiltersStatus later applies the saved state
        // through configureFilters.
        portugueseToggleButton.setBackgroundResource(R.drawable.searchbar_portuguese_off);
        englishToggleButton.setBackgroundResource(R.drawable.searchbar_english_off);
        spanishToggleButton.setBackgroundResource(R.drawable.searchbar_spanish_off);
        Age1Button.setBackgroundResource(R.drawable.searchbar_age1_off);
        Age3Button.setBackgroundResource(R.drawable.searchbar_age3_off);
        Age5Button.setBackgroundResource(R.drawable.searchbar_age5_off);
        Age8Button.setBackgroundResource(R.drawable.searchbar_age8_off);
        karaokeToggleButton.setBackgroundResource(R.drawable.searchbar_karaoke_off);

        filterbarKaraokeLabel.setSelected(true);
    }

    /**
     * Set the properties of each View
     */
    private void configureViews() {
        // Search Bar
        searchBar.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        searchBar.setThreshold(1); // At least 1 letter entered for suggestions to appear
        // Picking a suggestion narrows the shelf to the book whose name equals the chosen text,
        // through the search branch of updateBooks.
        searchBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // AutoCompleteTextView copies the chosen item into the field before calling this
                // listener, so the name is read from the field rather than from the adapter
                // position.
                selectedBookFromSearch = searchBar.getText().toString();
                updateBooks(true);
                App.hideKeyboard(getActivity(), searchBar);
            }
        });
        // Treats a tap released over the right-hand compound drawable as a clear button.
        // DRAWABLE_RIGHT is index 2 of getCompoundDrawables(), which returns left, top, right and
        // bottom, so the layout has to give the bar a right drawable.
        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Detect a touch on the X button inside the text box
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts when its screen X lies within the drawable's width of the
                    // bar's right edge; with a right edge of 900 and a 60-wide icon, any X of 840
                    // or more clears the search.
                    if (event.getRawX() >= (searchBar.getRight() - searchBar.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // updateBooks(true) runs first with the previous selection; emptying the
                        // text then fires the TextWatcher below, which rebuilds with
                        // updateBooks(false), so the shelf ends on the full filtered list.
                        // Returning true consumes the event so the field does not handle the tap
                        // as well.
                        updateBooks(true); // display search books/entire list if search is empty
                        searchBar.setText(""); // clear search bar text
                        searchBar.clearFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // Only onTextChanged does anything: typing alone never filters the shelf, but an empty box
        // brings back the full filtered list.
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (sequence.length() <= 0) {
                    // Returns to complete list if characters are deleted
                    updateBooks(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Scroll container
        scrollContainer.setFadingEdgeLength(113);

        // Filter bar
        filterbarLanguageLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        filterbarLevelLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        filterbarKaraokeLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();

        LayoutUtils.resizeView(portugueseToggleButton, display, screenSize, 7, 7);
        LayoutUtils.resizeView(englishToggleButton, display, screenSize, 7, 7);
        LayoutUtils.resizeView(spanishToggleButton, display, screenSize, 7, 7);

        LayoutUtils.resizeView(Age1Button, display, screenSize, 7, 7);
        LayoutUtils.resizeView(Age3Button, display, screenSize, 7, 7);
        LayoutUtils.resizeView(Age5Button, display, screenSize, 7, 7);
        LayoutUtils.resizeView(Age8Button, display, screenSize, 7, 7);

        LayoutUtils.resizeView(karaokeToggleButton, display, screenSize, 7, 7);

        // With no texts, each toggle is drawn only by the background image that onClick and
        // configureFilters swap between on and off.
        configureToggleButton(portugueseToggleButton);
        configureToggleButton(englishToggleButton);
        configureToggleButton(spanishToggleButton);
        configureToggleButton(Age1Button);
        configureToggleButton(Age3Button);
        configureToggleButton(Age5Button);
        configureToggleButton(Age8Button);
        configureToggleButton(karaokeToggleButton);

        // All eight toggles share this fragment's onClick, which switches on the view id.
        portugueseToggleButton.setOnClickListener(this);
        englishToggleButton.setOnClickListener(this);
        spanishToggleButton.setOnClickListener(this);
        Age1Button.setOnClickListener(this);
        Age3Button.setOnClickListener(this);
        Age5Button.setOnClickListener(this);
        Age8Button.setOnClickListener(this);
        karaokeToggleButton.setOnClickListener(this);
    }

    /**
     * Prepares a toggle button for use.
     *
     * @param button
     */
    private void configureToggleButton(ToggleButton button) {
        // ToggleButton shows textOn or textOff by state; clearing all three leaves it with no
        // label at all.
        button.setText(null);
        button.setTextOn(null);
        button.setTextOff(null);
    }

    /**
     * Merges a server book list with the local cache: a book already on the child's bookshelf is
     * replaced by its cached copy and its id goes into booksIds. Books not on the shelf, or on it
     * but not found in the cache, keep their server copy.
     */
    private void makeBookList(List<Book> books) {
        // A new list on every sync, so books the server no longer sends drop out, while booksIds
        // and haveAnUpdate are not cleared between syncs.
        definitiveBookList = new ArrayList<>();
        for (Book book : books) {
            try {
                if (bookshelf.hasBook(book.getId())) {
                    Book b = manabookCache.getBook(book.getId());
                    definitiveBookList.add(b);
                    booksIds.add(b.getId());
                    // A book is marked as updatable when the server copy's updatedAt compares
                    // later than the cached copy's; the contains check keeps each id at most once
                    // across repeated syncs.
                    if ((book.getUpdatedAt().compareTo(b.getUpdatedAt()) > 0) && !haveAnUpdate.contains(b.getId())) {
                        haveAnUpdate.add(b.getId());
                    }
                } else {
                    definitiveBookList.add(book);
                }
            } catch (ManabookNotFoundException e) {
                // When the shelf lists a book but the cache has no record of it, the server copy
                // is shown rather than dropping the book.
                Log.e(TAG, "Error when read a downloading book" + book.getId());
                definitiveBookList.add(book);
            }
        }
    }

    /**
     * Make a list of books, first by category, and then if they have any filters enabled.
     * This method is used for all the books retrieved from the web service.
     * You must use the definitive copy of the books list: definitiveBookList.
     *
     * @param fromSearch
     */
    private void updateBooks(boolean fromSearch) {
        // Load the filter status and update the button backgrounds
        updateFiltersStatus();
        // Names of books placed in content categories, used at the end for the search suggestions;
        // only the non-search branch fills it, so after a search the suggestion list is empty
        // until the next non-search rebuild.
        ArrayList<String> bookNames = new ArrayList<>();
        // One fresh list per entry of categories, index for index; books go to index 0 (recorded
        // voice), 1 (downloaded), 2 (popular) or 3 and up (matching content categories).
        bookshelfBookCategories = new ArrayList<>();

        // If there are no elements in the cache the list is created with the number of categories we have from the API
        for (int i = 0; i < categories.size(); i++) {
            bookshelfBookCategories.add(new ArrayList<Book>());
        }

        // Not from search: apply the enabled filters to every book
        if (!fromSearch) {
            // Language rule: a book passes only if its locale is English, Spanish or Portuguese
            // and that language's filter is on. For example a Spanish book with the Spanish filter
            // off is skipped, and a book in any other locale is always skipped.
            for (Book book : definitiveBookList) {
                // Add the books as the filters get enabled
                if ((book.getLocale().equals(Locale.ENGLISH) || book.getLocale().equals(new Locale("es")) || book.getLocale().equals(new Locale("pt"))) &&
                         !(englishFilterValue == false && book.getLocale().equals(Locale.ENGLISH)) && !(spanishFilterValue == false && book.getLocale().equals(new Locale("es"))) && !(portugueseFilterValue == false && book.getLocale().equals(new Locale("pt")))) {
                    // Age rule: each of the four tiers is tied to one toggle, tier 1 to Age1
                    // through tier 4 to Age8, and a book whose tier's toggle is off is skipped; a
                    // book whose age equals none of the four tiers passes.
                    if (!age1FilterValue && (book.getRecommendedAge().equals(book.getRecommendedAge().AGE_TIER_1)))
                        continue;
                    if (!age3FilterValue && (book.getRecommendedAge().equals(book.getRecommendedAge().AGE_TIER_2)))
                        continue;
                    if (!age5FilterValue && (book.getRecommendedAge().equals(book.getRecommendedAge().AGE_TIER_3)))
                        continue;
                    if (!age8FilterValue && (book.getRecommendedAge().equals(book.getRecommendedAge().AGE_TIER_4)))
                        continue;

                    // Add books to categories list
                    for (String category : book.getCategoriesList()) {
                        // Content categories start at index 3, past the three built-in rows; a
                        // book listed under several categories lands in each matching row, while
                        // the contains check keeps a repeated category id from adding it twice to
                        // one row.
                        for (int i = 3; i < categories.size(); i++) {
                            if (categories.get(i).getForeignId().equals(category)) {
                                if (!bookshelfBookCategories.get(i).contains(book)) {
                                    // 1st: Listing all books that belong to any category
                                    bookshelfBookCategories.get(i).add(book);
                                    // Add the names of the books in the list if the book is not included in it
                                    // This list is used for the search bar
                                    if (!bookNames.contains(book.getName())) bookNames.add(book.getName());
                                }
                            }
                        }
                    }
                    // Downloaded books always go to the downloaded row, whatever their content
                    // categories are.
                    if (book.getStatus() == ManabookModel.Status.DOWNLOADED) {
                        bookshelfBookCategories.get(1).add(book);

                        // 3rd: Book with karaoke should be a subgroup of "All Books downloaded" and the audio has to exists.
                        if (karaokeFilterValue == true) {
                            // With the voice filter on, a downloaded book joins row 0 as soon as
                            // any one page has a recording for the current child; the break stops
                            // at the first hit so the book is added only once.
                            for (int i = 0; i < book.getPages().size(); i++) {
                                if (Utils.existVoiceRecording(getActivity(), book.getId(), book.getPage(i).getId(), Preferences.getCurrentChildId(getActivity()))) {
                                    // If a voice recording exists for this book
                                    bookshelfBookCategories.get(0).add(book);
                                    break;
                                }
                            }
                        }
                    }

                    // 2nd: Books with featured flag is enable and is not downloaded.
                    if (book.getMeta().getFeatured() && !bookshelfBookCategories.get(1).contains(book)) {
                        // The popular row takes featured books not already in the downloaded row,
                        // so a featured book appears in exactly one of rows 1 and 2.
                        bookshelfBookCategories.get(2).add(book);
                    }

                }
            }
        } else { // Search for book from list: Shows just the book the user chose, in each of its categories
            // Search branch: applies the language rule and row placement of the branch above but
            // no age rule, and keeps only books whose normalised name equals
            // selectedBookFromSearch, so one title can still fill several rows and languages.
            // Names are lowercased, decomposed with NFD and stripped of combining marks, so
            // "Canción" and "cancion" match; the selected text is not lowercased, but
            // equalsIgnoreCase covers case.
            for (Book book : definitiveBookList) {
                // Compare as lowecase and without accents
                String normalizedName = java.text.Normalizer.normalize(book.getName().toLowerCase(), Normalizer.Form.NFD)
                        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

                // If the book's name is found in the list of books with filters applied
                if (normalizedName.equalsIgnoreCase(Normalizer.normalize(selectedBookFromSearch, Normalizer.Form.NFD)
                        .replaceAll("\\p{InCombiningDiacriticalMarks}+", ""))
                        && (book.getLocale().equals(Locale.ENGLISH) || book.getLocale().equals(new Locale("es")) || book.getLocale().equals(new Locale("pt")))
                        && !(englishFilterValue == false && book.getLocale().equals(Locale.ENGLISH))
                        && !(spanishFilterValue == false && book.getLocale().equals(new Locale("es")))
                        && !(portugueseFilterValue == false && book.getLocale().equals(new Locale("pt")))) {

                    // Add book to categories list
                    for (String category : book.getCategoriesList()) {
                        // Indices below 3 are skipped here too, because rows 0 to 2 are filled by
                        // the status and featured checks that follow.
                        for (int i = 3; i < categories.size(); i++) {
                            if (categories.get(i).getForeignId().equals(category)) {
                                if (!bookshelfBookCategories.get(i).contains(book)) {
                                    // 1st: Listing all books that belong to any category
                                    bookshelfBookCategories.get(i).add(book);
                                }
                            }
                        }
                    }
                    // Downloaded, recorded-voice and popular placement repeat the non-search rules
                    // for the matched book.
                    if (book.getStatus() == ManabookModel.Status.DOWNLOADED) {
                        bookshelfBookCategories.get(1).add(book);

                        // 3rd: Book with karaoke should be a subgroup of "All Books downloaded" and the audio has to exists.
                        if (karaokeFilterValue == true) {
                            for (int i = 0; i < book.getPages().size(); i++) {
                                if (Utils.existVoiceRecording(getActivity(), book.getId(), book.getPage(i).getId(), Preferences.getCurrentChildId(getActivity()))) {
                                    // If a voice recording exists for this book
                                    bookshelfBookCategories.get(0).add(book);
                                    break;
                                }
                            }
                        }
                    }

                    // 2nd: Books with featured flag is enable and is not downloaded.
                    if (book.getMeta().getFeatured() && !bookshelfBookCategories.get(1).contains(book)) {
                        bookshelfBookCategories.get(2).add(book);
                    }

                }
            }
        }

        // Delete the categories that don't have books.
        temporalCategories = (ArrayList<Category>) categories.clone();
        // Removes empty rows together with their categories so both lists stay index-aligned;
        // after each removal the restart flag makes the scan begin again at index 0. Example: row
        // sizes [0, 2, 0, 5] end as [2, 5], with the two matching categories left in
        // temporalCategories.
        boolean restart = false;
        for (int i = 0; i < bookshelfBookCategories.size(); i++) {
            if (restart) {
                i = 0;
                restart = false;
            }
            if (bookshelfBookCategories.get(i).size() == 0) {
                // An empty recorded-voice row while the voice filter is on means no downloaded
                // book that passed the filters has a recording, so the user gets a toast instead
                // of the row just disappearing.
                if (temporalCategories.get(i).getCategoryType().equals("recorded") && karaokeFilterValue) {
                    Toast.makeText(getActivity(), getString(R.string.filterbar_recorded_voice_error), Toast.LENGTH_LONG).show();
                }
                bookshelfBookCategories.remove(i);
                temporalCategories.remove(i);
                i = 0;
                restart = true;
            }
        }

        // Sort books lists by comparator
        for (List<Book> allBooks: bookshelfBookCategories) {
            // Collections.sort is stable, so sorting by date first and then by status leaves books
            // of equal status in date order; the reverse then flips the whole list, giving the
            // opposite of both comparators' orders.
            Collections.sort(allBooks, new BookDateComparator());
            Collections.sort(allBooks, new BookStatusComparator());
            Collections.reverse(allBooks);
        }

        // Counts the categories that don't have books.
        int count = 0;
        // After the pruning above no remaining list is empty, so this count equals the size only
        // when every row was removed, for instance when no book passes the filters; both are then
        // 0.
        for (List<Book> listBooks : bookshelfBookCategories) {
            if (listBooks.isEmpty())
                count++;
        }
        // Display the list if there is at least one category with books
        if (count == bookshelfBookCategories.size()) {
            errorLabel.setVisibility(View.VISIBLE);
            errorLabel.bringToFront();
            createListMainContent(false);
        } else {
            errorLabel.setVisibility(View.GONE);
            createListMainContent(true);
        }

        // Updates the autocomplete book list
        searchBar.setAdapter(new SearchableAdapter(getActivity(), R.layout.book_search_dropdown_item, bookNames));
    }

    /**
     * Create or delete (update) the library items based on if a category has books or not.
     *
     * @param update
     */
    public void createListMainContent(boolean update) {
        // Rows and adapters are rebuilt from scratch on every call, so adapter index i again
        // matches row i.
        categoriesAdapters.clear();
        bookList.removeAllViews();
        if (update) {
            // Each row pairs entry i of the pruned temporalCategories with the book list at the
            // same index in bookshelfBookCategories.
            for (int i = 0; i < temporalCategories.size(); i++) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View addView = layoutInflater.inflate(R.layout.bookshelf_fragment_row, null);
                final TextView categoryTitle = (TextView) addView.findViewById(R.id.library_suggested_title);
                ImageView categoryIcon = (ImageView) addView.findViewById(R.id.category_icon);
                final ImageView seeAll = (ImageView) addView.findViewById(R.id.library_suggested_button);
                RecyclerView rvBooks = (RecyclerView) addView.findViewById(R.id.library_suggested_recycler);

                // Assigns category names and icons based on category type
                final String categoryTitleString = temporalCategories.get(i).getName(new Locale(Preferences.getLanguage(getActivity())));
                // Icon drawable name: the popular and downloaded rows have fixed names and every
                // other row uses its category id, so id 7 gives header_theme_7; getIconResource
                // falls back to a default image when no drawable has that name.
                String name;

                if (temporalCategories.get(i).getCategoryType().equals("popular"))
                    name = "header_theme_featured";
                else if (temporalCategories.get(i).getCategoryType().equals("downloaded"))
                    name = "header_theme_my_books";
                else
                    name = "header_theme_" + temporalCategories.get(i).getId();

                final String categoryIconString = name;

                categoryTitle.setText(categoryTitleString);
                categoryTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
                categoryIcon.setImageResource(getIconResource(categoryIconString));

                bookList.addView(addView);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Each row gets its own adapter holding the shelf, its book list and the update
                // ids; these same adapter objects are later patched by the download event
                // handlers.
                BookshelfBooksListAdapter bookshelfAdapter = new BookshelfBooksListAdapter(getActivity(), fragmentManager);

                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

                rvBooks.setLayoutManager(layoutManager);

                bookshelfAdapter.setBookshelf(bookshelf);
                bookshelfAdapter.setData(bookshelfBookCategories.get(i));
                bookshelfAdapter.setListOfUpdatesBooks(haveAnUpdate);
                rvBooks.setAdapter(bookshelfAdapter);
                bookshelfAdapter.notifyDataSetChanged();
                categoriesAdapters.add(bookshelfAdapter);

                // Row index captured for the button; it matches categoriesAdapters until the next
                // rebuild, which clears that list and replaces this row and its listener together.
                final int position = i;

                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        // The dialog is handed the row's adapter object together with the row
                        // title and the same icon the row shows.
                        ExtendedBookListDialogFragment extendedCategoryListDialog =
                                new ExtendedBookListDialogFragment(
                                        categoriesAdapters.get(position),
                                        categoryTitleString,
                                        getIcon(categoryIconString));

                        extendedCategoryListDialog.show(fragmentManager, ExtendedBookListDialogFragment.class.getSimpleName());
                    }
                });
            }
        }

        // Runs after every rebuild, with or without rows, asking the book service to check the
        // shelf's book ids; onCheckedBooks rebuilds again only when the returned event reports a
        // change.
        executeCheckBooks(bookshelf.getBookIds());
    }

    /**
     * Same lookup as getIconResource, turned into a Drawable for the dialog header.
     */
    private Drawable getIcon(String icon) {
        return ContextCompat.getDrawable(getContext(), getIconResource(icon));
    }

    /**
     * Resolves a drawable by name at run time. getIdentifier returns 0 for an unknown name, which
     * is turned into NotFoundException so that both failure paths end on header_theme_default.
     */
    private int getIconResource(String icon) {
        int iconResource;
        try {
            iconResource = getResources().getIdentifier(icon, "drawable", getContext().getPackageName());
            if (iconResource == 0) throw new Resources.NotFoundException(icon);
        } catch (Resources.NotFoundException e) {
            Log.e("LibraryMainContentView", e.toString(), e);
            iconResource = R.drawable.header_theme_default;
        }
        return iconResource;
    }

    /**
     * On the first launch only, seeds the English and Spanish filter preferences from the device
     * language, then clears the launch flag so later starts keep the user's choices; the
     * Portuguese preference is left as stored.
     */
    public void setSystemLanguageAsDefaultFiltersForLibrary() {
        if (Preferences.justLaunchedTheApp(getActivity())) {
            Preferences.setLaunchedApp(getActivity(), false);
            String currentLanguage = getResources().getConfiguration().locale.getLanguage();
            boolean filterBySpanish;
            boolean filterByEnglish;
            // Examples: device language "en" shows only English, "es" only Spanish, and "pt" or
            // any other language shows both English and Spanish.
            switch (currentLanguage) {
                case "en":
                    // Filter English books
                    filterBySpanish = false;
                    filterByEnglish = true;
                    break;
                case "es":
                    // Filter Spanish books
                    filterBySpanish = true;
                    filterByEnglish = false;
                    break;
                default:
                    // By default, show both English and Spanish books
                    filterBySpanish = true;
                    filterByEnglish = true;
                    break;
            }
            Preferences.setFilterShowSpanish(getActivity(), filterBySpanish);
            Preferences.setFilterShowEnglish(getActivity(), filterByEnglish);
        }
    }

    /**
     * Update each filter button for UI display when the filter status changes
     */
    public void configureFilters() {

        // Change the icon button from off to on, and backwards
        if (portugueseFilterValue) {
            // Sets each toggle's checked state and image from its field; no field or preference is
            // changed here.
            portugueseToggleButton.setChecked(true);
            portugueseToggleButton.setBackgroundResource(R.drawable.searchbar_portuguese_on);
        } else {
            portugueseToggleButton.setChecked(false);
            portugueseToggleButton.setBackgroundResource(R.drawable.searchbar_portuguese_off);
        }

        if (englishFilterValue) {
            englishToggleButton.setChecked(true);
            englishToggleButton.setBackgroundResource(R.drawable.searchbar_english_on);
        } else {
            englishToggleButton.setChecked(false);
            englishToggleButton.setBackgroundResource(R.drawable.searchbar_english_off);
        }

        if (spanishFilterValue) {
            spanishToggleButton.setChecked(true);
            spanishToggleButton.setBackgroundResource(R.drawable.searchbar_spanish_on);
        } else {
            spanishToggleButton.setChecked(false);
            spanishToggleButton.setBackgroundResource(R.drawable.searchbar_spanish_off);
        }

        if (age1FilterValue) {
            Age1Button.setChecked(true);
            Age1Button.setBackgroundResource(R.drawable.searchbar_age1_on);
        } else {
            Age1Button.setChecked(false);
            Age1Button.setBackgroundResource(R.drawable.searchbar_age1_off);
        }

        if (age3FilterValue) {
            Age3Button.setChecked(true);
            Age3Button.setBackgroundResource(R.drawable.searchbar_age3_on);
        } else {
            Age3Button.setChecked(false);
            Age3Button.setBackgroundResource(R.drawable.searchbar_age3_off);
        }

        if (age5FilterValue) {
            Age5Button.setChecked(true);
            Age5Button.setBackgroundResource(R.drawable.searchbar_age5_on);
        } else {
            Age5Button.setChecked(false);
            Age5Button.setBackgroundResource(R.drawable.searchbar_age5_off);
        }

        if (age8FilterValue) {
            Age8Button.setChecked(true);
            Age8Button.setBackgroundResource(R.drawable.searchbar_age8_on);
        } else {
            Age8Button.setChecked(false);
            Age8Button.setBackgroundResource(R.drawable.searchbar_age8_off);
        }

        if (karaokeFilterValue) {
            karaokeToggleButton.setChecked(true);
            karaokeToggleButton.setBackgroundResource(R.drawable.searchbar_karaoke_on);
        } else {
            karaokeToggleButton.setChecked(false);
            karaokeToggleButton.setBackgroundResource(R.drawable.searchbar_karaoke_off);
        }
    }

    /**
     * Reloads all eight filter fields from Preferences so each rebuild reflects the saved state.
     * If all four age filters are off, tier 1 is switched on and saved so at least one age tier
     * stays visible; for instance, stored values all false leave only tier 1 books. It then sets
     * enabledFilters so onClick starts accepting taps, and redraws the toggles.
     */
    private void updateFiltersStatus() {
        spanishFilterValue = Preferences.getFilterShowSpanish(getActivity());
        portugueseFilterValue = Preferences.getFilterShowPortuguese(getActivity());
        englishFilterValue = Preferences.getFilterShowEnglish(getActivity());
        age1FilterValue = Preferences.getFilterAge1(getActivity());
        age3FilterValue = Preferences.getFilterAge3(getActivity());
        age5FilterValue = Preferences.getFilterAge5(getActivity());
        age8FilterValue = Preferences.getFilterAge8(getActivity());
        karaokeFilterValue = Preferences.getFilterKaraoke(getActivity());

        if (!age1FilterValue && !age3FilterValue && !age5FilterValue && !age8FilterValue) {
            Preferences.setFilterAge1(getContext(), true);
            age1FilterValue = Preferences.getFilterAge1(getActivity());
        }
        enabledFilters = true;
        configureFilters();
    }

    /**
     * Registration here and removal in onPause mean data events posted while the fragment is
     * paused are not handled by it.
     */
    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);
        // Also asks Appboy to refresh in-app messages each time the fragment resumes.
        Appboy.getInstance(getActivity()).requestInAppMessageRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }

    /**
     * Every toggle follows one pattern: flip the field, change its image, save it to Preferences,
     * clear the search and rebuild. In the language and age groups, turning off the last active
     * toggle of the group is undone, so each group keeps at least one filter on; the voice toggle
     * has no such limit. Example: with only English on, tapping English leaves it on and saves
     * true.
     */
    @Override
    public void onClick(View view) {
        if (enabledFilters) {
            switch (view.getId()) {
                case R.id.library_filterbar_1:
                    // toggle
                    age1FilterValue = !age1FilterValue;
                    if (age1FilterValue) {
                        Age1Button.setBackgroundResource(R.drawable.searchbar_age1_on);
                    } else {
                        if (age3FilterValue || age5FilterValue || age8FilterValue) {
                            Age1Button.setBackgroundResource(R.drawable.searchbar_age1_off);
                        } else {
                            // Flipping back restores the field; its image was never changed, so it
                            // stays on.
                            age1FilterValue = !age1FilterValue;
                        }
                    }
                    Preferences.setFilterAge1(getActivity(), age1FilterValue);
                    // Clearing the search also fires the TextWatcher, which rebuilds on empty
                    // text; the explicit call below then rebuilds with the new filter value.
                    searchBar.setText("");
                    updateBooks(false);
                    break;
                case R.id.library_filterbar_3:
                    // toggle
                    age3FilterValue = !age3FilterValue;
                    if (age3FilterValue) {
                        Age3Button.setBackgroundResource(R.drawable.searchbar_age3_on);
                    } else {
                        if (age1FilterValue || age5FilterValue || age8FilterValue) {
                            Age3Button.setBackgroundResource(R.drawable.searchbar_age3_off);
                        } else {
                            age3FilterValue = !age3FilterValue;
                        }
                    }
                    Preferences.setFilterAge3(getActivity(), age3FilterValue);
                    searchBar.setText("");
                    updateBooks(false);
                    break;
                case R.id.library_filterbar_5:
                    // toggle
                    age5FilterValue = !age5FilterValue;
                    if (age5FilterValue) {
                        Age5Button.setBackgroundResource(R.drawable.searchbar_age5_on);
                    } else {
                        if (age1FilterValue || age3FilterValue || age8FilterValue) {
                            Age5Button.setBackgroundResource(R.drawable.searchbar_age5_off);
                        } else {
                            age5FilterValue = !age5FilterValue;
                        }
                    }
                    Preferences.setFilterAge5(getActivity(), age5FilterValue);
                    searchBar.setText("");
                    updateBooks(false);
                    break;
                case R.id.library_filterbar_8:
                    // toggle
                    age8FilterValue = !age8FilterValue;
                    if (age8FilterValue) {
                        Age8Button.setBackgroundResource(R.drawable.searchbar_age8_on);
                    } else {
                        if (age1FilterValue || age3FilterValue || age5FilterValue) {
                            Age8Button.setBackgroundResource(R.drawable.searchbar_age8_off);
                        } else {
                            age8FilterValue = !age8FilterValue;
                        }
                    }
                    Preferences.setFilterAge8(getActivity(), age8FilterValue);
                    searchBar.setText("");
                    updateBooks(false);
                    break;
                case R.id.library_filterbar_english:
                    // toggle
                    englishFilterValue = !englishFilterValue;
                    if (englishFilterValue) {
                        englishToggleButton.setBackgroundResource(R.drawable.searchbar_english_on);
                    } else {
                        if (portugueseFilterValue || spanishFilterValue) {
                            englishToggleButton.setBackgroundResource(R.drawable.searchbar_english_off);
                        } else {
                            englishFilterValue = !englishFilterValue;
                        }
                    }
                    Preferences.setFilterShowEnglish(getActivity(), englishFilterValue);
                    searchBar.setText("");
                    updateBooks(false);
                    break;
                // The voice toggle is independent of the others and can always be turned off;
                // while it is on, updateBooks fills the recorded-voice row.
                case R.id.library_filterbar_karaoke:
                    // toggle
                    karaokeFilterValue = !karaokeFilterValue;
                    if (karaokeFilterValue) {
                        karaokeToggleButton.setBackgroundResource(R.drawable.searchbar_karaoke_on);
                    } else {
                        karaokeToggleButton.setBackgroundResource(R.drawable.searchbar_karaoke_off);
                    }
                    Preferences.setFilterKaraoke(getActivity(), karaokeFilterValue);
                    searchBar.setText("");
                    updateBooks(false);
                    break;
                case R.id.library_filterbar_portuguese:
                    // toggle
                    portugueseFilterValue = !portugueseFilterValue;
                    if (portugueseFilterValue) {
                        portugueseToggleButton.setBackgroundResource(R.drawable.searchbar_portuguese_on);
                    } else {
                        if (englishFilterValue || spanishFilterValue) {
                            portugueseToggleButton.setBackgroundResource(R.drawable.searchbar_portuguese_off);
                        } else {
                            portugueseFilterValue = !portugueseFilterValue;
                        }
                    }
                    Preferences.setFilterShowPortuguese(getActivity(), portugueseFilterValue);
                    searchBar.setText("");
                    updateBooks(false);
                    break;
                case R.id.library_filterbar_spanish:
                    // toggle
                    spanishFilterValue = !spanishFilterValue;
                    if (spanishFilterValue) {
                        spanishToggleButton.setBackgroundResource(R.drawable.searchbar_spanish_on);
                    } else {
                        if (portugueseFilterValue || englishFilterValue) {
                            spanishToggleButton.setBackgroundResource(R.drawable.searchbar_spanish_off);
                        } else {
                            spanishFilterValue = !spanishFilterValue;
                        }
                    }
                    Preferences.setFilterShowSpanish(getActivity(), spanishFilterValue);
                    searchBar.setText("");
                    updateBooks(false);
                    break;
            }
        }
    }

    /**
     * Sets an age tier's image, field and preference together; unlike onClick it applies no
     * at-least-one rule and does not rebuild, so the caller must call updateBooks for the change
     * to show.
     */
    private void activateAge1Filter(boolean activate) {
        if (activate) {
            Age1Button.setBackgroundResource(R.drawable.searchbar_age1_on);
            age1FilterValue = true;
            Preferences.setFilterAge1(getActivity(), true);
        } else {
            Age1Button.setBackgroundResource(R.drawable.searchbar_age1_off);
            age1FilterValue = false;
            Preferences.setFilterAge1(getActivity(), false);
        }
    }

    private void activateAge3Filter(boolean activate) {
        if (activate) {
            Age3Button.setBackgroundResource(R.drawable.searchbar_age3_on);
            age3FilterValue  = true;
            Preferences.setFilterAge3(getActivity(), true);
        } else {
            Age3Button.setBackgroundResource(R.drawable.searchbar_age3_off);
            age3FilterValue  = false;
            Preferences.setFilterAge3(getActivity(), false);
        }
    }

    private void activateAge5Filter(boolean activate) {
        if (activate) {
            Age5Button.setBackgroundResource(R.drawable.searchbar_age5_on);
            age5FilterValue  = true;
            Preferences.setFilterAge5(getActivity(), true);
        } else {
            Age5Button.setBackgroundResource(R.drawable.searchbar_age5_off);
            age5FilterValue  = false;
            Preferences.setFilterAge5(getActivity(), false);
        }
    }

    private void activateAge8Filter(boolean activate) {
        if (activate) {
            Age8Button.setBackgroundResource(R.drawable.searchbar_age8_on);
            age8FilterValue  = true;
            Preferences.setFilterAge8(getActivity(), true);
        } else {
            Age8Button.setBackgroundResource(R.drawable.searchbar_age8_off);
            age8FilterValue  = false;
            Preferences.setFilterAge8(getActivity(), false);
        }
    }

    /**
     * Applies all four age states at once through the activate methods; passing four false values
     * leaves every tier off until the next updateFiltersStatus turns tier 1 back on.
     */
    private void toggleFilters(boolean age1Selected, boolean age3Selected, boolean age5Selected, boolean age8Selected) {
        activateAge1Filter(age1Selected);
        activateAge3Filter(age3Selected);
        activateAge5Filter(age5Selected);
        activateAge8Filter(age8Selected);
    }

    /**
     * Save activities from a particular book based on its questions
     *
     * @param dataManager
     */
    public void saveActivities(BookDataManager dataManager) {
        // Needs a ChildProfile cached under childId, as there is no fallback here. Ids of
        // activities the profile does not have yet are appended and each such activity is inserted
        // into the cache; the extended id list is then written back through update.
        ChildProfile childProfile = manabookCache.get(childId, ChildProfile.class);
        List<String> activitiesIds = childProfile.getActivitiesIds();

        for (BookActivity activity : dataManager.getActivities()) {
            if (!childProfile.hasActivity(activity.getId())) {
                activitiesIds.add(activity.getId());
                manabookCache.insert(activity);
            }
        }
        childProfile.setActivitiesIds(activitiesIds);
        manabookCache.update(childProfile);
    }

    /**
     * Online path: merges the server books with the cache, swaps the spinner for the book list and
     * rebuilds. The rebuild uses the categories last stored by onServerCategoriesSync, since this
     * handler does not fetch any.
     */
    @Subscribe
    public void onServerBooksSync(BooksSyncEvent booksSyncEvent) {
        makeBookList(booksSyncEvent.getBooks());
        bookList.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        bookCategoriesContainer.setDisplayedChild(bookCategoriesContainer.indexOfChild(bookList));
        updateBooks(false);
    }

    /**
     * Offline path: keeps only downloaded books, removing the rest through the iterator so the
     * list can be edited while walking it, then builds categories from Preferences;
     * getLocalCategories ends with the rebuild.
     */
    @Subscribe
    public void onLoadChildBooks(ChildBooksLoadedEvent childBooksLoadedEvent) {
        definitiveBookList = childBooksLoadedEvent.getBooks();
        Iterator<Book> iterator = definitiveBookList.iterator();

        while (iterator.hasNext()) {
            Book book = iterator.next();
            if (book.getStatus() != ManabookModel.Status.DOWNLOADED) {
                iterator.remove();
            }
        }

        getLocalCategories();
    }

    /**
     * Failures are only logged; the flipper keeps showing whatever child it showed before.
     */
    @Subscribe
    public void onLoadChildBooksError(ChildBooksLoadedError childBooksLoadedError) {
        Log.e(TAG, "Exception while retrieving the downloaded books. " + childBooksLoadedError);
    }

    /**
     * Builds categories in the fixed order updateBooks expects: the three local entries at indices
     * 0 to 2, then the server categories sorted by name in the app language. It does not rebuild
     * the shelf; the next books event does.
     */
    @Subscribe
    public void onServerCategoriesSync(CategorySyncEvent categorySyncEvent) {
        ArrayList<Category> serverCategories = new ArrayList<>(categorySyncEvent.getCategories("2059"));
        Collections.sort(serverCategories, new NameComparator(new Locale(Preferences.getLanguage(getActivity()))));

        categories = new ArrayList<>();

        Category recordedVoiceCategory = new Category();
        recordedVoiceCategory.setName(new Locale(Preferences.getLanguage(getActivity())), getActivity().getResources().getString(R.string.filterbar_recorded_voice));
        recordedVoiceCategory.setCategoryType("recorded");
        // Foreign ids "2", "0" and "1" mark the local entries; books are never matched against
        // them because category matching starts at index 3.
        recordedVoiceCategory.setForeignId("2");
        categories.add(recordedVoiceCategory);

        Category downloadedCategory = new Category();
        downloadedCategory.setName(new Locale(Preferences.getLanguage(getActivity())), getActivity().getResources().getString(R.string.category_downloaded));
        downloadedCategory.setCategoryType("downloaded");
        downloadedCategory.setForeignId("0");
        categories.add(downloadedCategory);

        Category popularCategory = new Category();
        popularCategory.setName(new Locale(Preferences.getLanguage(getActivity())), getActivity().getResources().getString(R.string.category_popular));
        popularCategory.setCategoryType("popular");
        popularCategory.setForeignId("1");
        categories.add(popularCategory);

        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> foreigns = new ArrayList<>();
        for (Category serverCategory : serverCategories) {
            categories.add(serverCategory);

            ids.add(serverCategory.getId());
            names.add(serverCategory.getName(new Locale(Preferences.getLanguage(getActivity()))));
            foreigns.add(serverCategory.getForeignId());
        }
        // Saved as three parallel lists in one order, so entry i of each describes the same
        // category when getLocalCategories rebuilds them offline.
        Preferences.saveLocalCategories(getContext(), ids, names, foreigns);
    }

    /**
     * Only logged; categories keep their previous value.
     */
    @Subscribe
    public void onServerCategoriesSyncError(ContentGroupErrorEvent contentGroupErrorEvent) {
        Log.e(TAG, "Exception while getting the remote categories. " + contentGroupErrorEvent);
    }

    /**
     * Each row holding the book receives the event's copy through add, so a book shown in several
     * rows updates in each of them.
     */
    @Subscribe
    public void onBookDownloadProgress(BookDownloadProgressEvent bookDownloadProgressEvent) {
        for (BookshelfBooksListAdapter categoryAdapter : categoriesAdapters) {
            for (Book book : categoryAdapter.getData()) {
                if (book.getId().equals(bookDownloadProgressEvent.getBook().getId())) {
                    categoryAdapter.add(bookDownloadProgressEvent.getBook());
                }
            }
        }
    }

    /**
     * Same row patching as for progress events, after logging the failure.
     */
    @Subscribe
    public void onBookDownloadError(BookDownloadFailedEvent bookDownloadFailedEvent) {
        Log.e(TAG, "Error while downloading a book. " + bookDownloadFailedEvent);
        for (BookshelfBooksListAdapter categoryAdapter : categoriesAdapters) {
            for (Book book : categoryAdapter.getData()) {
                if (book.getId().equals(bookDownloadFailedEvent.getBook().getId())) {
                    categoryAdapter.add(bookDownloadFailedEvent.getBook());
                }
            }
        }
    }

    /**
     * Generic download failures are handled exactly like BookDownloadFailedEvent.
     */
    @Subscribe
    public void onBookDownloadError(BookDownloadFailedByGenericExceptionEvent bookDownloadFailedByGenericExceptionEvent) {
        Log.e(TAG, "Error while downloading a book. " + bookDownloadFailedByGenericExceptionEvent);
        for (BookshelfBooksListAdapter categoryAdapter : categoriesAdapters) {
            for (Book book : categoryAdapter.getData()) {
                if (book.getId().equals(bookDownloadFailedByGenericExceptionEvent.getBook().getId())) {
                    categoryAdapter.add(bookDownloadFailedByGenericExceptionEvent.getBook());
                }
            }
        }
    }

    @Subscribe
    public void onBookAdded(ChildBookAddedEvent childBookAddedEvent) {
        // Records the book on the in-memory bookshelf before patching the rows, so the next
        // makeBookList treats it as a shelf book.
        bookshelf.addBook(childBookAddedEvent.getBook());
        for (BookshelfBooksListAdapter categoryAdapter : categoriesAdapters) {
            for (Book book : categoryAdapter.getData()) {
                if (book.getId().equals(childBookAddedEvent.getBook().getId())) {
                    categoryAdapter.add(childBookAddedEvent.getBook());
                }
            }
        }
    }

    /**
     * When a download completes, activities built from the book's questions are saved only if its
     * id is not yet in booksIds, and each row showing it gets the downloaded copy. The id is then
     * recorded, the master list entry replaced and the shelf rebuilt, which moves the book into
     * the downloaded row.
     */
    @Subscribe
    public void onBookDownloadFinished(BookDownloadedEvent bookDownloadedEvent) {
        for (BookshelfBooksListAdapter categoryAdapter : categoriesAdapters) {
            for (Book book : categoryAdapter.getData()) {
                if (book.getId().equals(bookDownloadedEvent.getBook().getId()) && !booksIds.contains(bookDownloadedEvent.getBook().getId())) {
                    BookDataManager dataManager = new BookDataManager(manabookCache.getQuestions(bookDownloadedEvent.getBook()), bookDownloadedEvent.getBook());
                    saveActivities(dataManager);
                    categoryAdapter.add(bookDownloadedEvent.getBook());
                }
            }
        }
        booksIds.add(bookDownloadedEvent.getBook().getId());
        // The entry found through Book equality is replaced in place, so the master list keeps its
        // order.
        definitiveBookList.set(definitiveBookList.indexOf(bookDownloadedEvent.getBook()), bookDownloadedEvent.getBook());
        updateBooks(false);
        // A garbage collection is requested after the rebuild, as in onBookDeleted and
        // onCheckedBooks.
        System.gc();
    }

    /**
     * Offline counterpart of onServerCategoriesSync: the same three local entries first, then one
     * category per stored entry, read from the three parallel lists at the same index. Stored
     * categories get only a name, a type and a foreign id; updateBooks matches books on the
     * foreign id.
     */
    private void getLocalCategories() {
        ArrayList<String> ids = Preferences.getLocalCategoriesIds(getContext());
        ArrayList<String> names = Preferences.getLocalCategoriesNames(getContext());
        ArrayList<String> foreigns = Preferences.getLocalCategoriesForeignIds(getContext());

        categories = new ArrayList<>();

        Category recordedVoiceCategory = new Category();
        recordedVoiceCategory.setName(new Locale(Preferences.getLanguage(getActivity())), getActivity().getResources().getString(R.string.filterbar_recorded_voice));
        recordedVoiceCategory.setCategoryType("recorded");
        recordedVoiceCategory.setForeignId("2");
        categories.add(recordedVoiceCategory);

        Category downloadedCategory = new Category();
        downloadedCategory.setName(new Locale(Preferences.getLanguage(getActivity())), getActivity().getResources().getString(R.string.category_downloaded));
        downloadedCategory.setCategoryType("downloaded");
        downloadedCategory.setForeignId("0");
        categories.add(downloadedCategory);

        Category popularCategory = new Category();
        popularCategory.setName(new Locale(Preferences.getLanguage(getActivity())), getActivity().getResources().getString(R.string.category_popular));
        popularCategory.setCategoryType("popular");
        popularCategory.setForeignId("1");
        categories.add(popularCategory);

        // The loop length comes from ids, so names and foreigns must hold at least as many
        // entries.
        for (int i = 0; i < ids.size(); i++) {
            Category category = new Category();
            category.setName(new Locale(Preferences.getLanguage(getActivity())), names.get(i));
            category.setCategoryType("Category::ContentCategory");
            category.setForeignId(foreigns.get(i));
            categories.add(category);
        }
        // Swaps the spinner for the list and rebuilds with the offline books already placed in
        // definitiveBookList.
        bookList.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        bookCategoriesContainer.setDisplayedChild(bookCategoriesContainer.indexOfChild(bookList));
        updateBooks(false);
    }

    /**
     * A regained connection repeats the online requests from onCreate; a lost one falls back to
     * the stored books.
     */
    @Subscribe
    public void onEnableInternetConnection(ActiveInternetConnectionEvent activeInternetConnectionEvent) {
        executeGetCategories();
        executeSyncBooks();
    }

    @Subscribe
    public void onDisableInternetConnection(DisabledInternetConnectionEvent disabledInternetConnectionEvent) {
        executeLoadChildBooks(childId);
    }

    /**
     * Drops the deleted book's pending-update mark and reloads the bookshelf from the cache; if
     * that lookup fails, the previous in-memory bookshelf is kept. Online, the id leaves booksIds
     * and a full sync rebuilds the shelf; offline, the book leaves the master list and the stored
     * books are reloaded.
     */
    @Subscribe
    public void onBookDeleted(ChildBooksDeletedEvent childBooksDeletedEvent) {
        if (haveAnUpdate.contains(childBooksDeletedEvent.getBook().getId())) {
            haveAnUpdate.remove(haveAnUpdate.indexOf(childBooksDeletedEvent.getBook().getId()));
        }

        // Get bookshelf by child id
        try {
            bookshelf = manabookCache.get(Preferences.getCurrentChildId(getActivity()), Bookshelf.class);
        } catch (ManabookNotFoundException e) {
            Log.e(TAG, "Error getting the bookshelf after deleting a book");
        }

        if (Utils.hasInternet(getContext())) {
            booksIds.remove(childBooksDeletedEvent.getBook().getId());
            executeSyncBooks();
        } else {
            definitiveBookList.remove(childBooksDeletedEvent.getBook());
            executeLoadChildBooks(childId);
        }
        System.gc();
    }

    /**
     * Applies the check service's answer only when it reports a change: each returned book
     * replaces its equal entry in the master list, if present, and its id leaves booksIds, so a
     * later BookDownloadedEvent for it saves activities again. The rebuild then starts another
     * check from createListMainContent.
     */
    @Subscribe
    public void onCheckedBooks(ChildBooksCheckedEvent childBooksCheckedEvent) {
        if (childBooksCheckedEvent.getChange()) {
            for (Book book : childBooksCheckedEvent.getBooks()) {
                // offline the list holds only the downloaded books
                if (definitiveBookList.contains(book)) {
                    definitiveBookList.set(definitiveBookList.indexOf(book), book);
                }
                if (booksIds.contains(book.getId())) {
                    booksIds.remove(book.getId());
                }
            }

            updateBooks(false);
            System.gc();
        }
    }

    /**
     * Request a books sync
     */
    private void executeSyncBooks() {
        // Each request is an intent to MireLioService whose action string picks the work; the
        // results come back as the bus events handled above.
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("syncBooks");
        getActivity().startService(intent);
    }

    /**
     * Get the content categories
     */
    private void executeGetCategories() {
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("getCategories");
        getActivity().startService(intent);
    }

    /**
     * Get child books
     *
     * @param childId
     */
    private void executeLoadChildBooks(String childId) {
        // Used at start without a connection, on connection loss and after offline deletions.
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("loadChildBooks");
        intent.putExtra("childId", childId);
        getActivity().startService(intent);
    }

    /**
     * Ask the book service to check the given books
     *
     * @param booksIds
     */
    private void executeCheckBooks(List booksIds) {
        // Goes to MireLioBookService rather than MireLioService and passes the ids as an ArrayList
        // extra under "bookIds"; called at the end of every createListMainContent.
        Intent intent = new Intent(getActivity(), MireLioBookService.class);
        intent.setAction("checkBooks");
        intent.putParcelableArrayListExtra("bookIds", new ArrayList<>(booksIds));
        getActivity().startService(intent);
    }

}
