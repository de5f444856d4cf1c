package com.gallalio.wheelview.adapter;

import java.util.List;

/**
 * A {@link WheelAdapter} backed by a list: the wheel shows one item per element of the list.
 * Subclasses say which drawable stands for each item in {@link #getDrawable(int)}.
 */
public abstract class WheelArrayAdapter<T> implements WheelAdapter {

    private final List<T> mItems;

    public WheelArrayAdapter(List<T> items) {
        mItems = items;
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
}
