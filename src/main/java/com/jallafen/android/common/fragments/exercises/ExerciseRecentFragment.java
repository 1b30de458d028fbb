/*
 * Lists the exercises the current user has recently done in workouts, loads them in two stages and
 * lets the user search the list or pick exercises from it. The data source first fetches up to 50
 * workout block exercises, newest first, and keeps one entry per exercise id. It then fetches each
 * of those exercises in parallel and builds one row per exercise. When selectedExerciseIds is
 * non-null the screen is in selection mode: the fragment and its data source share that one list,
 * so row toggles change the same list the title and the Done action read. Done joins the ids,
 * hands them to the fragment tagged delegateTagName through selected(), and pops this screen.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseRecentFragment extends ContentFragment {

    private static final String TAG = "ExerciseRecentFragment";

    @PIView
    private StickyListHeadersListView listView;

    //////////////////////////////////////////////////////////
    // Arguments
    //////////////////////////////////////////////////////////

    @PIArg
    private String delegateTagName;

    /**
     * Null means browse mode, with no Done item and rows marked as browsing. Non-null means
     * selection mode; this list object itself is given to the data source, which adds and removes
     * ids in it.
     */
    @PIArg
    private ArrayList<Long> selectedExerciseIds;

    //////////////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);
        // The empty title is only temporary; updateNavbarUi replaces it once data can be shown.
        mLayout = R.layout.fragment_exercises;
        mTitle = "";

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No Recent %{exercise.other} Found"));

        // When the view is rebuilt and the old adapter has already loaded, it is reattached and no
        // new request is made. An adapter that is still loading is replaced by a new one that
        // requests again.
        if (adapter == null || !adapter.canShowData()) {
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

        // Push screen view to Tag Manager.
        TagManager.getInstance(getContext())
                .getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", "ExerciseRecentFragment"));

        // Log crashlytics screen.
        FirebaseCrashlytics.getInstance().log("ExerciseRecentFragment");

    }

    //////////////////////////////////////////////////////////
    // Menu
    //////////////////////////////////////////////////////////

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // No items are added while the drawer is open.
        if (getMainActivity().isDrawerOpen()) return;

        // Done is offered only in selection mode.
        if (selectedExerciseIds != null) {
            menu.add(0, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Hooks this menu's item clicks to the fragment's @PIMenuMethod handlers, such as
        // onMenuItemClickDone.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);

    }

    //////////////////////////////////////////////////////////
    // Search events
    //////////////////////////////////////////////////////////

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);
        // A query typed before loading finishes is ignored, and processExercisesResponse later
        // resets the filter to "", so for example typing "squat" early still shows the full list
        // once the data arrives.
        if (adapter == null || !adapter.canShowData()) return;
        ((ExerciseRecentDataSource) adapter).setQuery(query);
    }

    @Override
    protected void onSearchAction(boolean isOpen) {
        // Rebuilds the menu once the search closes, so the Done item comes back.
        if (!isOpen) supportInvalidateOptionsMenu();
    }

    //////////////////////////////////////////////////////////
    // Navigate
    //////////////////////////////////////////////////////////

    @PIMenuMethod
    private void onMenuItemClickDone() {

        // While the search is open, the first Done tap only collapses it and returns; a second tap
        // is needed to finish.
        if (mSearchView != null && isSearchViewOpen) {
            search.collapseActionView();
            supportInvalidateOptionsMenu();
            return;
        }

        // With no ids selected nothing is forwarded, but the screen is still popped. Selected ids
        // [12, 40] become the value "12,40".
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            String value = StringUtils.join(new ArrayList<>(selectedExerciseIds), ",");
            // The action "add" with type "exercises" matches neither branch of selected(), so it
            // ends up at the delegate fragment.
            selected("add", "exercises", value);
        }

        // 1 = pop inclusive of the tagged entry
        getFragmentManager().popBackStack(getTag(), 1);

    }

    //////////////////////////////////////////////////////////
    // Updates
    //////////////////////////////////////////////////////////

    @Override
    protected void updateMainUi() {

        super.updateMainUi();

        // The title and search hint stay unchanged until the data source has loaded.
        if (adapter == null || !adapter.canShowData()) return;

        updateNavbarUi();

        updateSearchUi();

    }

    private void updateNavbarUi() {

        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // For example, three selected ids give the title "3 Selected".
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = "Recent";
        }

        // The menu is only rebuilt while the search is closed; onSearchAction rebuilds it when the
        // search closes.
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }

    }

    private void updateSearchUi() {

        mSearchHint = Settings.getInstance().getI18n().format("Search Recent %{exercise.other}");

        supportInvalidateOptionsMenu();

    }

    //////////////////////////////////////////////////////////
    // Selection delegation
    //////////////////////////////////////////////////////////

    @Override
    public void selected(String action, String type, String value) {

        // For "view", value is the row's exercise id as a string, built in
        // generateViewModelDebounced, so Long.parseLong gets a number.
        if (action.equals("view") && type.equals("exercise")) {

            Bundle bundle = new Bundle();
            bundle.putLong("exerciseIdOrSlug", Long.parseLong(value));

            replaceFragment(ExerciseFragment.class, bundle, true, getString(R.string.tag_exercise));

        } else if (action.equals("toggle") && type.equals("exercise")) {

            ((ExerciseRecentDataSource) adapter).toggleExerciseWithId(Long.parseLong(value));

            // The data source updates the row map in place, so only the title needs refreshing
            // here.
            updateNavbarUi();

        } else {

            // Any other action goes to the fragment registered under delegateTagName; if no
            // fragment has that tag, the action is dropped.
            ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager().findFragmentByTag(delegateTagName);
            if (delegate != null) delegate.selected(action, type, value);

        }

    }

    //////////////////////////////////////////////////////////
    // Init methods
    //////////////////////////////////////////////////////////

    protected void initDataSource() {
        // The fragment is passed in as both the data-source delegate and the selection delegate,
        // so row taps and toggles come back through selected().
        adapter = new ExerciseRecentDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter(adapter);
    }

    //////////////////////////////////////////////////////////
    // ExerciseRecentDataSource
    //////////////////////////////////////////////////////////

    private class ExerciseRecentDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        // Private - Requests
        private final static int REQUEST_USER_WORKOUT_EXERCISES = 1;
        /**
         * Both request codes key the base adapter's loading, loaded and failed flags, so the two
         * fetch stages are tracked separately.
         */
        private final static int REQUEST_EXERCISES = 2;

        // Private - Data
        private List<UserWorkoutBlockExercise> userWorkoutBlockExercises;
        /**
         * One entry per unique recent exercise, in recency order. It stays null until the first
         * full load, and canShowData depends on that.
         */
        private List<Exercise> allExercises;
        /**
         * The rows are built from this list in order. Select and deselect look up an exercise's
         * position here to find its row.
         */
        private List<Exercise> filteredExercises;
        /**
         * The fragment's own list (same object), so it is null in browse mode.
         */
        private List<Long> selectedExerciseIds;
        private String query;

        public ExerciseRecentDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {

            super(context, dataSourceDelegate, selectionDelegate);

            this.selectedExerciseIds = selectedExerciseIds;

            // Request data
            final Runnable task = new Runnable() {
                public void run() {
                    ExerciseRecentDataSource.this.requestData();
                }
            };
            Handler handler = new Handler();
            // Handler() binds to the current thread's looper. Posting the call means requestData
            // runs only after the constructor returns and initDataSource has stored and attached
            // this adapter.
            handler.postDelayed(task, 10);

        }

        //////////////////////////////////////////////////////////
        // Public
        //////////////////////////////////////////////////////////

        public void setQuery(final String query) {

            this.query = query;

            // A null or empty query shows every loaded exercise, in recency order.
            if (StringUtils.stringNullOrEmpty(query)) {

                filteredExercises = new ArrayList<>(allExercises);

            } else {

                // Matching is a case-insensitive substring test on the name first, then on
                // otherNames. For example, "press" matches "Bench Press".
                filteredExercises = new ArrayList<>(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise input) {
                        if (input.getName() != null && input.getName().toLowerCase().contains(query.toLowerCase()))
                            return true;
                        return (input.getOtherNames() != null && input.getOtherNames().toLowerCase().contains(query.toLowerCase()));
                    }
                }));

                // Matches are ordered by trimmed name length, shortest first, so "Squat" (5) comes
                // before "Front Squat" (11). Collections.sort is stable, so names of equal length
                // keep their recency order.
                Collections.sort(filteredExercises, new Comparator<Exercise>() {
                    @Override
                    public int compare(Exercise lhs, Exercise rhs) {
                        String lhsName = lhs.getName().trim();
                        String rhsName = rhs.getName().trim();

                        return new Integer(lhsName.length()).compareTo(new Integer(rhsName.length()));

                    }
                });

            }

            // The rows are rebuilt from filteredExercises after every query change, including the
            // reset to "" after loading.
            generateViewModel();

        }

        //////////////////////////////////////////////////////////
        // Requests
        //////////////////////////////////////////////////////////

        @Override
        public void requestData() {
            // Only the first stage starts here; the exercise fetch is issued from that stage's
            // response.
            requestUserWorkoutExercises();
        }

        // User Workout Exercises

        @SuppressWarnings("unchecked")
        private void requestUserWorkoutExercises() {

            // A second call while this request is still running returns at once, so no duplicate
            // request is made.
            if (isLoading(REQUEST_USER_WORKOUT_EXERCISES)) return;

            setLoading(REQUEST_USER_WORKOUT_EXERCISES);
            clearLoaded(REQUEST_USER_WORKOUT_EXERCISES);
            clearFailed(REQUEST_USER_WORKOUT_EXERCISES);

            notifyDelegateRequestStarted("userWorkoutExercises");

            User user = User.currentUser();

            // Asks for the 50 most recent entries, ordered by workout date descending. The user id
            // 0 is used when there is no current user.
            HashMap<String, Object> params = new HashMap<String, Object>() {{
                put("per", 50);
                put("q[s]", "workout_workout_date desc");
            }};

            UserWorkoutBlockExercise.index(user == null ? 0L : user.getUserId(), params, Api.HTTPCachePolicy.PriorityFresh)

                    .done(new DoneCallback<Api.ApiResponse<List<UserWorkoutBlockExercise>>>() {
                        @Override
                        public void onDone(Api.ApiResponse<List<UserWorkoutBlockExercise>> result) {
                            // The flags are updated before processing, and processing starts the
                            // second stage before the data-updated notice is sent.
                            clearLoading(REQUEST_USER_WORKOUT_EXERCISES);
                            setLoaded(REQUEST_USER_WORKOUT_EXERCISES);
                            processUserWorkoutBlockExercisesResponse(result.getResult());
                            notifyDelegateDataUpdated("userWorkoutExercises");
                        }
                    })

                    .fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable result) {
                            clearLoading(REQUEST_USER_WORKOUT_EXERCISES);
                            // On failure the exercise fetch is never issued, so allExercises stays
                            // null and canShowData stays false.
                            setFailed(REQUEST_USER_WORKOUT_EXERCISES);
                        }
                    })

                    .always(new AlwaysCallback<Api.ApiResponse<List<UserWorkoutBlockExercise>>, Throwable>() {
                        @Override
                        public void onAlways(Promise.State state, Api.ApiResponse<List<UserWorkoutBlockExercise>> resolved, Throwable rejected) {
                            // Runs after both success and failure, so every started notice is
                            // matched by a resolved one.
                            notifyDelegateRequestResolved("userWorkoutExercises");
                        }
                    });

        }

        // Exercises

        @SuppressWarnings("unchecked")
        private void requestExercises(List<Long> exerciseIds) {

            if (isLoading(REQUEST_EXERCISES)) return;

            // With no recent ids the network is skipped; processing null produces an empty, but
            // showable, list.
            if (exerciseIds == null || exerciseIds.size() < 1) {

                processExercisesResponse(null);

            } else {

                List<Promise<Api.ApiResponse<Exercise>, Throwable, Double>> promises = new ArrayList<>();

                for (Long exerciseId : exerciseIds) {
                    // One show request per id with the XOR cache policy, so there can be up to 50
                    // requests at once.
                    promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
                }

                setLoading(REQUEST_EXERCISES);
                clearLoaded(REQUEST_EXERCISES);
                clearFailed(REQUEST_EXERCISES);

                notifyDelegateRequestStarted("exercises");

                DeferredManager dm = new DefaultDeferredManager();

                // The combined promise resolves once every request has resolved, and it fails as
                // soon as any one request is rejected.
                dm.when(promises.toArray(new Promise[promises.size()]))
                        .done(new DoneCallback<MultipleResults>() {
                            @Override
                            public void onDone(MultipleResults results) {
                                List<Exercise> result = new ArrayList<Exercise>();
                                for (OneResult eachResult : results) {
                                    // The results come back in the same order as the promises, so
                                    // result i belongs to id i.
                                    result.add(((Api.ApiResponse<Exercise>) eachResult.getResult()).getResult());
                                }
                                clearLoading(REQUEST_EXERCISES);
                                setLoaded(REQUEST_EXERCISES);
                                processExercisesResponse(result);
                                notifyDelegateDataUpdated("exercises");
                            }
                        })

                        .fail(new FailCallback() {
                            @Override
                            public void onFail(Object result) {
                                // If any single fetch fails, the whole stage is marked failed and
                                // no partial list is processed; allExercises keeps its previous
                                // value.
                                setFailed(REQUEST_EXERCISES);
                            }
                        })

                        .always(new AlwaysCallback<MultipleResults, OneReject>() {
                            @Override
                            public void onAlways(Promise.State state, MultipleResults resolved, OneReject rejected) {
                                // The loading flag is cleared here so that it is cleared on both
                                // success and failure.
                                clearLoading(REQUEST_EXERCISES);
                                notifyDelegateRequestResolved("exercises");
                            }
                        });

            }

        }

        //////////////////////////////////////////////////////////
        // Processing
        //////////////////////////////////////////////////////////

        private void processUserWorkoutBlockExercisesResponse(List<UserWorkoutBlockExercise> items) {

            // Rebuilt from scratch on each response.
            userWorkoutBlockExercises = new ArrayList<>();

            Map<Long, UserWorkoutBlockExercise> uniqueExercises = new HashMap<>();

            for (UserWorkoutBlockExercise item : items) {
                Long exerciseId = item.getExerciseId();
                // Keeps only the first entry for each exercise id. Because the input is
                // date-descending, that is the most recent one: ids 7, 3, 7, 9 become 7, 3, 9.
                if (uniqueExercises.get(exerciseId) != null) continue;
                userWorkoutBlockExercises.add(item);
                uniqueExercises.put(exerciseId, item);
            }

            // transform returns a lazy view, which is copied into an ArrayList before it is handed
            // on.
            Collection<Long> exerciseIds = Collections2.transform(userWorkoutBlockExercises, new Function<UserWorkoutBlockExercise, Long>() {
                @Override
                public Long apply(final UserWorkoutBlockExercise item) {
                    return item.getExerciseId();
                }
            });

            requestExercises(new ArrayList<>(exerciseIds));

        }

        private void processExercisesResponse(List<Exercise> items) {

            Map<Long, Exercise> exercisesMap = new HashMap<>();

            // items is null when there were no exercise ids to request
            if (items != null) {
                for (Exercise item : items) {
                    exercisesMap.put(item.getExerciseId(), item);
                }
            }

            allExercises = new ArrayList<>();

            // Looking exercises up by id restores the recency order of userWorkoutBlockExercises,
            // whatever order the responses had.
            for (UserWorkoutBlockExercise userWorkoutBlockExercise : userWorkoutBlockExercises) {
                Exercise exercise = exercisesMap.get(userWorkoutBlockExercise.getExerciseId());
                allExercises.add(exercise);
            }

            // Clears any filter and builds the rows; it is also the first point at which
            // canShowData becomes true.
            setQuery("");

        }

        //////////////////////////////////////////////////////////
        // ViewModel
        //////////////////////////////////////////////////////////

        @Override
        protected void generateViewModelDebounced() {

            // No rows are built until allExercises has loaded.
            if (!canShowData()) return;

            // All rows go into one section, in filteredExercises order.
            sections = new ArrayList<>();
            List<Map<String, Object>> rows = new ArrayList<>();

            for (final Exercise exercise : filteredExercises) {

                rows.add(new HashMap<String, Object>() {{

                    // type picks the cell view class. The tap and toggle maps are
                    // action/type/value triples that come back through selected().
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);

                    put("tap", new HashMap<String, String>() {{
                        put("action", "view");
                        put("type", "exercise");
                        put("value", exercise.getExerciseId() + "");
                    }});

                    put("toggle", new HashMap<String, String>() {{
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", exercise.getExerciseId() + "");
                    }});

                    // In browse mode nothing can be selected. In selection mode the flag reflects
                    // the shared id list.
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }

                }});

            }

            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});

            notifyDataSetChanged();

        }

        //////////////////////////////////////////////////////////
        // Helpers
        //////////////////////////////////////////////////////////

        @Override
        public Boolean canShowData() {
            // True once processExercisesResponse has run, even when the list is empty.
            return allExercises != null;
        }

        public void toggleExerciseWithId(Long exerciseId) {
            // Requires selection mode, because selectedExerciseIds is null in browse mode.
            // Checking contains first keeps the same id from being added twice.
            if (selectedExerciseIds.contains(exerciseId))
                deselectExerciseWithId(exerciseId);
            else
                selectExerciseWithId(exerciseId);
        }

        @SuppressWarnings("unchecked")
        public void selectExerciseWithId(final Long exerciseId) {

            selectedExerciseIds.add(exerciseId);

            // Iterables.find throws NoSuchElementException when nothing matches, so the id must be
            // in the currently filtered list.
            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int index = filteredExercises.indexOf(exercise);
            // Turns the flat position in filteredExercises into the section and row used by
            // generateViewModelDebounced, whose single section lists the rows in the same order.
            int sectionIndex = getSectionIndex(index);
            int rowIndex = getRowIndex(index);

            Map<String, Object> row = ((List<Map<String, Object>>) sections.get(sectionIndex).get("rows")).get(rowIndex);

            // The existing row map is changed in place; the rows are not regenerated.
            row.put("isSelected", true);

        }

        @SuppressWarnings("unchecked")
        public void deselectExerciseWithId(final Long exerciseId) {

            // Because exerciseId is a Long, this calls remove(Object) and removes the value, not
            // the element at an index.
            selectedExerciseIds.remove(exerciseId);

            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int index = filteredExercises.indexOf(exercise);
            int sectionIndex = getSectionIndex(index);
            int rowIndex = getRowIndex(index);

            Map<String, Object> row = ((List<Map<String, Object>>) sections.get(sectionIndex).get("rows")).get(rowIndex);

            // Clears the flag on the same row map that generateViewModelDebounced built, so the
            // rows are not rebuilt.
            row.put("isSelected", false);

        }

    }

}
