/*
 * Supplies page images to a CurlView page-curl widget from the book pages held in this
 * ArrayAdapter. setData replaces the page list, and getPageCount reports its size to the CurlView.
 * When the view asks for a page, updatePage checks the index and width, reads the view mode, and
 * in one-page mode loads the page image from the cache as a bitmap for the requested size and sets
 * it as the page's front texture. updateZeroPage loads the first page the same way, and on a load
 * failure marks the book FAILED in the cache, closes the player and shows a toast.
 */
package com.mirelio.application.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.mirelio.application.R;
import com.mirelio.application.bookplayer.BookPlayerActivity;
import com.mirelio.application.utils.BitmapUtilities;

import fi.harism.curl.CurlPage;
import fi.harism.curl.CurlView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Page;

public class BookPageAdapter extends ArrayAdapter<Page> implements CurlView.PageProvider {
	private static final String TAG = "Curl" + BookPageAdapter.class.getSimpleName();
	private final Book mBook;
	private BookPlayerActivity playerInstance;
	private final CurlView mCurlView;
	private final ManabookCache mCache;
	private final Context mCtx;

	/**
	 * All four arguments are required; the application context serves bitmap loading and toasts,
	 * while the activity itself is kept so a broken book can close the player.
	 */
	public BookPageAdapter(BookPlayerActivity ctx, CurlView curlView, ManabookCache cache, Book book) {
		super(ctx, 0);
		if (ctx == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}
		if (curlView == null) {
			throw new IllegalArgumentException("CurlView cannot be null");
		}
		if (cache == null) {
			throw new IllegalArgumentException("Cache cannot be null");
		}
		if (book == null) {
			throw new IllegalArgumentException("Book cannot be null");
		}
		mCtx = ctx.getApplicationContext();
		playerInstance = ctx;
		mCurlView = curlView;
		mCache = cache;
		mBook = book;
	}

	/**
	 * No view is built here; pages reach the screen through the PageProvider methods below rather
	 * than through list rendering.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	@Override
	public int getPageCount() {
		return getCount();
	}

	@Override
	public void updatePage(CurlPage page, int width, int height, int pageIndex) {
		// A negative index is rejected outright, while a width of 0 or less returns quietly and
		// leaves the page's texture untouched.
		if (pageIndex < 0) {
			throw new IllegalArgumentException("There are no minus pages!!!");
		}
		if (width <= 0) {
			return;
		}

        Log.d(TAG, "Load page with dimension  " + width + "x" + height);
		long startTime = System.currentTimeMillis();
		// The mode is read on every call so the one-page or two-page path follows the view's
		// current setting.
		int mode = mCurlView.getViewMode();

		if (mode != CurlView.SHOW_TWO_PAGES) {
			updateOnePageMode(page, width, height, pageIndex);
		} else {
			updateTwoPageMode(page, width, height, pageIndex);
			// FIXME: crash on two page mode
			throw new IllegalArgumentException("TODO: not supported yet");
		}
		long elapsedTime = System.currentTimeMillis() - startTime;
		Log.d("Performance", "updatePage took " + elapsedTime + "ms");
	}

	private void updateOnePageMode(CurlPage page, final int width, final int height, int pageIndex) {
        Log.d(TAG, "updateOnePageMode, page index:  " + pageIndex);
		Bitmap texture = null;
		InputStream stream = null;
		try {
			// getItem reads straight from the adapter's list, so pageIndex must lie within the
			// range set by setData.
			Page pageModel = getItem(pageIndex);
            stream = mCache.getAttachment(mBook, pageModel.getImage());

			// The requested width and height are passed to the loader so the bitmap is sized for
			// the curl page being drawn.
			texture = BitmapUtilities.loadStreamBitmap(mCtx, stream, width, height, 0);
			page.setTexture(texture, CurlPage.SIDE_FRONT);
		} catch (ManabookNotFoundException | IOException e) {
			Log.e(TAG, "Failed to laod image");
		} finally {
			// The stream is closed whether or not decoding succeeded, and a failure to close is
			// ignored so it cannot hide the page result.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioe) {
					// ignore
				}
			}
		}
	}

	private void updateTwoPageMode(CurlPage page, int width, int height, int pageIndex) {
	}

	@Override
	public void updateZeroPage(CurlPage page, int width, int height) {
		Bitmap texture = null;
		InputStream stream = null;
		try {
			Page pageModel = getItem(0);
			// A first page with no image returns early and is left without a texture; this is not
			// treated as an error.
			if (!pageModel.hasImage()) {
				return;
			}
			stream = mCache.getAttachment(mBook, pageModel.getImage());

			texture = BitmapUtilities.loadStreamBitmap(mCtx, stream, width, height, 0);
			page.setTexture(texture, CurlPage.SIDE_FRONT + CurlPage.SIDE_BACK);
		} catch (ManabookNotFoundException | IOException e) {
			// A first page that cannot be loaded makes the whole book count as unplayable: the
			// FAILED status is saved to the cache through upsert, the player activity is finished,
			// and the user is told.
			mBook.setStatus(ManabookModel.Status.FAILED);
			mCache.upsert(mBook);
			playerInstance.finish();
			Toast.makeText(mCtx, mCtx.getString(R.string.bookshelf_error_book_unplayable), Toast.LENGTH_LONG).show();
			Log.e(TAG, "Failed to load image: " + e.getMessage());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioe) {
					// ignore
				}
			}
		}
	}

	/**
	 * A null list simply empties the adapter, and any other list replaces the current pages in
	 * order.
	 */
	public void setData(List<Page> elements) {
		clear();
		if (elements != null) {
			addAll(elements);
		}
	}
}
