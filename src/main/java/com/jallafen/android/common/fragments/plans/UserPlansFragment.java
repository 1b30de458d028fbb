/*
 * Shows a user's current plans in a sticky-header list backed by UserPlansDataSource and opens the
 * plan's workouts when a plan is picked. The userId, date and displayMode arguments are read in
 * onCreate. userId and the compact flag from displayMode go to the data source, and userId and
 * date, or their defaults, go on to PlanWorkoutsFragment. The adapter is kept across view
 * rebuilds, so coming back rebinds it without a reload.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A user's current plans (the app user's or another's). A plan opens its workouts for that user
 * and date.
 */
public class UserPlansFragment extends ContentFragment {
    private static final String TAG = "UserPlansFragment";

    // Shows the plans without the section header; without a display mode the header is shown.
    public static final long USER_PLANS_DISPLAY_MODE_COMPACT = 1;

    /**
     * Null means the app user: the data source then leaves out user_id, and the plan screen gets
     * the signed-in user's id.
     */
    @PIArg
    private Long userId;
    /**
     * Null means now: a new DateTime is made when a plan is opened.
     */
    @PIArg
    private DateTime date;
    /**
     * Only a value equal to USER_PLANS_DISPLAY_MODE_COMPACT changes anything; any other value, or
     * null, shows the header.
     */
    @PIArg
    private Long displayMode;

    @PIView
    private StickyListHeadersListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Comes before super.onCreate, where the arguments, showBack included, are loaded into the
        // fields.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mTitle = Settings.getInstance().getI18n().format("Current %{workout plan.other}");
        mLayout = R.layout.fragment_plans;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No Current %{workout plan.other}"));

        // A rebuilt view rebinds the surviving adapter and refreshes the main UI instead of
        // starting new requests.
        if (adapter == null) {
            initDataSource();
        } else {
            listView.setAdapter(adapter);
            updateMainUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The back caret follows the showBack argument; the bottom bar stays hidden on this
        // screen.
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);
        // When the drawer closes, the caret comes back if this screen was opened with one.
        if (!isOpen && showBack) {
            showBackCaret();
        }
    }

    protected void initDataSource() {
        // displayMode is a Long, so the null check has to come first; unboxing null would throw.
        boolean compact = displayMode != null && displayMode == USER_PLANS_DISPLAY_MODE_COMPACT;
        adapter = new UserPlansDataSource(listView.getContext(), this, this, userId, compact);
        listView.setAdapter(adapter);
    }

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("view") && type.equals("plan")) {
            // The plan's workouts need the user and date the plan is shown for.
            Bundle args = new Bundle();
            args.putLong("planIdOrSlug", Long.parseLong(value));
            // A null userId falls back to the signed-in user's id.
            args.putLong("userId", userId != null ? userId : User.currentUser().getUserId());
            args.putSerializable("date", date != null ? date : new DateTime());
            replaceFragment(PlanWorkoutsFragment.class, args, true, getString(R.string.tag_plan_workouts));
        } else {
            // All other selections go to ContentFragment's handling.
            super.selected(action, type, value);
        }
    }
}
