/*
 * Binds a plain array to list rows. getCount and getItem read the array given to setObjects, and
 * getView reuses or creates a V and lets setViewData fill it for the position.
 */
package com.lorretor.android.poweradapter.array;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

/**
 * Adapter over an array of T whose rows are views of class V, created through their (Context)
 * constructor and filled by setViewData.
 */
public abstract class PowerArrayObjectViewAdapter<T, V extends View> extends BaseAdapter {
    private final Class<V> mViewClass;
    private final Class<T> mObjectClass;
    private T[] mObjects;

    public PowerArrayObjectViewAdapter(final Class<V> viewClass, final Class<T> objectClass) {
        this.mViewClass = viewClass;
        this.mObjectClass = objectClass;
    }

    public void setObjects(final T[] objects) {
        // The array is kept as given, and no change notification is sent.
        this.mObjects = objects;
    }

    public abstract void setViewData(V view, int position);

    @Override
    public int getCount() {
        return this.mObjects == null ? 0 : this.mObjects.length;
    }

    @Override
    public T getItem(final int position) {
        // Class.cast checks each item against mObjectClass at run time.
        return this.mObjectClass.cast(this.mObjects[position]);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A null or foreign convertView fails isInstance, so a new V is made instead of casting
        // it.
        V view = this.mViewClass.isInstance(convertView) ? this.mViewClass.cast(convertView)
                : PowerObjectViewAdapter.newView(this.mViewClass, parent);
        setViewData(view, position);
        return view;
    }
}
