/*
 * Shows an expandable list for editing a plan filter and hands the result back to the plans list.
 * The filter passed in as an argument seeds a FilterPlansAdapter, which both feeds the list and
 * handles its child clicks, so every edit lives in the adapter. Apply reads the adapter's filter,
 * gives it to the fragment tagged as the plans screen and goes back. Clear All resets the adapter
 * in place.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.plans.FilterPlansAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FilterPlansFragment extends AppFragment {
    private static final String TAG = "FilterPlansFragment";

    @PIArg
    private PlanFilterObject mPlanFilter;

    @PIView
    private ExpandableListView expandableListView;

    private FilterPlansAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // creation; mPlanFilter, the argument-backed field, is first read in onViewCreated.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mTitle = Settings.getInstance().getI18n().format("Filter %{plan.other}");
        mLayout = R.layout.fragment_expandable_listview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new FilterPlansAdapter(mPlanFilter);

        expandableListView.setAdapter(mAdapter);
        expandableListView.setOnChildClickListener(mAdapter);
        // A null indicator removes the list's default expand arrows.
        expandableListView.setGroupIndicator(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated on each resume so that coming back from another screen restores the hidden bar
        // and the back caret.
        getMainActivity().hideBottomBar();
        showBackCaret();

        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", "FilterPlansFragment"));

        FirebaseCrashlytics.getInstance().log("FilterPlansFragment");
    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);
        // Only a call with false reapplies the hidden bottom bar and back caret, matching what
        // onResume sets up.
        if (!isOpen) {
            getMainActivity().hideBottomBar();
            showBackCaret();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the drawer is open no items are added, so Apply and Clear All cannot be tapped.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(0, R.id.apply, 0, getString(R.string.apply)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, R.id.clear_all, 0, getString(R.string.clear_all)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Runs after both items are added so the click wiring sees them.
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickApply(MenuItem menuItem) {
        PlanFilterObject planFilterObject = mAdapter.getPlanFilterObject();

        PlansAllFragment plansAllFragment = (PlansAllFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_plans));
        // If no fragment carries that tag, the edited filter is dropped, but the screen still goes
        // back.
        if (plansAllFragment != null) plansAllFragment.setPlanFilters(planFilterObject);

        getMainActivity().onBackPressed();
    }

    @PIMenuMethod(menuId = R.id.clear_all)
    private void onMenuItemClickClearAll(MenuItem menuItem) {
        mAdapter.reset();
        // The reset changes only the adapter's data; the notify makes the list redraw with the
        // cleared choices.
        mAdapter.notifyDataSetChanged();
    }
}
