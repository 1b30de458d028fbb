/*
 * A screen for picking a workout's gym from two lists, one of recently tagged gyms and one of
 * search results, each with its own TagGymAdapter. The list view shows the recent adapter until
 * search opens; onSearchAction then swaps in the search adapter, and onQuery passes each query to
 * it. onItemClick copies each pick into the other adapter so both hold the same selection. Done
 * stores the pick with the current time through SingleDBManager, hands its id to the workout
 * details screen found by tag, and goes back.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.workouts.TagGymAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Picks the gym of a logged workout from the recently tagged gyms or a gym search; Done hands it
 * to the workout's details screen and remembers it as recently tagged.
 */
public class SelectGymFragment extends AppFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "SelectGymFragment";

    /**
     * The workout's current gym, passed in as an argument; it may be null.
     */
    @PIArg
    private Gym gym;

    @PIView
    private StickyListHeadersListView listView;

    /**
     * These two adapters hold separate selections, which onItemClick keeps in step.
     */
    private TagGymAdapter mRecentAdapter;
    private TagGymAdapter mSearchAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);

        mLayout = R.layout.fragment_select_gym;
        mTitle = getString(R.string.select_gym);
        mSearchHint = getString(R.string.search_gyms);
    }

    @PIMethod
    private void setupListView(StickyListHeadersListView listView) {
        mRecentAdapter = new TagGymAdapter(true);
        mSearchAdapter = new TagGymAdapter(false);

        // The workout's own gym, when it has one, is the one checked at first.
        if (gym != null) {
            mRecentAdapter.setSelected(new GymSearchObject(gym));
            mSearchAdapter.setSelected(new GymSearchObject(gym));
        }

        // The recent gyms are the first list shown.
        listView.setAdapter(mRecentAdapter);
        listView.setOnItemClickListener(this);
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
        // from onResume are restored.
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

        menu.add(0, R.id.done, 0, getString(R.string.done))
                .setIcon(R.drawable.ic_white_check)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists keep the same pick, whichever one it was made in.
        TagGymAdapter shown = isSearchViewOpen ? mSearchAdapter : mRecentAdapter;
        TagGymAdapter other = isSearchViewOpen ? mRecentAdapter : mSearchAdapter;

        shown.onItemClick(parent, view, position, id);
        // Copying the selection into the other adapter means Done can read it from mRecentAdapter
        // alone.
        other.setSelected(shown.getSelected());
    }

    @Override
    protected void onSearchAction(boolean isSearching) {
        // Only the adapter changes; both selections stay as they are.
        listView.setAdapter(isSearching ? mSearchAdapter : mRecentAdapter);
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        // The term goes to the search adapter only; the recent list is not filtered.
        mSearchAdapter.setTerm(query);
    }

    @PIMethod
    private void onMenuItemClickDone() {
        // Thanks to onItemClick, this holds the pick whichever list it was made in.
        GymSearchObject selected = mRecentAdapter.getSelected();

        // "-1" is the "no gym" entry, which is not remembered.
        if (!"-1".equals(selected.getId())) {
            // Epoch milliseconds of this tagging, saved without blocking the UI thread.
            selected.setTaggedTime(System.currentTimeMillis());
            SingleDBManager.getSharedInstance().addInBackground(selected);
        }

        // The details screen is found by its fragment tag; if it is gone, the pick is only stored.
        UserWorkoutFragment fragment = (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));
        if (fragment != null) {
            // For the "no gym" entry this passes -1, which UserWorkoutDataSource.saveWorkout sends
            // as gym 0.
            fragment.setGym(Long.parseLong(selected.getId()));
        }

        getMainActivity().onBackPressed();
    }
}
