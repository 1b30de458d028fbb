/*
 * A screen for picking a workout's mood. The mood given as an argument seeds a MoodAdapter, which
 * also handles the list's clicks and keeps the current selection. The Done menu item passes that
 * selection to the workout details screen found by its fragment tag and then goes back.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.workouts.MoodAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Picks the mood of a logged workout; Done hands it to the workout's details screen.
 */
public class SelectMoodFragment extends AppFragment {
    private static final String TAG = "SelectMoodFragment";

    /**
     * The workout's current mood, used as the initial selection; it may be null.
     */
    @PIArg
    private Long mood;

    private MoodAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_select_mood;
        mTitle = getString(R.string.select_mood);
    }

    @PIMethod
    private void setupListView(ListView listView) {
        mAdapter = new MoodAdapter(mood);
        listView.setAdapter(mAdapter);
        // The adapter is also the click listener, so it alone holds the chosen mood.
        listView.setOnItemClickListener(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void actionBarForFragment(boolean open) {
        super.actionBarForFragment(open);

        // When the action bar is handed back to this screen, the back caret and hidden bottom bar
        // set in onResume are restored.
        if (!open) {
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // Always shown in the action bar, with both its icon and its text.
        menu.add(0, R.id.done, 0, getString(R.string.done))
                .setIcon(R.drawable.ic_white_check)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @PIMethod
    private void onMenuItemClickDone() {
        // If the details screen is no longer found, the choice is dropped.
        UserWorkoutFragment fragment = (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));
        if (fragment != null) {
            // A negative mood handed over here is sent as null by
            // UserWorkoutDataSource.saveWorkout.
            fragment.setMood(mAdapter.getSelected());
        }

        getMainActivity().onBackPressed();
    }
}
