/*
 * Shows a full-screen dialog that the user cannot cancel, with one book's cover, title, age tier,
 * language flag, credits and description, plus a main button that downloads, plays or updates the
 * book depending on its status. Clicks on the buttons and the cover go through onClick into
 * downloadOrPlayBook or deleteBook, which start background services by Intent with an action
 * string and extras. Results arrive as bus events, and the fragment is registered for them only
 * between onResume and onPause. A download sends "loadBook", and onLoad then adds the synced book
 * to the current child, starts the content and question downloads, and dismisses the dialog. An
 * update is a delete followed by a download: the `update` flag, the saved question ids and the
 * deletion counter carry state from the click to the later event callbacks.
 */
package com.mirelio.application.bookshelf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.bookplayer.BookPlayerActivity;
import com.mirelio.application.events.BookDownloadedEvent;
import com.mirelio.application.events.BookStartDownloading;
import com.mirelio.application.events.BookSyncEvent;
import com.mirelio.application.events.ChildBooksDeletedEvent;
import com.mirelio.application.events.DeletedBookCompleteEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.LibraryListAdapterOnClickEvent;
import com.mirelio.application.models.BookActivity;
import com.mirelio.application.models.Bookshelf;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.services.MireLioBookService;
import com.mirelio.application.services.MireLioQuestionService;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.BitmapUtilities;
import com.mirelio.application.utils.ChildResourceData;
import com.mirelio.application.utils.FlurryHelper;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.nineoldandroids.animation.Animator;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;

/**
 * Dialog whose main button has three roles (download, play, update), chosen from the book's status
 * and the `update` flag.
 */
public class BookDetailFragment extends DialogFragment implements View.OnClickListener {

    private Book book;
    private View view;
    private TextView title;
    private ProgressBar loadingCover;
    private ImageView thumbnail;
    private ImageView ageIcon;
    private TextView ageText;
    private TextView authorLabel;
    private TextView authorValue;
    private TextView illustrationsLabel;
    private TextView illustrationsValue;
    private TextView musicLabel;
    private TextView musicValue;
    private TextView voiceLabel;
    private TextView voiceValue;
    private TextView description;
    private ImageButton backButton;
    private ImageButton deleteButton;
    private ImageButton downloadButton;
    private ManabookCache manabookCache;
    private ImageView ageIndicator;
    private EventBus eventBus;
    private ImageView languageIndicator;
    /**
     * Read from the "update" argument. When true, a DOWNLOADED book shows the update button, the
     * cover is loaded locally, and two delete completions start a new download. It is cleared on a
     * confirmed plain delete and when a download finishes.
     */
    private boolean update = false;
    /**
     * Counts DeletedBookCompleteEvent arrivals. The fragment acts only when the count reaches 2,
     * then resets it to 0.
     */
    private int deletedSuccess = 0;
    /**
     * Loaded in onCreate from the cache under the current child id.
     */
    Bookshelf bookshelf = null;
    /**
     * Filled by deleteBook and emptied (set to null) by onBookDeleted. It lets the delete callback
     * know which local activities belong to the deleted book.
     */
    private List<String> QuestionsIds = null;

    public BookDetailFragment() {
    }

    /**
     * Any book stored here is replaced in onCreate by the one in the arguments bundle, so the
     * arguments must always carry it.
     */
    public BookDetailFragment(final Book book) {
        this.book = book;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless, transparent full-screen style. Because the dialog is not cancelable, it
        // closes only through dismissWithAnimation.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentBackgroundFullscreenStyle);
        setCancelable(false);
        // getArguments() must be non-null here, or the next line throws a NullPointerException.
        final Bundle data = getArguments();
        // The key is the simple class name lowercased with the English locale, so device language
        // rules (for example Turkish dotless i) cannot change it. The same key is used for the
        // player intent in downloadOrPlayBook.
        book = (Book) data.getSerializable(Book.class.getSimpleName().toLowerCase(Locale.ENGLISH));
        update = data.getBoolean("update");
        // This cache instance stays open for the fragment's view lifetime and is closed in
        // onDestroyView.
        manabookCache = ManabookCache.getCache(App.get(), "kidintdb");
        eventBus = EventBus.getInstance();
        bookshelf = manabookCache.get(Preferences.getCurrentChildId(getActivity()),Bookshelf.class);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.book_detail_fragment, container, false);
        initViews();

