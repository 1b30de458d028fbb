/*
 * A screen listing the workouts scheduled for one user on one day. It takes the user id and the
 * day as arguments, falling back to the lenient day from DateUtils when no date is given. A
 * ScheduledWorkoutsDataSource feeds the list, and a view-workout selection opens
 * LogWorkoutFragment with the user, the day and the chosen plan workout.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the workouts scheduled for the chosen day; picking one opens the logger for it.
 */
public class ScheduledWorkoutsFragment extends ContentFragment {
    private static final String TAG = "ScheduledWorkoutsFragment";

    @PIView
    private StickyListHeadersListView listView;

    @PIArg
    private Long userId;
    @PIArg
    private DateTime date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate runs, so the base class already sees it there.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        if (date == null) {
            date = DateUtils.getLenientDay();
        }

        mTitle = getString(R.string.scheduled_workouts);
        mLayout = R.layout.fragment_workouts;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shown when the data source has nothing to display, which includes a day with no
        // scheduled workouts.
        emptyTextView.setText(R.string.no_scheduled_workouts_found);

        // When coming back to this screen with an adapter that already has rows, that adapter is
        // reattached; otherwise a new data source is made, and it loads by itself.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With the navigation drawer open, no menu item clicks are wired up for this screen.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void selected(String action, String type, String value) {
        // The row's value is the scheduled plan workout's id.
        if (action.equals("view") && type.equals("workout")) {
            Bundle args = new Bundle();
            // userId must be set here, because putLong unboxes it. Long.parseLong throws
            // NumberFormatException if value is not a whole number.
            args.putLong("userId", this.userId);
            args.putSerializable("date", this.date);
            args.putLong("planWorkoutId", Long.parseLong(value));
            replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
            return;
        }

        // Every other selection is left to the base fragment.
        super.selected(action, type, value);
    }

    protected void initDataSource() {
        // The fragment acts as both the data source delegate and the selection delegate.
        adapter = new ScheduledWorkoutsDataSource(listView.getContext(), this, this, this.userId, this.date);
        listView.setAdapter(adapter);
    }
}
