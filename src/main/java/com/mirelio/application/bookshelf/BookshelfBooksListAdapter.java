/*
 * Binds a list of books to grid cells, each showing a cover, language, age and status flags, and a
 * dimmed overlay for download progress or failure chosen by the book's status. Covers come from
 * the network through Picasso when online and the book has no pending update, and otherwise from a
 * local cache bitmap. Each view holder joins the shared EventBus while attached and opens a detail
 * dialog on a tap, and a bus event keeps every cell from opening a second one. The adapter keeps
 * the last download progress from bus events in a static field the holders read. A single status
 * string shared by all cells decides whether a newly downloaded book gets a short fill-up
 * animation.
 */
package com.mirelio.application.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirelio.application.R;
import com.mirelio.application.events.BookDownloadProgressEvent;
import com.mirelio.application.events.ChildBooksDeletedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.LibraryListAdapterOnClickEvent;
import com.mirelio.application.models.Bookshelf;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.BitmapUtilities;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;

public class BookshelfBooksListAdapter extends RecyclerView.Adapter<BookshelfBooksListAdapter.BookViewHolder> {

    /**
     * Holds one cell's views and the book bound to it; the book stays null until the first bind,
     * and taps are ignored until then.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private Book book = null;
        private boolean update = false;
        /**
         * True while some detail dialog is open; it is set by this holder's own tap and by any
         * LibraryListAdapterOnClickEvent from the bus, so it blocks a second dialog from any cell.
         */
        private boolean onClick = false;
        private ImageView cover;
        private ImageView languageFlag;
        private ImageView ageFlag;
        private ImageView statusFlag;
        private ImageView infoButton;
        private ProgressBar downloadProgressBar;

        private View blackTransparency;
        private LinearLayout downloadProgressContainer;
        private TextView downloadProgressText;

        private LinearLayout downloadFailedContainer;
        private TextView downloadFailedTitle;
        private TextView downloadFailedSubtitle;

        private FragmentManager mFragmentManager;

        private EventBus mBus;