        // High-density tablets (at least 320 dpi, that is xhdpi and above) pass 35 instead of 30
        // as the first size argument to resizeView. All other devices use 30.
        if (Utils.isTablet(getActivity())
                && getActivity().getResources().getDisplayMetrics().densityDpi >= 320) {
            LayoutUtils.resizeView(thumbnail, LayoutUtils.getScreenDisplay(getActivity()),
                    new Point(), 35, 40);
        } else {
            LayoutUtils.resizeView(thumbnail, LayoutUtils.getScreenDisplay(getActivity()),
                    new Point(), 30, 40);
        }

        // The cover is set before configViews on purpose. For a DOWNLOADING book, configViews
        // darkens whatever bitmap the thumbnail already holds.
        setBookCoverThumbnail();
        configViews();

        // Entry animation. dismissWithAnimation plays the matching exit animation on the same
        // view.
        YoYo.with(Techniques.BounceInDown).duration(500).playOn(view);
        return view;
    }

    private void initViews() {
        deleteButton = (ImageButton) view.findViewById(R.id.book_detail_delete_button);
        downloadButton = (ImageButton) view.findViewById(R.id.book_detail_download_button);
        backButton = (ImageButton) view.findViewById(R.id.book_detail_back_button);
        loadingCover = (ProgressBar) view.findViewById(R.id.book_detail_loading_cover);
        title = (TextView) view.findViewById(R.id.book_detail_title);
        ageText = (TextView) view.findViewById(R.id.book_detail_age_text);
        authorLabel = (TextView) view.findViewById(R.id.book_detail_author_label);
        authorValue = (TextView) view.findViewById(R.id.book_detail_author_value);
        illustrationsLabel = (TextView) view.findViewById(R.id.book_detail_illustrations_label);
        illustrationsValue = (TextView) view.findViewById(R.id.book_detail_illustrations_value);
        musicLabel = (TextView) view.findViewById(R.id.book_detail_music_label);
        musicValue = (TextView) view.findViewById(R.id.book_detail_music_value);
        voiceLabel = (TextView) view.findViewById(R.id.book_detail_voice_label);
        voiceValue = (TextView) view.findViewById(R.id.book_detail_voice_value);
        description = (TextView) view.findViewById(R.id.book_detail_description);
        thumbnail = (ImageView) view.findViewById(R.id.book_detail_thumbnail);
        ageIcon = (ImageView) view.findViewById(R.id.book_detail_age_icon);
        ageIndicator = (ImageView) view.findViewById(R.id.book_detail_age_indicator);
        languageIndicator = (ImageView) view.findViewById(R.id.book_detail_flag_indicator);
    }

    /**
     * Online and not updating: Picasso loads the preview URL with a placeholder and rounded
     * corners, and hides the spinner on both success and error. Otherwise a rounded bitmap (radius
     * 20) is built from the locally stored resource and the spinner is hidden at once. If the URL
     * is null or empty while online, neither branch draws anything and the spinner keeps its
     * layout visibility.
     */
    private void setBookCoverThumbnail() {
        final URL coverImageURL = book.getCoverImage().getPreviewUrl();
        if (Utils.hasInternet(getContext()) && !update) {
            if (coverImageURL != null) {
                if (!TextUtils.isEmpty(coverImageURL.toString())) {
                    Picasso.with(getActivity()).load(coverImageURL.toString())
                            .placeholder(R.drawable.cover_default)
                            .transform(new RoundedTransformation(8, getContext()))
                            .into(thumbnail, new Callback() {
                                @Override
                                public void onSuccess() {
                                    loadingCover.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    loadingCover.setVisibility(View.GONE);
                                }
                            });
                }
            }
        } else {
            thumbnail.setImageBitmap(BitmapUtilities.getRoundedCornerBitmapNoBorders(
                    BitmapUtilities.getBitmapFromResource(book, manabookCache, getContext()),
                    20, getContext()));
            loadingCover.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the detail views with the book data and sets the button states.
     */
    private void configViews() {
        // All four clickable views share onClick, which dispatches on view id.
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        thumbnail.setOnClickListener(this);

        title.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));
        title.setText(book.getName());
        ageText.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));
        ageIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.blue_k));

        // The four tier checks are independent, so when several tiers are present the last match
        // wins. For example, a book tagged age_tier_1 and age_tier_3 ends with the 5-7 flag and
        // text. With no tier tag, the layout defaults stay.
        if (book.getCategoriesList().contains("age_tier_1")) {
            ageIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.book_detail_1_flag));
            ageText.setText(getString(R.string.library_ages_0_2_title));
        }
        if (book.getCategoriesList().contains("age_tier_2")) {
            ageIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.book_detail_3_flag));
            ageText.setText(getString(R.string.library_ages_3_4_title));
        }
        if (book.getCategoriesList().contains("age_tier_3")) {
            ageIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.book_detail_5_flag));
            ageText.setText(getString(R.string.library_ages_5_7_title));
        }
        if (book.getCategoriesList().contains("age_tier_4")) {
            ageIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.book_detail_8_flag));
            ageText.setText(getString(R.string.library_ages_8_title));
        }
        // Only "en", "es" and "pt" get a flag. Any other language keeps the indicator's layout
        // drawable.
        if (book.getLanguage().equals("en")) {
            languageIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.book_detail_english_flag));
        }
        if (book.getLanguage().equals("es")) {
            languageIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.book_detail_spanish_flag));
        }
        if (book.getLanguage().equals("pt")) {
            languageIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.book_detail_brazil_flag));
        }

        authorLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));
        authorValue.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));

        illustrationsLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));
        illustrationsValue.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));

        musicLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));
        musicValue.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));

        voiceLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));
        voiceValue.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));

        authorValue.setText(book.getMeta().getAuthor());
        illustrationsValue.setText(book.getMeta().getIllustrator());
        musicValue.setText(book.getMeta().getComposer());
        voiceValue.setText(book.getMeta().getNarrator());

        description.setText(book.getDescription());
        // Keeps the spinner drawn above the thumbnail when both overlap.
        loadingCover.bringToFront();

        // DOWNLOADING disables everything and darkens the cover. DOWNLOADED shows play, or update
        // when `update` is set. FAILED enables download with delete off. NEW only turns delete
        // off, and the download button keeps its layout state.
        switch (book.getStatus()) {
            case DOWNLOADING:
                disableDownloadButtonAndThumbnail();
                break;
            case DOWNLOADED:
                if (!update) enabledPlayButton();
                else enabledUpdateButton();
                break;
            case FAILED:
                enabledDownloadButtonAndThumbnail();
                break;
            case NEW:
                deleteButton.setClickable(false);
                Utils.changeImageButtonBackgroundDrawable(deleteButton, getActivity(), R.drawable.delete_book_button_off);
                break;
            default:
                break;
        }
    }

    /**
     * Disables the download button and thumbnail of the detail fragment.
     */
    private void disableDownloadButtonAndThumbnail() {
        downloadButton.setClickable(false);
        deleteButton.setClickable(false);
        thumbnail.setClickable(false);
        // The cast needs the thumbnail's current drawable to be a BitmapDrawable, or a
        // ClassCastException is thrown. The bitmap is overlaid with a dark layer and re-rounded
        // with radius 5.
        thumbnail.setImageBitmap(BitmapUtilities.getRoundedCornerBitmapNoBorders(
                BitmapUtilities.setBlackTransparencyLayer(((BitmapDrawable) thumbnail.getDrawable()).getBitmap(),
                        getContext()), 5, getContext()));
        Utils.changeImageButtonBackgroundDrawable(downloadButton, getActivity(), R.drawable.book_detail_download_button_clicked);
        Utils.changeImageButtonBackgroundDrawable(deleteButton, getActivity(), R.drawable.delete_book_button_off);
    }

    /**
     * Applies the same disabled look as during a download. Used when a delete starts, including
     * the delete half of an update.
     */
    private void disableUpdateButtonAndThumbnail() {
        downloadButton.setClickable(false);
        deleteButton.setClickable(false);
        thumbnail.setClickable(false);
        thumbnail.setImageBitmap(BitmapUtilities.getRoundedCornerBitmapNoBorders(
                BitmapUtilities.setBlackTransparencyLayer(((BitmapDrawable) thumbnail.getDrawable()).getBitmap(),
                        getContext()), 5, getContext()));
        Utils.changeImageButtonBackgroundDrawable(downloadButton, getActivity(), R.drawable.book_detail_download_button_clicked);
        Utils.changeImageButtonBackgroundDrawable(deleteButton, getActivity(), R.drawable.delete_book_button_off);
    }

    /**
     * Enables the download button and thumbnail of the detail fragment.
     */
    private void enabledDownloadButtonAndThumbnail() {
        // A failed book cannot be deleted from here. Only download and a cover tap stay active.
        deleteButton.setClickable(false);
        downloadButton.setClickable(true);
        thumbnail.setClickable(true);
        Utils.changeImageButtonBackgroundDrawable(downloadButton, getActivity(), R.drawable.download_book_button_selector);
        Utils.changeImageButtonBackgroundDrawable(deleteButton, getActivity(), R.drawable.delete_book_button_off);
    }

    /**
     * Enabled the play button and thumbnail from detail fragment.
     */
    private void enabledPlayButton() {
        // The cover stays unclickable, so playback starts only from the main button, which now
        // shows the play drawable. Its click reaches the player branch of downloadOrPlayBook.
        deleteButton.setClickable(true);
        downloadButton.setClickable(true);
        thumbnail.setClickable(false);
        Utils.changeImageButtonBackgroundDrawable(downloadButton, getActivity(), R.drawable.book_detail_play_button);
        Utils.changeImageButtonBackgroundDrawable(deleteButton, getActivity(), R.drawable.delete_book_button);
    }

    /**
     * Enabled the update button and thumbnail from detail fragment.
     */
    private void enabledUpdateButton() {
        // The cover stays clickable, so tapping it also starts the update through
        // downloadOrPlayBook. The delete drawable is not changed here.
        deleteButton.setClickable(true);
        downloadButton.setClickable(true);
        thumbnail.setClickable(true);
        Utils.changeImageButtonBackgroundDrawable(downloadButton, getActivity(), R.drawable.book_detail_update_button);
    }

    /**
     * Starts loading the book through the service and tracks the download event.
     */
    private void downloadBook() {
        Preferences.setDownloadingBook(getContext(), true);
        disableDownloadButtonAndThumbnail();
        loadingCover.setVisibility(View.VISIBLE);
        // Analytics payload: the book name under the configured key, sent with the download event
        // name.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(getString(R.string.appsflyer_event_book_name_value_key), book.getName());
        AppsFlyerLib.getInstance().trackEvent(
                getContext(),
                getString(R.string.appsflyer_download_book_event_name),
                eventValue);
        // This only asks the service to load the book. Adding it to the child and the real
        // downloads begin later in onLoad.
        executeLoadBook(book.getId());
    }

    /**
     * Deletes the book of the current child through the service.
     */
    private void deleteBook() {
        // Back and delete are switched off so the dialog cannot be closed, and no second delete
        // sent, while the service works. Back is re-enabled only in onBookDownloadFinished.
        disableUpdateButtonAndThumbnail();
        loadingCover.setVisibility(View.VISIBLE);
        backButton.setClickable(false);
        Utils.changeImageButtonBackgroundDrawable(backButton, getActivity(), R.drawable.new_mirelio_login_back_off);
        deleteButton.setClickable(false);
        Utils.changeImageButtonBackgroundDrawable(deleteButton, getActivity(), R.drawable.delete_book_button_off);

        // Saved now because onBookDeleted receives only the event and needs these ids to clear the
        // matching local activities.
        QuestionsIds = book.getQuestionIds();

        // isAnUpdate carries the current flag. After a confirmed plain delete it has already been
        // reset to false.
        executeDeleteChildBook(Preferences.getCurrentChildId(getActivity()),
                book.getId(), update);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.book_detail_back_button:
                // Notifies bus subscribers with a false value before the dialog animates out.
                eventBus.post(new LibraryListAdapterOnClickEvent(false));
                dismissWithAnimation();
                break;
            case R.id.book_detail_delete_button:
                new AlertDialog.Builder(getActivity(),
                        R.style.MyDialogTheme).setMessage(R.string.bookshelf_warning_deletebook_subtitle)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A user-confirmed delete is never part of an update. Clearing the
                                // flag makes onBookCompletedDeleted dismiss instead of
                                // re-downloading.
                                if (update)
                                    update = false;
                                deleteBook();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
                break;
            case R.id.book_detail_download_button:
                downloadOrPlayBook();
                break;
            // The cover and the main button share the same logic, so both download, play or update
            // in the same way.
            case R.id.book_detail_thumbnail:
                downloadOrPlayBook();
                break;
            default:
                break;
        }
    }

    /**
     * Any status other than DOWNLOADED starts a download. DOWNLOADED without update shows the
     * loading dialog and opens the player with the book under the same key used in onCreate.
     * DOWNLOADED with update first deletes the book (the download follows in
     * onBookCompletedDeleted), but only when online; offline it only shows a network error alert
     * whose button does nothing.
     */
    public void downloadOrPlayBook() {
        if (book.getStatus() != ManabookModel.Status.DOWNLOADED) {
            eventBus.post(new LibraryListAdapterOnClickEvent(false));
            downloadBook();
        } else if (book.getStatus() == ManabookModel.Status.DOWNLOADED && !update) {
            App.get().showLoadingDialog(getActivity());
            final Intent detail = new Intent(getActivity(), BookPlayerActivity.class);
            detail.putExtra(Book.class.getSimpleName().toLowerCase(Locale.ENGLISH), book);
            getActivity().startActivity(detail);
        } else if (book.getStatus() == ManabookModel.Status.DOWNLOADED && update) {
            if (Utils.hasInternet(getActivity())) deleteBook();
            else {
                new AlertDialog.Builder(getActivity(),
                        R.style.MyDialogTheme).setMessage(R.string.error_network_failure_subtitle)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the cache opened in onCreate.
        ManabookCache.closeCache(manabookCache);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume keeps bus callbacks to the resumed state,
        // when the views and activity exist.
        eventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);
    }

    /**
     * Called once the book has been loaded; adds it to the current child and starts downloading it and its
     * questions.
     *
     * @param event the loaded book.
     */
    @Subscribe
    public void onLoad(BookSyncEvent event) {
        // Without a current child, nothing is started and the dialog stays open.
        final String childId = Preferences.getCurrentChildId(getActivity());
        if (childId == null) {
            return;
        }

        // The synced book from the event replaces the local one, so every service below and the
        // messages use the loaded data.
        book = event.getBook();

        // Three services start in order: record the book for the child, download its content (a
        // separate book service), and download its questions.
        executeAddChildBook(childId, book);
        executeDownloadBook(book);
        executeMirelioQuestionServices(book);

        // Counts this download toward the child's unlockable progress.
        ChildResourceData.getInstance().increaseUnlockable(ChildResourceData.DOWNLOAD_ACTION);

        FlurryHelper.logDownloadBookEvent(getActivity(), book.getName());
        Toast.makeText(getActivity(), getString(R.string.bookshelf_book_download_downloading) +
                " '" + book.getName() + "'", Toast.LENGTH_LONG).show();

        Preferences.setBookshelfBlink(getActivity(), true);

        // Announces the started download, then closes the dialog.
        eventBus.post(new BookStartDownloading());
        dismissWithAnimation();
    }

    @UiThread
    @Subscribe
    public void onLoadFailure(final ManabookException exception) {

    }

    /**
     * The exit animation plays on the fragment's root view, and the dialog is dismissed only when
     * it ends. dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss
     * throws after the state has been saved.
     */
    private void dismissWithAnimation() {
        YoYo.with(Techniques.RotateOutDownLeft).duration(500).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(view);
    }

    /**
     * Called when the book download has finished; re-enables the delete and back buttons.
     *
     * @param event the downloaded book event.
     */
    @Subscribe
    public void onBookDownloadFinished(final BookDownloadedEvent event) {
        // Clears `update` so later deletions follow the non-update path. Back and delete come back
        // here after being disabled by deleteBook.
        if (update)
            update = false;
        deleteButton.setClickable(true);
        Utils.changeImageButtonBackgroundDrawable(deleteButton, getContext(),
                R.drawable.delete_book_button);

        backButton.setClickable(true);
        Utils.changeImageButtonBackgroundDrawable(backButton, getActivity(), R.drawable.new_mirelio_login_back);
    }

    @Subscribe
    public void onBookDeleted(final ChildBooksDeletedEvent event) {
        // Opens its own cache instance, separate from the field, and closes it in the finally
        // block.
        ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");
        ChildProfile profile = cache.get(Preferences
                .getCurrentChildId(getActivity()), ChildProfile.class);
        // Example: saved ids [q1, q2] and child activity ids [q2, q3] delete only the cached
        // activity q2, and the profile is saved with [q3]. Removing from activityIds is allowed
        // because the loop iterates over QuestionsIds.
        List<String> activityIds = profile.getActivitiesIds();

        try {
            // A null list, meaning no deleteBook since the last run, skips all removal, but the
            // cache is still closed.
            if (QuestionsIds != null) {
                for (String id : QuestionsIds) {
                    if (activityIds.contains(id)) {
                        BookActivity activity = cache.get(id, BookActivity.class);
                        cache.delete(activity);
                        activityIds.remove(id);
                    }
                }
                profile.setActivitiesIds(activityIds);
                cache.update(profile);
            }
        } catch (final ManabookException e) {
            Log.e(BookDetailFragment.class.getSimpleName(), "Error when delete a local activity", e);
        } finally {
            ManabookCache.closeCache(cache);
            QuestionsIds = null;
        }
    }

    @Subscribe
    public void onBookCompletedDeleted(final DeletedBookCompleteEvent event) {
        // Two completion events are needed. The first only raises the count to 1. On the second, a
        // plain delete dismisses the dialog, while an update immediately re-downloads the book.
        // Either way the count returns to 0.
        deletedSuccess++;
        if (deletedSuccess == 2 && !update) {
            dismissWithAnimation();
            deletedSuccess = 0;
        } else if (deletedSuccess == 2 && update) {
            downloadBook();
            deletedSuccess = 0;
        }
    }

    /**
     * Each execute method builds an explicit service Intent whose action string names the request,
     * with values passed as extras. Here only the book id is sent.
     */
    private void executeLoadBook(final String bookId) {
        final Intent actionLoadBook = new Intent(getActivity(), MireLioService.class);
        actionLoadBook.setAction("loadBook");
        actionLoadBook.putExtra("bookId", bookId);
        getActivity().startService(actionLoadBook);
    }

    /**
     * The isAnUpdate extra lets the service tell a plain delete from the delete half of an update.
     */
    private void executeDeleteChildBook(final String childId, final String bookId, final boolean isAnUpdate) {
        final Intent actionDeleteChildBook = new Intent(getActivity(), MireLioService.class);
        actionDeleteChildBook.setAction("deleteChildBook");
        actionDeleteChildBook.putExtra("childId", childId);
        actionDeleteChildBook.putExtra("bookId", bookId);
        actionDeleteChildBook.putExtra("isAnUpdate", isAnUpdate);
        getActivity().startService(actionDeleteChildBook);
    }

    /**
     * The whole book travels as a Serializable extra, not just its id.
     */
    private void executeAddChildBook(final String childId, final Book book) {
        final Intent actionAddChildBook = new Intent(getActivity(), MireLioService.class);
        actionAddChildBook.setAction("addChildBook");
        actionAddChildBook.putExtra("childId", childId);
        actionAddChildBook.putExtra("book", book);
        getActivity().startService(actionAddChildBook);
    }

    /**
     * The content download goes to the book service instead of the general service used for load,
     * add and delete.
     */
    private void executeDownloadBook(final Book book) {
        final Intent actionDownloadBook = new Intent(getActivity(), MireLioBookService.class);
        actionDownloadBook.setAction("downloadBook");
        actionDownloadBook.putExtra("book", book);
        getActivity().startService(actionDownloadBook);
    }

    /**
     * The question download runs in its own service, started right after the content download in
     * onLoad.
     */
    private void executeMirelioQuestionServices(Book book) {
        final Intent actionDownloadQuestions = new Intent(getActivity(), MireLioQuestionService.class);
        actionDownloadQuestions.setAction("downloadQuestions");
        actionDownloadQuestions.putExtra("book", book);
        getActivity().startService(actionDownloadQuestions);
    }
}
