/*
 * Requests the full badge catalogue each time the view is created and shows it through an inner
 * adapter. The adapter checks each badge against the signed-in user's earned ids while it binds
 * the row. The empty view doubles as status text: it shows a loading message while the request
 * runs, a failure message on an error or a non-array reply, and the empty message once data
 * arrives. Since the earned check reads User.currentUser() on each bind, a change to the user's
 * badges shows on the next redraw.
 */
package com.jallafen.android.common.fragments.userprof;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.views.AsyncImageView;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Every badge there is, the signed-in user's earned ones marked and the others dimmed.
 */
public class ProfileBadgesFragment extends AppFragment {
    private static final String TAG = "ProfileBadgesFragment";

    @PIView
    private ListView listView;
    @PIView
    private TextView emptyTextView;

    /**
     * Created with the fragment, so the adapter and its last list outlive a view rebuild, though
     * onViewCreated requests again.
     */
    private final BadgesAdapter badgesAdapter = new BadgesAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.badges);
        mLayout = R.layout.fragment_profile_badges;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView.setAdapter(badgesAdapter);
        // The empty view shows only while the adapter has no rows, which is also how the loading
        // and error texts are seen.
        listView.setEmptyView(emptyTextView);
        requestBadges();
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret(mTitle);
        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void actionBarForFragment(boolean show) {
        super.actionBarForFragment(show);

        // Drawer closed: the caret comes back.
        if (!show) {
            showBackCaret(mTitle);
        }
    }

    private void requestBadges() {
        emptyTextView.setText(R.string.loading);

        AppRequest.getBadges(new RequestCallback() {
            @Override
            public void done(Object result, VolleyError error, String errorBody) {
                // The reply can arrive after the view is gone; then it is ignored.
                if (getView() == null) {
                    return;
                }
                // An error, or a reply that is not a JSON array, keeps any earlier rows and only
                // changes the status text.
                if (error != null || !(result instanceof JSONArray)) {
                    emptyTextView.setText(R.string.badges_failed);
                    return;
                }
                // Set before the data, so an empty array shows the empty message.
                emptyTextView.setText(R.string.badges_empty);
                badgesAdapter.setBadges((JSONArray) result);
            }
        });
    }

    /**
     * Rows of the badges list: {id, name, description, image}.
     */
    private class BadgesAdapter extends BaseAdapter {
        /**
         * setBadges replaces this list instead of changing it in place.
         */
        private List<JSONObject> badges = new ArrayList<JSONObject>();

        public void setBadges(JSONArray array) {
            badges = new ArrayList<JSONObject>();
            // Positions follow the array's order, one JSONObject per element.
            for (int i = 0; i < array.size(); i++) {
                badges.add(array.getJSONObject(i));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return badges.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return badges.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not tied to a badge across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are reused, so every field below is set on each bind to keep the previous badge
            // from showing through.
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_profile_badge_cell, parent, false);
            }
            JSONObject badge = getItem(position);

            User user = User.currentUser();
            // A badge counts as earned only for a signed-in user whose badge list holds its id;
            // example: badges [3, 9] and id 9 gives earned.
            boolean earned = user != null && user.getBadges() != null && user.getBadges().contains(badge.getLong("id"));

            ((TextView) row.findViewById(R.id.nameTextView)).setText(badge.getString("name"));
            ((TextView) row.findViewById(R.id.descriptionTextView)).setText(badge.getString("description"));
            // INVISIBLE rather than GONE keeps earned and unearned rows laid out alike.
            row.findViewById(R.id.earnedImageView).setVisibility(earned ? View.VISIBLE : View.INVISIBLE);

            // Badge images load square at this dimension, converted to pixels.
            int size = (int) getResources().getDimension(R.dimen.ex_item_image_width);
            ((AsyncImageView) row.findViewById(R.id.badgeImageView))
                    .resize(size, size)
                    .setPlaceHolder(R.drawable.badge_placeholder)
                    .setError(R.drawable.badge_placeholder)
                    .setImage(badge.getString("image"))
                    .load();

            // Badges not earned yet are dimmed.
            row.setAlpha(earned ? 1.0f : 0.4f);
            return row;
        }
    }
}
