package com.lorretor.android.poweradapter;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * BaseAdapter over a list of objects held in mObjects; subclasses make the views.
 */
public abstract class PowerObjectAdapter<C extends List<T>, T> extends BaseAdapter {
    protected C mObjects;

    @Override
    public int getCount() {
        // A null list counts as empty.
        return this.mObjects == null ? 0 : this.mObjects.size();
    }

    @Override
    public T getItem(final int position) {
        // Only valid for 0 <= position < getCount(); a null list is not guarded here.
        return this.mObjects.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they change when the list changes.
        return position;
    }
}
