package com.jallafen.android.common.adapters.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.ProfileItemCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiles of the profile grid: the user's workout plans, badges and activity.
 */
public class ProfileAdapter extends BaseAdapter {

    /**
     * Told when a tile is tapped.
     */
    public interface OnClickListener {
        void onClick(int section, ProfileItemCell cell);
    }

    // The profile screen opens the activity page for a tile titled exactly this.
    private static final String ACTIVITY_TITLE = "Activity";

    private User user;
    private List<ProfileItemCell.ProfileItem> items = new ArrayList<ProfileItemCell.ProfileItem>();
    private OnClickListener onClickListener;

    public ProfileAdapter() {
        super();
    }

    /**
     * Builds the tiles for the user and the plans the user is on.
     */
    public void refresh(User user, List<Plan> plans) {
        this.user = user;

        String plansSubtitle = Application.getResourceString(R.string.profile_no_plans);
        if (plans != null && plans.size() > 0) {
            plansSubtitle = plans.get(0).getName();
            if (plans.size() > 1) {
                plansSubtitle += " +" + (plans.size() - 1);
            }
        }

        int badgeCount = user.getBadges() == null ? 0 : user.getBadges().size();

        items = new ArrayList<ProfileItemCell.ProfileItem>();
        items.add(new ProfileItemCell.ProfileItem(Application.getResourceString(R.string.workout_plan),
                plansSubtitle, R.drawable.profile_plans_image));
        items.add(new ProfileItemCell.ProfileItem(Application.getResourceString(R.string.badges),
                badgeCount + " " + Application.getResourceString(R.string.profile_badges_earned), R.drawable.profile_badges_image));
        items.add(new ProfileItemCell.ProfileItem(ACTIVITY_TITLE,
                Application.getResourceString(R.string.profile_activity_subtitle), R.drawable.profile_activity_image));
    }

    /**
     * True when the profile shown is the signed-in user's own.
     */
    public boolean isShowingAppUser() {
        User currentUser = User.currentUser();
        return user != null && currentUser != null && currentUser.getUserId().equals(user.getUserId());
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ProfileItemCell.ProfileItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ProfileItemCell getView(int position, View convertView, ViewGroup parent) {
        final ProfileItemCell cell = convertView instanceof ProfileItemCell ? (ProfileItemCell) convertView
                : new ProfileItemCell(parent.getContext());
        cell.setProfileItem(getItem(position));
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    // The grid has one section.
                    onClickListener.onClick(0, cell);
                }
            }
        });
        return cell;
    }
}
