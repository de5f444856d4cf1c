package com.mirelio.application.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mirelio.application.view.ViewWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for a {@link RecyclerView} whose items are shown by one custom view each: subclasses
 * create the item view in {@link #onCreateItemView(ViewGroup, int)} and bind {@link #items} to it in
 * {@code onBindViewHolder(ViewWrapper, int)}.
 *
 * @param <T> the type of the items
 * @param <V> the type of the item view
 */
public abstract class RecyclerViewAdapterBase<T, V extends View> extends RecyclerView.Adapter<ViewWrapper<V>> {

    protected List<T> items = new ArrayList<>();

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public final ViewWrapper<V> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewWrapper<>(onCreateItemView(parent, viewType));
    }

    protected abstract V onCreateItemView(ViewGroup parent, int viewType);

    /**
     * Replaces the items shown. The list is copied, so subclasses may change {@link #items} freely
     * (the caller may pass a fixed or a sub list).
     */
    public void setData(List<T> data) {
        items = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    /**
     * @return the items shown, the live list.
     */
    public List<T> getData() {
        return items;
    }
}