        public BookViewHolder(View itemView, FragmentManager fm) {
            super(itemView);
            mFragmentManager = fm;
            cover = (ImageView) itemView.findViewById(R.id.new_book_cell_cover);
            languageFlag = (ImageView) itemView.findViewById(R.id.new_book_cell_language_flag);
            ageFlag = (ImageView) itemView.findViewById(R.id.new_book_cell_age_flag);
            statusFlag = (ImageView) itemView.findViewById(R.id.new_book_cell_status_flag);
            infoButton = (ImageView) itemView.findViewById(R.id.new_book_cell_info_button);
            downloadProgressBar = (ProgressBar) itemView.findViewById(R.id.new_book_cell_download_progress_bar);

            blackTransparency = itemView.findViewById(R.id.new_book_cell_black_transparency);
            downloadProgressContainer = (LinearLayout) itemView.findViewById(R.id.new_book_cell_download_progress_container);
            downloadProgressText = (TextView) itemView.findViewById(R.id.new_book_cell_download_progress_text);

            downloadFailedContainer = (LinearLayout) itemView.findViewById(R.id.new_book_cell_falied_download);
            downloadFailedTitle = (TextView) itemView.findViewById(R.id.new_book_cell_failed_download_title);
            downloadFailedSubtitle = (TextView) itemView.findViewById(R.id.new_book_cell_failed_download_subtitle);

            mBus = EventBus.getInstance();
            // on the bus while the cell shows, so that a cell of a rebuilt or left list leaves it
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    mBus.register(BookViewHolder.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    mBus.unregister(BookViewHolder.this);
                }
            });

            downloadProgressText = (TextView) itemView.findViewById(R.id.new_book_cell_download_progress_text);
            // The info button and the whole cell open the same detail dialog.
            infoButton.setOnClickListener(this);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (book == null){
                return;
            }
            // Posting true before showing the dialog also reaches every other attached holder,
            // which sets its own flag; taps stay blocked until an event carrying false arrives.
            if (!onClick) {
                onClick = true;
                mBus.post(new LibraryListAdapterOnClickEvent(onClick));
                BookDetailFragment dialog = new BookDetailFragment(book);
                Bundle bundle = new Bundle();
                bundle.putSerializable("book", book);

                // Only a downloading book passes the adapter's last global progress to the dialog,
                // and any other status passes 0; the update flag tells the dialog whether the book
                // has a pending update.
                if (book.getStatus() == ManabookModel.Status.DOWNLOADING) {
                    bundle.putInt("progress", BookshelfBooksListAdapter.globalProgress);
                } else {
                    bundle.putInt("progress", 0);
                }
                bundle.putBoolean("update", update);
                dialog.setArguments(bundle);

                // show dialog
                dialog.show(mFragmentManager, BookDetailFragment.class.getSimpleName());
            }
        }

        /**
         * Opens the dialog without the null and open-dialog checks that onClick makes, so the
         * caller must have bound a book first.
         */
        public void showBookDetail(){
            onClick = true;
            mBus.post(new LibraryListAdapterOnClickEvent(onClick));
            BookDetailFragment dialog = new BookDetailFragment(book);
            Bundle bundle = new Bundle();
            bundle.putSerializable("book", book);

            if (book.getStatus() == ManabookModel.Status.DOWNLOADING) {
                bundle.putInt("progress", BookshelfBooksListAdapter.globalProgress);
            } else {
                bundle.putInt("progress", 0);
            }
            bundle.putBoolean("update", update);
            dialog.setArguments(bundle);

            // show dialog
            dialog.show(mFragmentManager, BookDetailFragment.class.getSimpleName());
        }

        /**
         * A null book is ignored, keeping the previously bound one.
         */
        public void setBook(Book book) {
            if (book == null) {
                return;
            }
            this.book = book;
        }

        public void setUpdate(boolean update) {
            this.update = update;
        }

        /**
         * Runs for every holder registered while attached, including the one that posted the
         * event.
         */
        @Subscribe
        public void getOnClickEvent(LibraryListAdapterOnClickEvent event) {
            this.onClick = event.getOnClick();
        }
    }

    private List<Book> mData;
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int previewWidth;
    private int previewHeight;

    /**
     * Latest download progress from BookDownloadProgressEvent, static so every holder can read it
     * when opening a dialog; it is not tied to any one book.
     */
    protected static int globalProgress;

    private Bookshelf mBookshelf = null;

    /**
     * Ids of books with a pending update; it must be set before binding, since onBindViewHolder
     * reads it for every row.
     */
    private ArrayList<String> haveAnUpdate;

    /**
     * Status of the most recently bound or animated cell, shared by all rows; a DOWNLOADED bind
     * animates only when this value is "DOWNLOADING".
     */
    private String status = "";

    public BookshelfBooksListAdapter(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
        // Picasso resizes network covers to these pixel sizes.
        previewWidth = mContext.getResources().getDimensionPixelSize(R.dimen.book_store_cover_width);
        previewHeight = mContext.getResources().getDimensionPixelSize(R.dimen.book_store_cover_height);
    }

    /**
     * The list is kept by reference, so add() also changes the caller's list.
     */
    public void setData(List<Book> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setListOfUpdatesBooks(ArrayList<String> listOfBooks) {
        haveAnUpdate = listOfBooks;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.new_book_cell, parent, false);
        return new BookViewHolder(view, mFragmentManager);
    }

    @Override
    public void onBindViewHolder(final BookViewHolder holder, int position) {
        final BookViewHolder viewHolder = holder;
        // This cache supplies the local cover bitmaps used when the download animation finishes
        // and on the offline cover path.
        final ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");
        final Book book = mData.get(position);
        switch (book.getStatus()) {
            case NEW:
                viewHolder.blackTransparency.setVisibility(View.GONE);
                viewHolder.downloadProgressContainer.setVisibility(View.GONE);
                viewHolder.downloadFailedContainer.setVisibility(View.GONE);
                status = "NEW";
                break;
            case DOWNLOADING:
                // Integer percentage of bytes done, for example 300 of 1200 gives 25; getSize must
                // be non-zero here.
                int progress = Long.valueOf(book.getProgress() * 100 / book.getSize()).intValue();
                viewHolder.downloadProgressBar.setProgress(progress);
                viewHolder.downloadProgressText.setText(mContext.getString(R.string.bookshelf_book_download_percentage,
                        progress));
                viewHolder.blackTransparency.setVisibility(View.VISIBLE);
                viewHolder.downloadProgressContainer.setVisibility(View.VISIBLE);
                viewHolder.downloadFailedTitle.setVisibility(View.GONE);
                viewHolder.downloadFailedSubtitle.setVisibility(View.GONE);
                // Raising the overlay and then the container keeps the progress text above the
                // dimmed layer.
                viewHolder.blackTransparency.bringToFront();
                viewHolder.downloadProgressContainer.bringToFront();
                status = "DOWNLOADING";

                break;
            case DOWNLOADED:
                // Only a cell whose previous bind left status at DOWNLOADING animates the bar to
                // full; other downloaded books just hide the overlays.
                if (status.equals("DOWNLOADING")) {
                    viewHolder.downloadFailedContainer.setVisibility(View.INVISIBLE);

                    // The remaining percent is spread over one second: with the bar at 60,
                    // percents is 40 and a tick comes every 25 ms, about 40 steps of one.
                    int percents = 100 - viewHolder.downloadProgressBar.getProgress();
                    if (percents > 0){
                        final long timeInterval = 1000 / percents;
                        new CountDownTimer(1000, timeInterval) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                int progress = viewHolder.downloadProgressBar.getProgress() + 1;
                                viewHolder.downloadProgressBar.setProgress(viewHolder.downloadProgressBar.getProgress() + 1);
                                // Ticks can carry the bar past 100; the text then stops updating,
                                // and onFinish shows the final value.
                                if (progress <= 100) {
                                    String percentage = mContext.getString(R.string.bookshelf_book_download_percentage,
                                            progress);
                                    viewHolder.downloadProgressText.setText(percentage);
                                }
                            }

                            @Override
                            public void onFinish() {
                                // Tops the bar up if the ticks fell short, then shows the cached
                                // cover with 20-pixel rounded corners and records DOWNLOADED.
                                if (viewHolder.downloadProgressBar.getProgress() < 100) {
                                    viewHolder.downloadProgressBar.setProgress(100);
                                    String percentage = mContext.getString(R.string.bookshelf_book_download_percentage,
                                            100);
                                    viewHolder.downloadProgressText.setText(percentage);
                                }
                                viewHolder.blackTransparency.setVisibility(View.GONE);
                                viewHolder.downloadProgressContainer.setVisibility(View.GONE);

                                viewHolder.cover.setImageBitmap(BitmapUtilities.getRoundedCornerBitmapNoBorders(
                                        BitmapUtilities.getBitmapFromResource(book, cache, mContext), 20, mContext));
                                viewHolder.cover.setVisibility(View.VISIBLE);
                                status = "DOWNLOADED";
                            }
                        }.start();
                    }else{
                        // When the bar is already at or past 100, the animation is skipped and the
                        // cached cover is shown at once.
                        viewHolder.blackTransparency.setVisibility(View.GONE);
                        viewHolder.downloadProgressContainer.setVisibility(View.GONE);

                        viewHolder.cover.setImageBitmap(BitmapUtilities.getRoundedCornerBitmapNoBorders(
                                BitmapUtilities.getBitmapFromResource(book, cache, mContext), 20, mContext));
                        viewHolder.cover.setVisibility(View.VISIBLE);
                        status = "DOWNLOADED";

                    }

                } else {
                    viewHolder.blackTransparency.setVisibility(View.GONE);
                    viewHolder.downloadProgressContainer.setVisibility(View.GONE);
                    viewHolder.downloadFailedContainer.setVisibility(View.GONE);
                }
                break;
            case FAILED:
                // A failed download keeps the dim layer, hides the progress, and brings the
                // failure texts to the front.
                viewHolder.blackTransparency.setVisibility(View.VISIBLE);
                viewHolder.downloadProgressContainer.setVisibility(View.GONE);

                viewHolder.downloadProgressContainer.bringToFront();

                viewHolder.downloadFailedTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(mContext));
                viewHolder.downloadFailedSubtitle.setTypeface(LayoutUtils.getCookiesNewTypeface(mContext));
                viewHolder.downloadFailedContainer.setVisibility(View.VISIBLE);
                viewHolder.downloadFailedContainer.bringToFront();
                status = "FAILED";
                break;
            default:
                break;
        }

        // Only English, Spanish and Portuguese set a flag; any other locale leaves whatever image
        // the recycled view already had.
        if (book.getLocale().equals(Locale.ENGLISH)) {
            viewHolder.languageFlag.setImageResource(R.drawable.new_book_cell_english_flag);
        } else if (book.getLocale().equals(new Locale("es"))) {
            viewHolder.languageFlag.setImageResource(R.drawable.new_book_cell_spanish_flag);
        } else if (book.getLocale().equals(new Locale("pt"))) {
            viewHolder.languageFlag.setImageResource(R.drawable.new_book_cell_portuguese_flag);
        }

        // Tiers are checked in order, so a book in several tiers shows the lowest one; a book in
        // none keeps the previous image.
        if (book.getCategoriesList().contains("age_tier_1")) {
            viewHolder.ageFlag.setImageResource(R.drawable.new_book_cell_1_age_flag);
        } else if (book.getCategoriesList().contains("age_tier_2")) {
            viewHolder.ageFlag.setImageResource(R.drawable.new_book_cell_3_age_flag);
        } else if (book.getCategoriesList().contains("age_tier_3")) {
            viewHolder.ageFlag.setImageResource(R.drawable.new_book_cell_5_age_flag);
        } else if (book.getCategoriesList().contains("age_tier_4")) {
            viewHolder.ageFlag.setImageResource(R.drawable.new_book_cell_8_age_flag);
        }

        // A book that is not downloaded shows the download button; a downloaded book shows the
        // update button if its id is in haveAnUpdate, and the play button otherwise.
        if (book.getStatus() != ManabookModel.Status.DOWNLOADED) {
            viewHolder.statusFlag.setImageResource(R.drawable.new_book_cell_download_button);
        } else if (!haveAnUpdate.contains(book.getId())) {
            viewHolder.statusFlag.setImageResource(R.drawable.new_book_cell_play_button);
        } else if (haveAnUpdate.contains(book.getId())) {
            viewHolder.statusFlag.setImageResource(R.drawable.new_book_cell_update_button);
        }

        // Phones get smaller texts and a phone-specific failure subtitle; tablets keep the
        // layout's values.
        if (!Utils.isTablet(mContext)) {
            viewHolder.downloadProgressText.setTextSize(10);
            viewHolder.downloadFailedTitle.setTextSize(15);
            viewHolder.downloadFailedSubtitle.setTextSize(10);
            viewHolder.downloadFailedSubtitle.setText(mContext.getString(R.string.new_bookshelf_failed_download_no_tablet));
        }

        // A book with a pending update always uses the local cover, as does any book while
        // offline; Picasso shows the placeholder until the preview loads and rounds it with radius
        // 8.
        if (Utils.hasInternet(mContext) && !haveAnUpdate.contains(book.getId())) {
            URL coverPath = book.getCoverImage().getPreviewUrl();

            Picasso.with(mContext)
                    .load(coverPath.toString())
                    .placeholder(R.drawable.cover_default)
                    .transform(new RoundedTransformation(8, mContext))
                    .resize(previewWidth, previewHeight)
                    .into(viewHolder.cover);
        } else {
            // Any failure to read or round the cached bitmap falls back to the default cover.
            try {
                viewHolder.cover.setImageBitmap(BitmapUtilities.getRoundedCornerBitmapNoBorders(
                        BitmapUtilities.getBitmapFromResource(book, cache, mContext), 20, mContext));
            } catch (Exception e) {
                Log.e("ERROR", "Exception while loading the book cover", e);
                viewHolder.cover.setImageResource(R.drawable.cover_default);
            }
        }

        // Stored last so the holder's tap uses this row's book and update flag.
        holder.setBook(book);
        holder.setUpdate(haveAnUpdate.contains(book.getId()));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public List<Book> getData() {
        return mData;
    }

    /**
     * Null is refused with an exception; add() does nothing until a bookshelf is set.
     */
    public void setBookshelf(Bookshelf bookshelf) {
        if (bookshelf == null) {
            throw new NullPointerException();
        }
        mBookshelf = bookshelf;
    }

    public void add(Book book) {
        if (mBookshelf == null) {
            return;
        }
        // indexOf relies on Book.equals: a match replaces that row and refreshes only it, and
        // otherwise the book is appended and the whole list refreshes.
        int pos = mData.indexOf(book);
        if (pos < 0) {
            mData.add(book);
            notifyDataSetChanged();
        } else {
            mData.set(pos, book);
            notifyItemChanged(pos);
        }
    }

    /**
     * Receives events only once the adapter itself is registered on the bus, which this class does
     * not do.
     */
    @Subscribe
    public void onBookDownloadProgress(BookDownloadProgressEvent event) {
        globalProgress = event.getGlobalProgress();
    }

    @Subscribe
    public void onBookDeleted(ChildBooksDeletedEvent event) {
        // Removes a deleted book's id from the update list so its next bind no longer shows the
        // update button; a plain deletion that is not an update resets status to "NEW", so no
        // DOWNLOADED bind animates until a DOWNLOADING one has happened.
        if (haveAnUpdate.contains(event.getBook().getId())) {
            haveAnUpdate.remove(haveAnUpdate.indexOf(event.getBook().getId()));
            setListOfUpdatesBooks(haveAnUpdate);
        } else if (!event.isAnUpdate()) {
            status = "NEW";
        }
    }
}
