/*
 * Lists gyms for tagging under two sticky headers. The first row is the pinned selected gym, or a
 * no-gym placeholder. The rows after it are either recently tagged gyms from the local database or
 * search results for a term. getCount and getItem shift the loaded list down by one to make room
 * for the pinned row, and getHeaderId separates row 0 from the rest. Clicks swap or clear the
 * selection and refresh the list, while setTerm fills the list asynchronously.
 */
package com.jallafen.android.common.adapters.workouts;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.jallafen.android.common.requests.GymRequest;
import com.jallafen.android.common.views.TagGymCellView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TagGymAdapter extends PowerObjectViewAdapter<List<GymSearchObject>, GymSearchObject, FrameLayout> implements StickyListHeadersAdapter,
        AdapterView.OnItemClickListener {

    /**
     * Gym pinned at position 0; when it is null, getCount and getItem fall back to the plain list
     * with no pinned row.
     */
    private GymSearchObject mSelected;

    private boolean isRecent = false;

    /**
     * Counts search requests; each response callback reads it to tell whether its request is still
     * the latest.
     */
    private int mTermRequest = 0;

    public TagGymAdapter(boolean isRecent) {
        super(FrameLayout.class);

        this.isRecent = isRecent;

        // Pre-populate with our selected gym
        GymObject gym = SingleDBManager.getSharedInstance().getObjectById(GymObject.class, String.valueOf(User.currentUser().getGymId()));
        // When no gym is stored for the user's gym id, a placeholder whose term is the no-gym
        // string takes the pinned slot; setViewData hides its checkbox and onItemClick ignores it.
        if (gym != null) {
            mSelected = new GymSearchObject(gym);
        } else {
            mSelected = new GymSearchObject(Application.getResourceString(R.string.no_gym_selected));
        }

        // In recent mode, stored gyms are fetched newest tagged first, and rows after the pinned
        // one appear only once the callback sets them.
        if (isRecent) {
            //get recent gyms from database
            SingleDBManager.getSharedInstance().fetchAllWithSort(GymSearchObject.class, "tagged_time DESC", new CollectionReceiver<GymSearchObject>() {
                @Override
                public void onCollectionReceived(List<GymSearchObject> object) {
                    TagGymAdapter.this.setObjects(object);
                    TagGymAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    public void setSelected(GymSearchObject gym) {
        mSelected = gym;
        notifyDataSetChanged();
    }

    /**
     * Every call starts a new request; only the response for the latest term replaces the list.
     */
    public void setTerm(String term) {
        final int request = ++mTermRequest;
        GymRequest.getGymsContainingTerm(term, new CollectionReceiver<GymSearchObject>() {
            @Override
            public void onCollectionReceived(List<GymSearchObject> object) {
                // For example, typing "a" then "ab" gives requests 1 and 2; if the reply for "a"
                // arrives last, it sees mTermRequest equal to 2 and is dropped, so a slower reply
                // cannot overwrite newer results.
                if (request != mTermRequest) {
                    return;
                }
                TagGymAdapter.this.setObjects(object);
                TagGymAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setViewData(FrameLayout frameLayout, int position) {

        frameLayout.setBackgroundResource(android.R.color.white);

        TagGymCellView row = null;
        if (frameLayout.getChildCount() > 0) {
            row = (TagGymCellView) frameLayout.getChildAt(0);
        } else {
            row = new TagGymCellView(frameLayout.getContext());

            FrameLayout.LayoutParams layoutParamsIcon = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            frameLayout.addView(row, layoutParamsIcon);
        }

        GymSearchObject gym = getItem(position);
        row.setText(gym.getTerm());

        // The placeholder is recognised only by its term text, so it is shown without a checkbox.
        if (gym.getTerm().equals(Application.getResourceString(R.string.no_gym_selected))) {
            row.setCheckboxVisible(false);
        }
        else{
            row.setCheckboxVisible(true);
        }

        // The check uses the gym's equals, so a recent or searched gym equal to the pinned
        // selection is checked as well.
        row.setChecked(gym.equals(mSelected));
    }

    @Override
    public View getHeaderView(int position, View v, ViewGroup parent) {
        TypefacedTextView tv = new TypefacedTextView(parent.getContext());

        // Row 0 sits under the my-gym header; every other row shares one header, titled by whether
        // the adapter shows recent gyms or search results.
        if (position == 0)
            tv.setText(parent.getContext().getString(R.string.my_gym));
        else
            tv.setText(parent.getContext().getString(isRecent ? R.string.recent_gyms : R.string.search_results));

        tv.setTextSize(14);
        tv.setFontName(parent.getResources().getString(R.string.font_roboto_light));
        tv.setTextColor(parent.getResources().getColor(R.color.workout_day_header_color));
        int padding = DeviceInfo.dip(5, parent.getContext());
        // Left padding is doubled, giving 10dip against 5dip on the other sides.
        tv.setPadding(padding * 2, padding, padding, padding);
        tv.setBackgroundColor(parent.getResources().getColor(R.color.section_header_light_color));
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.LEFT);

        return tv;
    }

    @Override
    public long getHeaderId(int position) {
        // Two header ids match the two titles chosen in getHeaderView.
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public int getCount() {
        return super.getCount() + (mSelected == null ? 0 : 1);
    }

    @Override
    public GymSearchObject getItem(int position) {
        if (mSelected == null)
            return super.getItem(position);

        // With a selection pinned, list position 1 maps to loaded item 0, position 2 to item 1,
        // and so on.
        if (position == 0)
            return mSelected;

        return super.getItem(position -1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GymSearchObject gym = getItem(position);

        // Taps on the placeholder change nothing.
        if (gym.getTerm().equals(Application.getResourceString(R.string.no_gym_selected))) {
            return;
        }

        // Tapping another gym selects it. Tapping the selected gym clears it by pinning a fresh
        // placeholder rather than null, so row 0 stays in the list.
        if (!gym.equals(mSelected)) {
            mSelected = gym;
            this.notifyDataSetChanged();
        }else{
            //Remove selected gym
            mSelected = new GymSearchObject(Application.getResourceString(R.string.no_gym_selected));
            this.notifyDataSetChanged();
        }
    }

    public GymSearchObject getSelected() {
        return mSelected;
    }
}
