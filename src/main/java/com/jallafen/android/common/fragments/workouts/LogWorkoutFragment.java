/*
 * Runs the screen where one workout is logged. It builds a LogWorkoutDataSource from a plan
 * workout id, a user workout id or a passed-in form, binds it to the list, and refreshes the
 * score, timer, stats, user and empty-hint views from the adapter's workoutForm. Edits arrive
 * through handleMessage from the header views, through selected from list cells, and through
 * workoutDidChange from the edit screen, and most of them write the form back with
 * LogWorkoutDataSource.saveUserWorkoutForm so a draft outlives the screen. Back press asks whether
 * to keep that draft. The bottom-bar button either queues the form offline or sends it to be
 * created or updated, then opens the workout details screen. initDataSource must run before
 * updateMainUi can draw anything, because every update method reads the adapter.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.log.LogWorkoutExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutScoreView;
import com.jallafen.android.common.views.log.TableTimerHeaderView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NetworkUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Registers as the EditWorkoutDelegate, so the edit screen hands its result back through
 * workoutDidChange; this fragment is also passed as both callback arguments when a
 * LogWorkoutDataSource is built.
 */
public class LogWorkoutFragment extends ContentFragment
        implements EditBlockWorkoutFragment.EditWorkoutDelegate {

    private static final String TAG = "LogWorkoutFragment";

    /**
     * Owner of the workout being logged. When a form is passed in, onCreate overwrites it with the
     * form's user id; null, or equal to the current user's id, hides the user mnemonic view.
     */
    @PIArg
    private Long userId;

    /**
     * Used by initDataSource only when planWorkoutId is null; cleared together with planWorkoutId
     * when a saved draft is restored, so the draft wins.
     */
    @PIArg
    private Long userWorkoutId;

    /**
     * Checked first by initDataSource, so it takes precedence over userWorkoutId and workoutForm
     * when several are supplied.
     */
    @PIArg
    private Long planWorkoutId;

    /**
     * Passed to the data source only by the two id-based constructors; the form-based path does
     * not use it.
     */
    @PIArg
    private DateTime date;

    /**
     * Either the argument or a restored draft; initDataSource uses it only when both ids are null.
     */
    @PIArg
    private UserWorkoutFormObject workoutForm;

    @PIView
    private LogWorkoutScoreView scoreView;

    @PIView
    private TableTimerHeaderView timersView;

    @PIView
    private UserMnemonicView userMnemonicView;

    @PIView
    private UserWorkoutStatsView statsView;

    @PIView
    private StickyListHeadersListView listView;

    @PIView
    private View emptyHintView;

    /**
     * One dialog serves both create and update; it is shown before the request and dismissed in
     * the always callback, whatever the outcome.
     */
    private LoadingDialog mDialog;

    /* LIFECYCLE _____________________________________________________________________________________________________ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; the null check on workoutForm just below relies on the @PIArg
        // fields already being filled by the time super returns.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        // The drawer stays locked for this screen's whole lifetime; onDestroy unlocks it.
        getMainActivity().getDrawerLayoutModule().setLocked(true);

        // A passed form's user id takes precedence over the userId argument, so the two cannot
        // disagree later in updateUserUi.
        if (workoutForm != null)
            userId = workoutForm.getUserId();

        mLayout = R.layout.fragment_log_workout;
        mTitle = getString(R.string.log_workout);

        // LONG_TIMEOUT because logging may send a large form; the final message is shown when the
        // dialog completes.
        mDialog = new LoadingDialog(getMainActivity())
                .setMessage(getString(R.string.logging_workout))
                .setFinalMessage(getString(R.string.workout_logged))
                .setTimeOut(AppRequest.LONG_TIMEOUT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inherited empty text is blanked; the no-exercise case is shown by emptyHintView
        // through updateEmptyHintUi instead.
        emptyTextView.setText("");

        // Score and timer views report their changes back to handleMessage on this fragment.
        scoreView.setMessageDelegate(this);
        timersView.setMessageDelegate(this);

        statsView.setBackgroundColor(Color.WHITE);

        // Block headers scroll with their rows instead of pinning to the top.
        listView.setAreHeadersSticky(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();

        // Sends a screen-view analytics event and a crash-log breadcrumb on every resume, not just
        // the first.
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", "LogWorkoutFragment"));
        FirebaseCrashlytics.getInstance().log("LogWorkoutFragment");

        // Reinstalls the bottom-bar button, whose label depends on whether the form already has a
        // server id.
        updateBottomBarUi();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An adapter that already holds data means this fragment instance was kept, for example
        // when coming back from a screen it pushed. It is rebound to the newly created list view
        // and the form is saved, instead of being reloaded.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            // Persist the adapter's current form so it can be restored later.
            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
            updateMainUi();
        } else {
            // On a state restore the saved-form prompt is skipped and the data source is rebuilt
            // from the saved draft, or from the arguments if there is none.
            if (savedInstanceState != null) {
                // On a restore the stored draft is taken without asking; with no draft, the
                // original arguments rebuild the data source.
                UserWorkoutFormObject savedForm = LogWorkoutDataSource.loadSavedUserWorkoutForm();
                if (savedForm != null) {
                    // The chained assignment clears both ids so initDataSource falls through to
                    // its workoutForm branch.
                    planWorkoutId = userWorkoutId = null;
                    workoutForm = savedForm;
                }
                initDataSource();
                updateMainUi();
            } else if ((LogWorkoutDataSource.loadSavedUserWorkoutForm()) != null) {
                getMainActivity().getDialogModule().makeQuestion(
                        getString(R.string.saved_workout_message),
                        getString(R.string.saved_workout_title),
                        getString(R.string.yes),
                        getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    planWorkoutId = userWorkoutId = null;
                                    workoutForm = LogWorkoutDataSource.loadSavedUserWorkoutForm();
                                    initDataSource();
                                    updateMainUi();
                                } else {
                                    // The draft is removed before rebuilding, but updateMainUi
                                    // saves the newly loaded form again once it can show data.
                                    LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();
                                    initDataSource();
                                    updateMainUi();
                                }
                            }
                        }
                );
            } else {
                // No draft and no saved state: load purely from the arguments.
                initDataSource();
                updateMainUi();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The workout form is not saved here; it is saved to disk instead.
    }

    @Override
    public void onDestroy() {
        // Pairs with the lock in onCreate.
        getMainActivity().getDrawerLayoutModule().setLocked(false);

        super.onDestroy();
    }

    /* MAIN INTERFACE ________________________________________________________________________________________________ */

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while a form is shown, returning true; otherwise false lets
        // default back handling run.
        if (adapter != null && adapter.canShowData()) {
            // Timers are paused while the question is open so elapsed time does not build up
            // during the choice.
            timersView.pause();

            getMainActivity().getDialogModule().makeQuestion(
                    getString(R.string.save_workout_message),
                    getString(R.string.save_workout_title),
                    getString(R.string.yes),
                    getString(R.string.no),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Yes keeps the form as a saved draft but clears the in-progress flag.
                            // No clears the flag and deletes the draft. Both leave the screen, and
                            // the third button only closes the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                LogWorkoutDataSource.saveWorkoutInProgress(false);
                                LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);

                                FragmentManager fragmentManager =
                                        LogWorkoutFragment.this.getFragmentManager();

                                // The fragment may already be detached when the dialog is
                                // answered, in which case there is no manager to pop.
                                if (null != fragmentManager) {
                                    fragmentManager.popBackStack();
                                }
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                LogWorkoutDataSource.saveWorkoutInProgress(false);
                                LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();

                                FragmentManager fragmentManager =
                                        LogWorkoutFragment.this.getFragmentManager();

                                if (null != fragmentManager) {
                                    fragmentManager.popBackStack();
                                }
                            } else {
                                dialog.cancel();
                            }

                        }
                    }
            );

            return true;
        } else {
            return false;
        }
    }

    /* OPTIONS CALLBACKS _____________________________________________________________________________________________ */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // No items at all while the drawer is open.
        if (getMainActivity().isDrawerOpen())
            return;

        // Before the form has loaded the menu stays empty.
        if (adapter == null || !adapter.canShowData())
            return;

        String workoutType = null;
        if (adapter.canShowData())
            workoutType = getAdapter().workoutForm.getWorkoutType();

        // A null type counts as not needing exercises, the same as "text"; any other type needs
        // them.
        Boolean resourcesRequired = (workoutType != null && !workoutType.equals("text"));

        // Edit
        // Only appear for workouts that can be modified
        if (resourcesRequired && Settings.getInstance().getAllowEditingWorkouts()) {
            menu.add(0, R.id.edit, 0, getString(R.string.edit))
                    .setIcon(R.drawable.ic_wrench)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            menu.add(0, R.id.add, 0, getString(R.string.add))
                    .setIcon(R.drawable.ic_nav_add)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        // Notes and the star are always added once data is shown.
        menu.add(0, R.id.notes, 0, getString(R.string.notes))
                .setIcon(R.drawable.ic_notes)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Star
        Drawable iconStar = getResources().getDrawable(R.drawable.favorite_mask);
        String titleStar;
        // Color the star depending upon whether or not this has been marked a favorite.
        if (getAdapter().workoutForm.isFavorite()) {
            titleStar = getString(R.string.unfavorite);
            iconStar.setColorFilter(getResources().getColor(R.color.star_rating_on_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            titleStar = getString(R.string.favorite);
            iconStar.setColorFilter(getResources().getColor(R.color.main_foreground_color), PorterDuff.Mode.SRC_ATOP);
        }

        menu.add(0, R.id.star, 0, titleStar)
                .setIcon(iconStar)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // True when the form holds at least one exercise id.
        Boolean resourceUnlocked = (adapter.canShowData() &&
                getAdapter().workoutForm.allExerciseIds().size() > 0);

        // Without exercises only edit and add stay enabled.
        if (resourcesRequired && !resourceUnlocked) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);

                boolean unlock = (item.getItemId() == R.id.edit ||
                                  item.getItemId() == R.id.add);

                item.setEnabled(unlock);
                item.getIcon().setAlpha(unlock ? 255 : 128);
            }
        }

        // Routes clicks on the items just added to this fragment's @PIMethod handlers.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void actionBarForFragment(boolean forReveal) {
        super.actionBarForFragment(forReveal);

        // Title and bottom bar are restored whenever the action bar is set up for this fragment.
        showBackCaret(getString(R.string.log_workout));
        updateBottomBarUi();
    }

    @PIMethod
    private void onMenuItemClickEdit(MenuItem item) {
        // The edit screen gets the current form and reports back through workoutDidChange.
        Bundle b = new Bundle();
        b.putSerializable("workoutForm", getAdapter().workoutForm);
        replaceFragment(EditBlockWorkoutFragment.class, b, true, getString(R.string.tag_log_workout_edit));
    }

    @PIMethod
    private void onMenuItemClickAdd() {
        Bundle bundle = new Bundle();
        // The browser receives this fragment's tag and is opened in picking mode; the "add" and
        // "exercises" branch of selected accepts a comma-separated id list.
        bundle.putString("delegateTagName", getTag());
        bundle.putBoolean("browsing", false);
        replaceFragment(ExerciseHomeFragment.class, bundle, true, getString(R.string.tag_exercises));
    }

    @PIMethod
    private void onMenuItemClickNotes() {
        // Notes get the current form together with a flag marking it as a workout.
        Bundle b = new Bundle();
        b.putBoolean("workout", true);
        b.putSerializable("WorkoutForm", getAdapter().workoutForm);
        replaceFragment(NotesFragment.class, b, true, getString(R.string.tag_notes));
    }

    @PIMethod
    private void onMenuItemClickStar() {
        // Mark or unmark the favorite flag
        if (getAdapter().workoutForm.isFavorite()) {
            getAdapter().workoutForm.setFavorite(false);
        } else {
            getAdapter().workoutForm.setFavorite(true);
        }

        // Refresh the menu so the star icon reflects the new state
        updateToolbarUi();
    }

    /* UI ____________________________________________________________________________________________________________ */

    @Override
    protected void updateMainUi() {
        // The base refresh runs first; nothing else runs until the adapter can show data.
        super.updateMainUi();

        if (adapter == null || !adapter.canShowData())
            return;

        // Each helper reads the adapter's current form, so the order matters only for
        // updateStatsUi, which recalculates totals before binding them.
        updateToolbarUi();
        updateTimersUi();
        updateScoreUi();
        updateStatsUi();
        updateEmptyHintUi();
        updateStatusUi();
        updateUserUi();
        // Before resume the bottom bar is left to onResume, which installs it anyway.
        if (isResumed())
            updateBottomBarUi();

        // Persist the in-progress workout.
        LogWorkoutDataSource.saveWorkoutInProgress(true);
        LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
    }

    protected void updateToolbarUi() {
        // The activity can be null after detach; invalidating the options menu makes
        // onCreateOptionsMenu run again with the current form.
        Activity activity = getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();
    }

    protected void updateTimersUi() {
        timersView.setWorkoutForm(getAdapter().workoutForm);
    }

    protected void updateScoreUi() {
        scoreView.setWorkoutForm(getAdapter().workoutForm);

        // The score view appears only when the score type is non-empty; both null and "" hide it.
        if (StringUtils.isNotEmpty(getAdapter().workoutForm.getScoreType()))
            scoreView.setVisibility(View.VISIBLE);
        else
            scoreView.setVisibility(View.GONE);
    }

    protected void updateStatsUi() {
        // Can be reached from timer messages, so it guards against a missing adapter or view.
        if (getAdapter() == null || statsView == null)
            return;

        String workoutType = null;
        if (adapter.canShowData())
            workoutType = getAdapter().workoutForm.getWorkoutType();

        // Totals are only for "block" and "no_block" workouts, and never when settings hide all
        // stats.
        Boolean canShowTotals =
                workoutType != null && (workoutType.equals("block") || workoutType.equals("no_block"));

        canShowTotals = canShowTotals && !Settings.getInstance().hideAllStats();

        if (canShowTotals) {
            // Totals are recalculated on the form itself before the stats view reads them.
            getAdapter().workoutForm.calculateTotals();
            statsView.setStatsObject(getAdapter().workoutForm);
            statsView.setVisibility(View.VISIBLE);
        } else {
            statsView.setVisibility(View.GONE);
        }
    }

    protected void updateEmptyHintUi() {
        if (emptyHintView == null || listView == null)
            return;

        // Same rule as the menu: a non-text workout with no exercise ids shows the hint instead of
        // the list.
        Boolean resourcesRequired = (!getAdapter().workoutForm.getWorkoutType().equals("text"));

        Boolean resourcesPresent = (adapter.canShowData() &&
                getAdapter().workoutForm.allExerciseIds().size() > 0);

        if (resourcesRequired && !resourcesPresent) {
            emptyHintView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyHintView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    protected void updateStatusUi() {
        // Rebind the visible exercise cells so they reflect the current state.
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        for (int idx = firstVisible; idx <= lastVisible; idx++) {
            View v = listView.getChildAt(idx);

            if (v instanceof LogWorkoutExerciseCellView) {
                ItemView itemView = (ItemView)v;
                Object data = itemView.getData();
                itemView.setData(data);
            }
        }
    }

    protected void updateBottomBarUi() {
        // An id of 1 or more labels the button "update", and 0 or less labels it "log", matching
        // the create or update choice in logButtonTapped.
        String message = (getAdapter() != null &&
                    getAdapter().workoutForm != null &&
                    getAdapter().workoutForm.getUserWorkoutId() >= 1)
                        ? getString(R.string.update)
                        : getString(R.string.log);

        getMainActivity().showBottomBar(message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logButtonTapped();
            }
        });
    }

    protected void updateUserUi() {
        // If there is no user or we are viewing our own workout, hide the user icon.
        Boolean isCurrentUser = (userId == null ||
                (userId.intValue() == User.currentUser().getUserId().intValue()));

        userMnemonicView.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);

        // The user object comes from the adapter whether the view is shown or hidden.
        userMnemonicView.setUser(getAdapter().user);
    }

    @Override
    public void selected(String action, String type, String value) {
        // For "log", the value is "block:exercise", for example "1:0" for the first exercise of
        // the second block. Both indexes index straight into the form's lists, so an out-of-range
        // value throws.
        if (action.equals("log") && type.equals("exercise")) {
            String[] indexes = value.split(":");

            Integer blockIndex = Integer.parseInt(indexes[0]);
            Integer exerciseIndex = Integer.parseInt(indexes[1]);

            UserWorkoutBlockForm block = (UserWorkoutBlockForm) getAdapter().workoutForm.getBlocks().get(blockIndex);
            UserWorkoutBlockExerciseForm ex = (UserWorkoutBlockExerciseForm) block.getExercises().get(exerciseIndex);

            Bundle b = new Bundle();
            b.putSerializable("user", getAdapter().user);
            b.putSerializable("workoutForm", getAdapter().workoutForm);
            b.putSerializable("exerciseForm", ex);
            // The Bundle needs Serializable maps, so the adapter's maps are cast to HashMap; any
            // other map type would throw ClassCastException.
            b.putSerializable("exercises", (HashMap) getAdapter().getExercises());
            b.putSerializable("favorites", (HashMap) getAdapter().getFavorites());
            // The form is saved right after opening the exercise screen so the draft matches what
            // that screen receives.
            replaceFragment(LogExerciseFragment.class, b, true, getString(R.string.tag_log_exercise));

            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
        } else if (action.equals("use") && type.equals("exercise")) {
            // Replace the exercise at the given position
            String[] indexes = value.split(":");

            Integer blockIndex = Integer.parseInt(indexes[0]);
            Integer exerciseIndex = Integer.parseInt(indexes[1]);
            Long exerciseId = Long.parseLong(indexes[2]);

            getAdapter().replaceExerciseIndex(blockIndex, exerciseIndex, exerciseId);

            FragmentManager fragManager = getActivity().getSupportFragmentManager();
            // The top screen is popped synchronously, so the log branch called next opens the
            // exercise screen on top of this one for the same slot.
            fragManager.popBackStackImmediate();

            selected("log", "exercise", blockIndex + ":" + exerciseIndex);

            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);

            updateStatsUi();
            updateStatusUi();
        } else if (action.equals("add") && type.equals("exercises")) {
            // New exercises in value
            List<String> newIds = Arrays.asList(value.split(","));
            getAdapter().addExercises(newIds).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);

                    updateToolbarUi();
                    updateEmptyHintUi();
                }
            });
        } else if (action.equals("delete") && type.equals("exercise")) {
            // Same "block:exercise" format as the log action.
            String[] indexes = value.split(":");

            Integer blockIndex = Integer.parseInt(indexes[0]);
            Integer exerciseIndex = Integer.parseInt(indexes[1]);

            getAdapter().removeExercise(blockIndex, exerciseIndex);

            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
        } else {
            // Any other action or type is handled by the base class.
            super.selected(action, type, value);
        }
    }

    /* B2M MESSAGES __________________________________________________________________________________________________ */

    @Override
    public void handleMessage(String message, Object data) {
        // The data is a map with propName and newValue. newValue must be a Double here and a
        // Boolean in the toggle branch, or the cast throws.
        if (message.equals("updatedNumberValue")) {
            Map<String, Object> dictionary = (Map<String, Object>) data;

            String propName = (String) dictionary.get("propName");
            Double newValue = (Double) dictionary.get("newValue");

            // The property is written by name on the form and saved at once, so each field change
            // also updates the draft.
            getAdapter().workoutForm.set(propName, newValue);

            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
        } else if (message.equals("updatedToggleValue")) {
            Map<String, Object> dictionary = (Map<String, Object>) data;

            String propName = (String) dictionary.get("propName");
            Boolean newValue = (Boolean) dictionary.get("newValue");

            getAdapter().workoutForm.set(propName, newValue);

            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
        } else {
            // Timer state changes and set values are saved. Plain value ticks only refresh the
            // stats, so storage is not written on every tick.
            if (message.equals(TableTimerHeaderView.Messages.timerStateChanged.name())) {
                LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
            } else if (message.equals(TableTimerHeaderView.Messages.timerValueChanged.name())) {
                updateStatsUi();
            } else if (message.equals(TableTimerHeaderView.Messages.timerValueSet.name())) {
                LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
            }
        }
    }

    /* EDIT WORKOUT DELEGATE _________________________________________________________________________________________ */

    @Override
    public void workoutDidChange(UserWorkoutFormObject workoutForm) {
        // The edited form replaces the adapter's. Block state and the view model are rebuilt from
        // it before updateMainUi so the list and header views read the new structure.
        getAdapter().workoutForm = workoutForm;

        // Rebuild the block state and view model from the edited form.
        getAdapter().workoutForm.updateBlockState();
        getAdapter().generateViewModel();

        // Leaves the edit screen before refreshing and saving the edited form.
        getMainActivity().onBackPressed();

        updateMainUi();

        LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
    }

    /* EVENTS ________________________________________________________________________________________________________ */

    public void logButtonTapped() {
        // Before the form has loaded there is nothing to log.
        if (getAdapter() == null || getAdapter().workoutForm == null)
            return;

        // Timers stop before the form is sent or queued so the logged times stay fixed.
        timersView.pause();

        // Offline: the form goes to the offline queue, and the draft and in-progress flag are
        // cleared at once, so the screen will not offer this workout again.
        if(!NetworkUtils.haveNetworkConnection(getMainActivity())) {
            getAdapter().workoutForm.saveToOfflineQueue();
            LogWorkoutDataSource.saveWorkoutInProgress(false);
            LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();

            if (getMainActivity() == null)
                return;

            getMainActivity().getDialogModule().makeDialog(
                getString(R.string.alert_offline_message),
                getString(R.string.alert_offline_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity may be gone by the time the alert is dismissed.
                        if (getMainActivity() == null)
                            return;

                        // Child screens are popped inclusively before the activity handles back
                        // for this screen.
                        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        getMainActivity().onBackPressed();
                    }
                }
            );
            return;
        }

        // Serialize a copy of the form.
        JSONObject workoutJSON = SerializationUtils.clone(getAdapter().workoutForm).toJson();
        // Logs the full request parameters at info level.
        Log.i(TAG, "params: " + workoutJSON);

        // An id of 0 or less means the workout was never stored, so it is created; otherwise the
        // existing one is updated.
        if (getAdapter().workoutForm.getUserWorkoutId() <= 0) {
            createWorkoutWithParams(workoutJSON);
        } else {
            updateWorkoutWithId(getAdapter().workoutForm.getUserWorkoutId(), workoutJSON);
        }
    }

    /* ADAPTER _______________________________________________________________________________________________________ */

    protected void initDataSource() {
        // Precedence is plan workout, then user workout, then form. With none set the adapter is
        // left unchanged, and updateMainUi then returns early if it cannot show data.
        if (planWorkoutId != null) {
            adapter = new LogWorkoutDataSource(listView.getContext(), this, this, userId, date,
                    planWorkoutId, LogWorkoutDataSource.ObjectType.PLAN_WORKOUT);
            listView.setAdapter(adapter);
        } else if (userWorkoutId != null) {
            adapter = new LogWorkoutDataSource(listView.getContext(), this, this, userId, date,
                    userWorkoutId, LogWorkoutDataSource.ObjectType.USER_WORKOUT);
            listView.setAdapter(adapter);
        } else if (workoutForm != null) {
            adapter = new LogWorkoutDataSource(listView.getContext(), this, this, workoutForm);
            listView.setAdapter(adapter);
        }
    }

    /**
     * The inherited adapter field has a broader type; this cast assumes initDataSource set it.
     */
    private LogWorkoutDataSource getAdapter() {
        return (LogWorkoutDataSource) adapter;
    }

    /* HELPERS _______________________________________________________________________________________________________ */

    protected void createWorkoutWithParams(JSONObject params) {
        mDialog.show();

        // The request body wraps the form JSON under "workout", as {"workout": {...}}.
        final JSONObject json = new JSONObject();
        json.put("workout", params);

        UserWorkout.create(json)
            .done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    // The draft and flag are cleared on success even if the screen is already
                    // detached, so a late success still leaves no stale draft.
                    LogWorkoutDataSource.saveWorkoutInProgress(false);
                    LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();

                    // Late callbacks
                    if (getMainActivity() == null)
                        return;

                    // The response's result is cast to UserWorkout, and its server id opens the
                    // details screen.
                    UserWorkout workout = (UserWorkout) ((Api.ApiResponse) result).getResult();

                    Bundle b = new Bundle();
                    b.putLong("userWorkoutId", workout.getUserWorkoutId());
                    clearStackAndReplaceFragment(UserWorkoutFragment.class, b, false, getString(R.string.tag_workout_details));
                }
            })
            .fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    // On failure the draft and in-progress flag are left as they are, so the
                    // workout can be logged again.
                    Log.e("LogWorkoutFragment", "" + rejection);

                    // Late callbacks
                    if (getMainActivity() == null)
                        return;

                    getMainActivity().getDialogModule().makeDialog(
                            getString(R.string.logging_workout_failed),
                            getString(R.string.logging_workout_failed_title),
                            null
                    );
                }
            })
            .always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejection) {
                    // Runs after done or fail, so the dialog closes on either outcome.
                    mDialog.dismiss();
                }
            });
    }

    /**
     * Same flow as createWorkoutWithParams but targets the existing workoutId and uses the update
     * failure message.
     */
    protected void updateWorkoutWithId(final Long workoutId, JSONObject params) {
        mDialog.show();

        final JSONObject json = new JSONObject();
        json.put("workout", params);

        UserWorkout.update(workoutId, json)
            .done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    // As with create, the draft is cleared before the detach check.
                    LogWorkoutDataSource.saveWorkoutInProgress(false);
                    LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();

                    // Late callbacks
                    if (getMainActivity() == null)
                        return;

                    UserWorkout workout = (UserWorkout) ((Api.ApiResponse) result).getResult();

                    Bundle b = new Bundle();
                    b.putLong("userWorkoutId", workout.getUserWorkoutId());
                    clearStackAndReplaceFragment(UserWorkoutFragment.class, b, false, getString(R.string.tag_workout_details));
                }
            })
            .fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    Log.e("LogWorkoutFragment", "" + rejection);

                    // Late callbacks
                    if (getMainActivity() == null)
                        return;

                    getMainActivity().getDialogModule().makeDialog(
                            getString(R.string.updating_workout_failed),
                            getString(R.string.update_failure_title),
                            null
                    );
                }
            })
            .always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejection) {
                    // Closes the shared dialog whether the update succeeded or failed.
                    mDialog.dismiss();
                }
            });
    }
}
