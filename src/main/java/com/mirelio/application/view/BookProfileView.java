/*
 * Shows a book cover that can open the book player when tapped. The constructor inflates the
 * layout into itself and reads the cover size. Bind stores the book and the open flag, then loads
 * the cover either through the local cache helper or by download. Taps reach onItemClicked through
 * the generated binding, which uses the stored book, so bind must run first.
 */
package com.mirelio.application.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirelio.application.R;
import com.mirelio.application.bookplayer.BookPlayerActivity;
import com.mirelio.application.utils.Utils;
import com.squareup.picasso.Picasso;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.Book;

public class BookProfileView extends RelativeLayout {


  private static final String TAG = "BookProfileView";
  private Book book;
  private Context mCtx;

  private FragmentManager mFragmentManager;

  private boolean openBook;
  int COVER_WIDTH;
  int COVER_HEIGHT;

  @BindView(R.id.book_profile_item_cover)
  ImageView mCover;

  public BookProfileView(Context context) {
    super(context);
    mCtx = context;
    LayoutInflater.from(mCtx).inflate(R.layout.book_profile_item, this, true);
    ButterKnife.bind(this);
    // Cover dimensions in pixels, used to resize downloaded images.
    COVER_WIDTH = getResources().getDimensionPixelOffset(R.dimen.child_profile_book_width);
    COVER_HEIGHT = getResources().getDimensionPixelOffset(R.dimen.child_profile_book_height);
  }

  public void bind(Book book, boolean openBook, FragmentManager fragmentManager, boolean useCache) {
    this.openBook = openBook;
    this.book = book;
    this.mFragmentManager = fragmentManager;

    // With useCache, the image is set through Utils from the named cache. Otherwise Picasso
    // downloads the cover URL, shows the default cover until it loads, and resizes it to the cover
    // dimensions.
    if(useCache){
      ManabookCache cache = ManabookCache.getCache(mCtx, "kidintdb");
      Utils.setImageFromResource(mCtx, cache,
              mCover, book, book.getCoverImage(), true);
    }else {
      Picasso.with(mCtx).load(book.getCoverImage().getUrl().toString()).placeholder(R.drawable.cover_default).resize(COVER_WIDTH,COVER_HEIGHT).into(mCover);
    }

  }

  @OnClick(R.id.book_profile_item_overlay)
  public void onItemClicked(){
    // Opens the player only when bound with openBook true, passing the book as an intent extra.
    if (openBook) {
      Intent intent = new Intent(mCtx, BookPlayerActivity.class);
      intent.putExtra("book", book);
      mCtx.startActivity(intent);
    }
  }

}
