/*
 * Shows one user's history for one exercise. userId and exerciseIdOrSlug come from the fragment
 * arguments and go to an ExerciseHistoryDataSource. That data source is kept across view rebuilds,
 * so a recreated view only reattaches it and refreshes the UI. Once data is in, updateMainUi shows
 * the user mnemonic view only when the history belongs to someone other than the signed-in user.
 */
package com.jallafen.android.common.fragments.exercises;

import android.os.Bundle;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.UserMnemonicView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A user's history of one exercise: a summary, then each logged workout's sets, notes and total,
 * newest first. Another user's history shows their mnemonic.
 */
public class ExerciseHistoryFragment extends ContentFragment {
    private static final String TAG = "ExerciseHistoryFragment";

    @PIArg
    private Long userId;
    /**
     * Typed Object and handed on unchanged, so the data source decides which values it accepts.
     */
    @PIArg
    private Object exerciseIdOrSlug;

    @PIView
    private StickyListHeadersListView listView;
    @PIView
    private UserMnemonicView userMnemonicView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.history);
        // Reuses the same layout as the all-plans list, which provides the sticky-header list and
        // the empty text.
        mLayout = R.layout.fragment_plans;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The data source shows nothing until at least one logged workout is found.
        emptyTextView.setText(R.string.exercise_history_empty);

        // A new data source is created only on the first view; a rebuilt view reattaches the
        // existing one without fetching again.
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
        // After the base class redraws the action bar, the back caret is put back when the drawer
        // is closed.
        if (!isOpen) {
            showBackCaret();
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Nothing is updated before the view is bound or before the data source exists.
        if (userMnemonicView == null || adapter == null) {
            return;
        }
        User user = ((ExerciseHistoryDataSource) adapter).getUser();
        User currentUser = User.currentUser();
        // If either user is unknown the view stays hidden. For example, user 12 viewing their own
        // history sees GONE, while another user viewing it sees VISIBLE.
        boolean isOtherUser = user != null && currentUser != null && !user.getUserId().equals(currentUser.getUserId());
        userMnemonicView.setVisibility(isOtherUser ? View.VISIBLE : View.GONE);
        userMnemonicView.setUser(user);
    }

    protected void initDataSource() {
        // The argument fields are read here, so they have to be loaded by the time onViewCreated
        // calls this.
        adapter = new ExerciseHistoryDataSource(listView.getContext(), this, this, userId, exerciseIdOrSlug);
        listView.setAdapter(adapter);
    }
}
