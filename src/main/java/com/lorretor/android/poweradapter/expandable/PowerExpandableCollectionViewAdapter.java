/*
 * Adapts a map of collections to an ExpandableListView. Group and child positions are turned into
 * objects by walking the key set, and then the group's collection, with nth. Views are reused when
 * convertView already has the right class, otherwise created, and are handed with their object to
 * the abstract bind methods. Positions double as IDs, which is why the IDs are declared unstable.
 */
package com.lorretor.android.poweradapter.expandable;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Expandable adapter over mMap: each key is a group (in the map's order) and its collection the
 * group's children. Group views are GV, child views CV, both created through their (Context)
 * constructor and filled by setGroupViewData / setChildViewData.
 */
public abstract class PowerExpandableCollectionViewAdapter<M extends Map<K, C>, C extends Collection<T>, K, T, GV extends View, CV extends View>
        extends BaseExpandableListAdapter {
    /**
     * Assigned by subclasses. Group order follows the map's iteration order, for example insertion
     * order for a LinkedHashMap or sorted order for a TreeMap.
     */
    protected M mMap;

    private final Class<GV> mGroupViewClass;
    private final Class<CV> mChildViewClass;

    public PowerExpandableCollectionViewAdapter(final Class<GV> groupViewClass, final Class<CV> childViewClass) {
        this.mGroupViewClass = groupViewClass;
        this.mChildViewClass = childViewClass;
    }

    public abstract void setGroupViewData(int groupPosition, GV view, K key, boolean isExpanded);

    public abstract void setChildViewData(int groupPosition, int childPosition, CV view, T child, boolean isLastChild);

    @Override
    public int getGroupCount() {
        return this.mMap == null ? 0 : this.mMap.size();
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        // A key whose value is null counts as an empty group.
        C children = this.mMap.get(getGroup(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public K getGroup(final int groupPosition) {
        // Each call is linear in groupPosition: with keys A, B, C, position 2 skips A and B and
        // returns C.
        return nth(this.mMap.keySet().iterator(), groupPosition);
    }

    @Override
    public T getChild(final int groupPosition, final int childPosition) {
        return nth(this.mMap.get(getGroup(groupPosition)).iterator(), childPosition);
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are bare positions, so they shift whenever the map changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
        GV view = this.mGroupViewClass.isInstance(convertView) ? this.mGroupViewClass.cast(convertView)
                : PowerObjectViewAdapter.newView(this.mGroupViewClass, parent);
        setGroupViewData(groupPosition, view, getGroup(groupPosition), isExpanded);
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
        CV view = this.mChildViewClass.isInstance(convertView) ? this.mChildViewClass.cast(convertView)
                : PowerObjectViewAdapter.newView(this.mChildViewClass, parent);
        // The child object is looked up again on every bind, so each row costs two linear walks.
        setChildViewData(groupPosition, childPosition, view, getChild(groupPosition, childPosition), isLastChild);
        return view;
    }

    /**
     * position must be below the number of remaining elements, or the last next() throws
     * NoSuchElementException.
     */
    private static <E> E nth(final Iterator<E> iterator, final int position) {
        for (int i = 0; i < position; i++) {
            iterator.next();
        }
        return iterator.next();
    }
}
