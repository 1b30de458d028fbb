package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Plans home: the featured plans, and a way to all plans. A plan opens its plan screen.
 */
public class PlansHomeFragment extends ContentFragment {
    private static final String TAG = "PlansHomeFragment";

    @PIView
    private StickyListHeadersListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads "ShowBack" into showBack during super.onCreate.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mTitle = Settings.getInstance().getI18n().format("%{workout plan.other}");
        mLayout = R.layout.fragment_plans;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{workout plan.other} Found"));

        // The data source outlives the view, so coming back shows it again without a reload.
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

        // The caret is set both ways on every resume, following the ShowBack argument.
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();

        // Runs on every resume, so coming back from a plan logs the screen view again; the
        // Crashlytics line marks the screen in crash logs.
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);
        // With the drawer closed, the caret comes back only for screens opened with ShowBack.
        if (!isOpen && showBack) {
            showBackCaret();
        }
    }

    protected void initDataSource() {
        // This fragment is both the data delegate and the selection delegate, so row taps arrive
        // in selected().
        adapter = new PlansHomeDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("view") && type.equals("plan")) {
            // The plan screen matches the user's current plans by a Long id.
            Bundle args = new Bundle();
            // value must be a decimal id; anything else throws NumberFormatException.
            args.putLong("planIdOrSlug", Long.parseLong(value));
            replaceFragment(PlanFragment.class, args, true, getString(R.string.tag_plan));
        } else if (action.equals("view") && type.equals("plans")) {
            // The filter screen finds the all-plans screen by this tag.
            replaceFragment(PlansAllFragment.class, null, true, getString(R.string.tag_plans));
        } else {
            // Any other action or type goes to the base handling.
            super.selected(action, type, value);
        }
    }
}
