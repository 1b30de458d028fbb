package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * All plans, searchable by name and narrowed by the filters chosen on the filter screen. A plan
 * opens its plan screen.
 */
public class PlansAllFragment extends ContentFragment {
    private static final String TAG = "PlansAllFragment";

    @PIView
    private StickyListHeadersListView listView;

    // Never null: the data source filters with it unchecked. An empty filter keeps every plan.
    private PlanFilterObject planFilters = new PlanFilterObject();
    /**
     * Kept even while it cannot be applied, so setPlanFilters can apply it again later.
     */
    private String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowSearch(true);
        mTitle = Settings.getInstance().getI18n().format("All %{workout plan.other}");
        mSearchHint = Settings.getInstance().getI18n().format("Search %{workout plan.other}");
        mLayout = R.layout.fragment_plans;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{workout plan.other} Found"));

        // The data source, with its filters and query, outlives the view (e.g. while the filter
        // screen is shown).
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

        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);
        if (!isOpen) {
            showBackCaret();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // No filter item while the drawer is open.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        menu.add(Menu.NONE, R.id.filter, Menu.NONE, getString(R.string.filter))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Routes the filter item's click to the @PIMenuMethod below.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @PIMenuMethod
    private void onMenuItemClickFilter() {
        Bundle args = new Bundle();
        // The filter screen starts from the current filters and hands the result back through
        // setPlanFilters.
        args.putSerializable("mPlanFilter", planFilters);
        replaceFragment(FilterPlansFragment.class, args, true, getString(R.string.tag_filter_plans));
    }

    /**
     * Called by the filter screen's Apply. The data source filters only when the query is set, so
     * the current query is set again.
     */
    public void setPlanFilters(PlanFilterObject planFilters) {
        this.planFilters = planFilters;
        // Before the data source exists, the filters are only stored; initDataSource passes them
        // on.
        if (adapter == null) {
            return;
        }
        PlansAllDataSource dataSource = (PlansAllDataSource) adapter;
        dataSource.setPlanFilters(planFilters);
        dataSource.setQuery(query);
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);
        this.query = query;

        // The query is stored first, so nothing typed is lost while data is loading.
        // setPlanFilters applies it later.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }
        ((PlansAllDataSource) adapter).setQuery(query);
    }

    protected void initDataSource() {
        adapter = new PlansAllDataSource(listView.getContext(), planFilters, this, this);
        listView.setAdapter(adapter);
    }

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("view") && type.equals("plan")) {
            // The plan screen matches the user's current plans by a Long id.
            Bundle args = new Bundle();
            // value must be a decimal id; a slug or an empty value throws NumberFormatException.
            args.putLong("planIdOrSlug", Long.parseLong(value));
            replaceFragment(PlanFragment.class, args, true, getString(R.string.tag_plan));
        } else {
            super.selected(action, type, value);
        }
    }
}
