package com.jallafen.android.common.adapters.users;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * The strip of users tagged on a workout, as pictures. Tapping a picture untags that user. Every
 * change is reported to the change receiver; a tap also to the click listener, with no parent and
 * the user as the view's tag.
 */
public class TaggedUsersImageAdapter extends BaseAdapter {

    private ArrayList<UserObject> mObjects = new ArrayList<UserObject>();
    private CollectionReceiver<UserObject> mOnChange;
    private AdapterView.OnItemClickListener mListener;

    /**
     * The user as kept in the tagged lists: id, name, picture and user name.
     */
    public static UserObject userObjectForUser(User user) {
        JSONObject json = new JSONObject();
        // The id is stored as a string, the same form the constructor uses to look users up in the
        // local store.
        json.put("id", "" + user.getUserId());
        json.put("term", user.getDisplayName());
        json.put("image", user.getImageUrl());
        json.put("slug", user.getNickname());
        return new UserObject(json);
    }

    public TaggedUsersImageAdapter(ArrayList<Long> ids, CollectionReceiver<UserObject> onChange, AdapterView.OnItemClickListener listener) {
        mOnChange = onChange;
        mListener = listener;

        if (ids == null) return;

        // Users tagged before are in the local store; the others are fetched.
        for (Long id : ids) {
            // A user found in the store is added without a change report; the receiver first hears
            // of the list on a later change.
            UserObject stored = SingleDBManager.getSharedInstance().getObjectById(UserObject.class, "" + id);
            if (stored != null) {
                mObjects.add(stored);
            } else {
                // Fetched users arrive later, in answer order, after the stored ones. The contains
                // check stops a user from appearing twice when it was inserted meanwhile.
                User.show(id, null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {
                        UserObject user = userObjectForUser((User) ((Api.ApiResponse) result).getResult());
                        if (!mObjects.contains(user)) {
                            mObjects.add(user);
                            changed();
                        }
                    }
                });
            }
        }
    }

    public ArrayList<UserObject> getObjects() {
        return mObjects;
    }

    public void insertObject(UserObject user, int index) {
        if (mObjects.contains(user)) return;

        // An index past the end appends. For example, index 5 on three users puts the new one at
        // index 3.
        mObjects.add(Math.min(index, mObjects.size()), user);
        changed();
    }

    public void insertAll(List<UserObject> users) {
        for (UserObject user : users) {
            if (!mObjects.contains(user)) {
                mObjects.add(user);
            }
        }
        // One report for the whole batch, sent even when every user was already present.
        changed();
    }

    public void clear() {
        mObjects.clear();
        changed();
    }

    /**
     * Stamps every tagged user as tagged now, so they lead the recent list.
     */
    public void markRecentTime() {
        long now = System.currentTimeMillis();
        for (UserObject user : mObjects) {
            user.setTaggedTime(now);
        }
    }

    private void changed() {
        notifyDataSetChanged();
    }

    /**
     * Also called by the owner after it changed the list itself, so the receiver hears of every
     * change.
     */
    @Override
    public void notifyDataSetChanged() {
        // Rows are rebound first, then the receiver gets the live list itself.
        super.notifyDataSetChanged();
        if (mOnChange != null) {
            mOnChange.onCollectionReceived(mObjects);
        }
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UserObject user = getItem(position);

        // Each call builds a new image view; convertView is not reused.
        AsyncImageView imageView = new AsyncImageView(parent.getContext());
        imageView.setTag(user);
        imageView.setImage(user.getImage())
                .resize((int) parent.getResources().getDimension(R.dimen.tagged_user_width),
                        (int) parent.getResources().getDimension(R.dimen.tagged_user_height))
                .setPlaceHolder(R.drawable.profile_image_placeholder)
                .setError(R.drawable.profile_image_placeholder)
                .load();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user bound to this view is removed, not the one now at the position, so the
                // right user goes even if the list shifted.
                mObjects.remove(user);
                changed();
                if (mListener != null) {
                    // There is no parent view; the position doubles as the id, matching getItemId.
                    mListener.onItemClick(null, v, position, position);
                }
            }
        });
        return imageView;
    }
}
