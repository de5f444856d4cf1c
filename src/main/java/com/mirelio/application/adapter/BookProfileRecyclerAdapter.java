/*
 * Shows Book items as BookProfileView rows, passing every row the same openBook and isLocal flags
 * and fragment manager. The setters do not refresh the list, so new values only reach rows bound
 * after the change.
 */
package com.mirelio.application.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.mirelio.application.view.BookProfileView;
import com.mirelio.application.view.ViewWrapper;

import jp.co.prirevia.manabook.api.models.Book;

public class BookProfileRecyclerAdapter extends RecyclerViewAdapterBase<Book, BookProfileView> {
	
	/**
	 * Both flags start false and apply to every row alike.
	 */
	boolean openBook = false;
	boolean isLocal = false;
    Context context;
	FragmentManager mFragmentManager;
	
	public BookProfileRecyclerAdapter(Context context) {
        this.context = context;
    }
	
	@Override
	protected BookProfileView onCreateItemView(ViewGroup parent, int viewType) {
		return new BookProfileView(context);
	}
	
	@Override
	public void onBindViewHolder(ViewWrapper<BookProfileView> viewHolder, int position) {
		
		BookProfileView profileView = viewHolder.getView();
		profileView.bind(items.get(position), openBook, mFragmentManager, isLocal);
		
	}
	
	/**
	 * No notifyDataSetChanged is called, so rows already on screen keep the old flag until they
	 * are rebound.
	 */
	public void setOpenBook(boolean flag){
		openBook = flag;
	}

	public void setIsLocal(boolean flag){
		isLocal = flag;
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;
	}
}
