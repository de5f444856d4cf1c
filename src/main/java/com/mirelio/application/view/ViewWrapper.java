package com.mirelio.application.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * {@link RecyclerView.ViewHolder} holding one item view of a
 * {@link com.mirelio.application.adapter.RecyclerViewAdapterBase}.
 *
 * @param <V> the type of the item view
 */
public class ViewWrapper<V extends View> extends RecyclerView.ViewHolder {

    private final V mView;

    public ViewWrapper(V itemView) {
        super(itemView);
        mView = itemView;
    }

    public V getView() {
        return mView;
    }
}
