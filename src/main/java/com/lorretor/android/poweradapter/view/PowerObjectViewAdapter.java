/*
 * Adapts a list of objects to rows built from one view class. getView reuses the recycled
 * convertView when it is an instance of that class, and otherwise builds a new one by reflection
 * through its public (Context) constructor. Either way it passes the view and row position to the
 * subclass's setViewData. The list lives in the inherited mObjects and is replaced through
 * setObjects.
 */
package com.lorretor.android.poweradapter.view;

import android.view.View;
import android.view.ViewGroup;

import com.lorretor.android.poweradapter.PowerObjectAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * List adapter whose rows are views of class V, created through their (Context) constructor and
 * filled by setViewData.
 */
public abstract class PowerObjectViewAdapter<C extends List<T>, T, V extends View> extends PowerObjectAdapter<C, T> {
    private final Class<V> mViewClass;

    public PowerObjectViewAdapter(final Class<V> viewClass) {
        this.mViewClass = viewClass;
    }

    public void setObjects(final C objects) {
        this.mObjects = objects;
    }

    public abstract void setViewData(V view, int position);

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A null convertView, or one of another class, fails isInstance, so a fresh view is built;
        // a subclass of V counts as a match and is reused.
        V view = this.mViewClass.isInstance(convertView) ? this.mViewClass.cast(convertView) : newView(this.mViewClass, parent);
        setViewData(view, position);
        return view;
    }

    /**
     * A view of the given class made with its (Context) constructor.
     */
    public static <V extends View> V newView(final Class<V> viewClass, final ViewGroup parent) {
        try {
            return viewClass.getConstructor(android.content.Context.class).newInstance(parent.getContext());
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(viewClass.getName() + " needs a public (Context) constructor", e);
        }
    }
}
