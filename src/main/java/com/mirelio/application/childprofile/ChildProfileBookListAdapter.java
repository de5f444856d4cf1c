/*
 * Fills a RecyclerView of book cells from a list of Book objects and opens a detail dialog when a
 * cell is tapped. setData swaps the list and refreshes the view. onBindViewHolder sets each cell's
 * language, age and status images, loads the cover through Picasso and hands the Book to the
 * holder. Each holder listens on the shared EventBus while its view is attached. A tap posts an
 * event that sets the onClick flag of every listening holder, so one tap blocks further taps on
 * all attached cells until an event carrying false arrives.
 */
package com.mirelio.application.childprofile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirelio.application.R;
import com.mirelio.application.bookshelf.BookDetailFragment;
import com.mirelio.application.bookshelf.RoundedTransformation;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.LibraryListAdapterOnClickEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import jp.co.prirevia.manabook.api.models.Book;

public class ChildProfileBookListAdapter extends RecyclerView.Adapter<ChildProfileBookListAdapter.BookViewHolder> {
    /**
     * Cover size in pixels, read once from dimension resources and passed to Picasso's resize for
     * every cover.
     */
    private int previewWidth, previewHeight;
    private Context mContext;
    private FragmentManager mFragmentManager;
    /**
     * Held by reference, not copied; getItemCount reads its size, so setData must be called before
     * the RecyclerView asks for items.
     */
    private List<Book> mData;

    public ChildProfileBookListAdapter(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;

        previewWidth = mContext.getResources().getDimensionPixelSize(R.dimen.book_store_cover_width);
        previewHeight = mContext.getResources().getDimensionPixelSize(R.dimen.book_store_cover_height);
    }

    public void setData(List<Book> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_book_cell, parent, false);

        return new BookViewHolder(view, mFragmentManager);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {

        Book book = mData.get(position);
        // Locale.equals compares language, country and variant, so only a bare language code
        // matches; for example a book in en_US gets none of the three flags and the image view
        // keeps what it already shows.
        if (book.getLocale().equals(Locale.ENGLISH)) {
            holder.languageFlag.setImageResource(R.drawable.new_book_cell_english_flag);
        } else if (book.getLocale().equals(new Locale("es"))) {
            holder.languageFlag.setImageResource(R.drawable.new_book_cell_spanish_flag);
        } else if (book.getLocale().equals(new Locale("pt"))) {
            holder.languageFlag.setImageResource(R.drawable.new_book_cell_portuguese_flag);
        }
        // Tiers are tested in order and the first hit wins; for example a book listing both
        // age_tier_2 and age_tier_3 gets new_book_cell_3_age_flag, and a book with no tier leaves
        // the image untouched.
        if(book.getCategoriesList().contains("age_tier_1")){
            holder.ageFlag.setImageResource(R.drawable.new_book_cell_1_age_flag);
        }
        else if(book.getCategoriesList().contains("age_tier_2")){
            holder.ageFlag.setImageResource(R.drawable.new_book_cell_3_age_flag);
        }
        else if(book.getCategoriesList().contains("age_tier_3")){
            holder.ageFlag.setImageResource(R.drawable.new_book_cell_5_age_flag);
        }
        else if(book.getCategoriesList().contains("age_tier_4")){
            holder.ageFlag.setImageResource(R.drawable.new_book_cell_8_age_flag);
        }
        holder.statusFlag.setImageResource(R.drawable.new_book_cell_download_button);

        URL previewUrl = book.getCoverImage().getPreviewUrl();
        // A null URL or one whose text is empty falls back to cover_default without a network
        // load.
        if(previewUrl != null && !TextUtils.isEmpty(previewUrl.toString())) {
            // The placeholder shows while loading, then the image is rounded by
            // RoundedTransformation and scaled to the preview size.
            Picasso.with(mContext)
                    .load(previewUrl.toString())
                    .placeholder(R.drawable.cover_default)
                    .transform(new RoundedTransformation(8, mContext))
                    .resize(previewWidth, previewHeight)
                    .into(holder.cover);
        }
        else {
            holder.cover.setImageResource(R.drawable.cover_default);
        }
        holder.setBook(book);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public List<Book> getData() {
        return mData;
    }

    public static class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView cover;
        private ImageView languageFlag;
        private ImageView ageFlag;
        private ImageView statusFlag;
        private FragmentManager mFragmentManager;
        private Book book = null;
        private EventBus mBus;
        /**
         * True once any listening cell has been tapped; while true, onClick does nothing.
         */
        private boolean onClick = false;

        public BookViewHolder(View itemView, FragmentManager fragmentManager) {
            super(itemView);
            mFragmentManager = fragmentManager;

            cover = (ImageView) itemView.findViewById(R.id.new_book_cell_cover);
            languageFlag = (ImageView) itemView.findViewById(R.id.new_book_cell_language_flag);
            ageFlag = (ImageView) itemView.findViewById(R.id.new_book_cell_age_flag);
            statusFlag = (ImageView) itemView.findViewById(R.id.new_book_cell_status_flag);
            mBus = EventBus.getInstance();
            // On the bus only while the cell shows, so that a dropped cell is not kept by it
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // A holder whose view is detached misses posted events, so its flag keeps the
                    // value it had when it left the screen.
                    mBus.register(BookViewHolder.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    mBus.unregister(BookViewHolder.this);
                }
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The flag is raised and then broadcast, so every attached cell, this one included,
            // rejects taps while the detail dialog opens.
            if(book!=null && !onClick) {
                onClick = true;
                mBus.post(new LibraryListAdapterOnClickEvent(onClick));
                // The book goes both to the constructor and into the arguments under "book", with
                // "update" false, and the dialog is tagged with its class's simple name.
                BookDetailFragment fragment = new BookDetailFragment(book);
                Bundle bundle = new Bundle();
                bundle.putSerializable("book", book);
                bundle.putBoolean("update", false);
                fragment.setArguments(bundle);
                fragment.show(mFragmentManager, BookDetailFragment.class.getSimpleName());
            }
        }

        /**
         * A null book is ignored, so the holder keeps the last book it was given.
         */
        public void setBook(Book book) {
            if(book==null) {
                return;
            }
            this.book = book;
        }

        @Subscribe
        public void getOnClickEvent(LibraryListAdapterOnClickEvent event) {
            onClick = event.getOnClick();
        }

    }

}
