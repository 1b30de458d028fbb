/*
 * Checkable list of users for tagging. It is filled either once from the local store, sorted by
 * tagged_time descending, or by a server search for each term. A row shows checked while its user
 * is in the selected or the tagged list. A tap in onItemClick changes only the selected list and
 * is then passed on to the outer listener. The membership tests use contains, so they depend on
 * how UserObject compares for equality.
 */
package com.jallafen.android.common.adapters.users;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.GroupCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;

/**
 * Check list of users to tag on a workout: either the recently tagged users (from the local store,
 * newest first) or the users matching a search term. A row is checked while its user is selected
 * here or already tagged.
 */
public class TaggedUsersAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private List<UserObject> mObjects = new ArrayList<UserObject>();
    private List<UserObject> mSelected = new ArrayList<UserObject>();
    private List<UserObject> mTagged = new ArrayList<UserObject>();
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private String mTerm;

    public TaggedUsersAdapter(boolean isRecent) {
        if (isRecent) {
            // The store answers through a callback, so the list stays empty until it arrives. An
            // adapter that is not recent starts empty and waits for setTerm.
            SingleDBManager.getSharedInstance().fetchAllWithSort(UserObject.class, "tagged_time DESC", new CollectionReceiver<UserObject>() {
                @Override
                public void onCollectionReceived(List<UserObject> objects) {
                    setObjects(objects);
                }
            });
        }
    }

    /**
     * Users whose name matches the term; only the answer to the latest term is shown.
     */
    public void setTerm(final String term) {
        // Stored before the request so the callback can drop answers to older terms. For example,
        // after typing "jo" and then "joe", the reply for "jo" finds mTerm is "joe" and is
        // ignored.
        mTerm = term;
        // A null or blank term such as "  " empties the list at once without a request. mTerm
        // still changes, so any reply still pending is dropped.
        if (term == null || term.trim().length() < 1) {
            setObjects(new ArrayList<UserObject>());
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("search", term.trim());
        User.index(params, Api.HTTPCachePolicy.Ignore).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                if (!term.equals(mTerm)) return;

                List<UserObject> users = new ArrayList<UserObject>();
                for (User user : (List<User>) ((Api.ApiResponse) result).getResult()) {
                    // Converted to the same UserObject form the tagged strip keeps, so that
                    // contains checks against mSelected and mTagged can match these users.
                    users.add(TaggedUsersImageAdapter.userObjectForUser(user));
                }
                setObjects(users);
            }
        });
    }

    private void setObjects(List<UserObject> objects) {
        // The given list is kept as it is, not copied. Null becomes an empty list, so getCount
        // always has a list to read.
        mObjects = objects != null ? objects : new ArrayList<UserObject>();
        notifyDataSetChanged();
    }

    public List<UserObject> getObjects() {
        return mObjects;
    }

    public List<UserObject> getSelected() {
        return mSelected;
    }

    public void setTagged(ArrayList<UserObject> tagged) {
        // Replaces the list that rows are checked against; null counts as none.
        mTagged = tagged != null ? tagged : new ArrayList<UserObject>();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private boolean isChecked(UserObject user) {
        return mSelected.contains(user) || mTagged.contains(user);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public UserObject getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupCell cell = convertView instanceof GroupCell ? (GroupCell) convertView : new GroupCell(parent.getContext());
        UserObject user = getItem(position);

        cell.setSelectMode(true);
        cell.setUserObject(user);
        cell.setChecked(isChecked(user));
        return cell;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserObject user = getItem(position);

        // A tap flips the row: a checked user (selected or tagged) is let go, another one picked.
        if (isChecked(user)) {
            mSelected.remove(user);
        } else {
            mSelected.add(user);
        }
        // Rebinds the rows so the new check state shows before the outer listener runs.
        notifyDataSetChanged();

        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(parent, view, position, id);
        }
    }
}
