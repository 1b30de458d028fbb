/*
 * Shows the exercise home screen as a sticky-header list, and in selection mode lets the user pick
 * exercises to hand back to another fragment. The inner data source loads exercises after a short
 * delay. When that succeeds it loads muscle groups, then builds sections of row maps. Each row
 * carries action maps (action/type/value) that come back through selected(), which opens
 * sub-screens, toggles a selection or passes the action on to the delegate fragment named by
 * delegateTagName. The selected-id list is shared by the fragment and the data source. A null list
 * means browse mode, and a non-null list means selection mode.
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
import com.jallafen.android.common.models.MuscleGroup;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseHomeFragment extends ContentFragment {
    private static final String TAG = "ExerciseHomeFragment";

    /**
     * Injected view. Its adapter is the ExerciseHomeDataSource held in the inherited adapter
     * field.
     */
    @PIView private StickyListHeadersListView listView;
    /**
     * Stays null while browsing and is created in onCreate only in selection mode. The same list
     * object is handed to the data source, so toggles made there show up in this field's size when
     * the title is rebuilt.
     */
    private ArrayList<Long> selectedExerciseIds;
    /**
     * Filled from the fragment arguments. It defaults to true, so a caller must pass false to get
     * the Done button and checkable rows.
     */
    @PIArg private Boolean browsing = true;
    /**
     * Fragment tag of the screen that receives the final "add exercises" action and any other
     * action not handled in selected(). It is also passed on to each sub-screen opened from here.
     */
    @PIArg private String delegateTagName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set load args before super
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        // Enable search
        setShowSearch(true);

        mLayout = R.layout.fragment_exercises;
        mTitle = "";

        // Selection mode is fixed here, after super.onCreate has applied the arguments, so
        // browsing already holds the caller's value.
        if (browsing == false) {
            selectedExerciseIds = new ArrayList<Long>();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The plural exercise label comes from the app's i18n formatter, so the empty text follows
        // the configured wording.
        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{exercise.other} Found"));

        // Reuse loaded data or start loading
        if (adapter != null && adapter.canShowData()) {
            // The adapter field can outlive the view, for example when this fragment's view is
            // rebuilt on return from a sub-screen. Loaded data is reattached instead of fetched
            // again.
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            // No usable data yet, so a new data source is created and its delayed first request is
            // scheduled.
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        // The bottom bar is hidden on every resume, so returning from another screen does not
        // bring it back here.
        getMainActivity().hideBottomBar();

        TagManager tm = TagManager.getInstance(getContext());
        DataLayer dl = tm.getDataLayer();
        // Each resume records a screen view in the Tag Manager data layer and leaves a Crashlytics
        // log line naming this screen.
        dl.pushEvent("screenView", DataLayer.mapOf(
                "screenName", "ExerciseHomeFragment"
        ));
        FirebaseCrashlytics.getInstance().log("ExerciseHomeFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The base class builds its items first, which includes the search item enabled in
        // onCreate.
        super.onCreateOptionsMenu(menu, inflater);

        // Skip rest of code if drawer open
        if (getMainActivity().isDrawerOpen()) return;

        // The Done item appears only in selection mode. It shows as a check icon with text and is
        // always on the action bar.
        if (selectedExerciseIds != null) {
            // Rebuilt every time the menu is invalidated, so the item follows the current mode
            // without extra state.
            menu.add(0, R.id.done, 0, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Set up method calling
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    //
    // Search
    //

    @Override
    protected void onQuery(String query) {
        // Queries that arrive before both lists have loaded are not forwarded. After loading the
        // list stays unfiltered until the next query change.
        super.onQuery(query);
        if (adapter != null && adapter.canShowData()) {
            ((ExerciseHomeDataSource) adapter).setQuery(query);
        }
    }

    @Override
    protected void onSearchAction(boolean searchViewIsOpen) {
        // Closing the search view rebuilds the menu so the Done item and title show again.
        if (searchViewIsOpen == false) {
            supportInvalidateOptionsMenu();
        }
    }

    //
    // Actions
    //

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // If search is open, close it
        if (mSearchView != null && isSearchViewOpen) {
            // While search is open, Done only closes the search and rebuilds the menu. The user
            // stays on this screen and nothing is sent.
            search.collapseActionView();
            supportInvalidateOptionsMenu();
            return;
        }

        // Send selected
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // Ids are joined with commas, so ids 12, 7 and 30 become "12,7,30". This action
            // matches no branch in selected() and goes to the delegate fragment. The back-stack
            // pop that follows uses flag 1, FragmentManager's inclusive flag, so this fragment's
            // entry and every entry above it are removed. The pop happens even when nothing was
            // selected.
            selected("add", "exercises", StringUtils.join(new ArrayList(selectedExerciseIds), ","));
        }

        // Pop back to delegate (1 = inclusive)
        getFragmentManager().popBackStack(getTag(), 1);
    }

    //
    // Data
    //

    /**
     * Call updateNavbarUi() and updateSearchUi() when data updates
     */
    @Override
    protected void updateMainUi() {
        // Call super
        super.updateMainUi();

        // If data is available, perform further updates
        if (adapter != null && adapter.canShowData()) {
            // Title and search hint depend on loaded data, so they are refreshed only after both
            // lists are available.
            updateNavbarUi();
            // Sets the localized search hint and rebuilds the menu so the new hint is applied.
            updateSearchUi();
        }
    }

    /**
     * Update navbar UI to reflect current model state
     */
    private void updateNavbarUi() {
        // Update title
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // With three ids picked the title reads "3 Selected". Otherwise it falls back to the
            // plural exercise label, including in browse mode where the list is null.
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = Settings.getInstance().getI18n().format("%{exercise.other}");
        }

        // Update actions
        if (isSearchViewOpen == false) {
            // The menu is not rebuilt while search is open, so the expanded search view stays in
            // place.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Update search UI to reflect current model state
     */
    private void updateSearchUi() {
        // Update search
        mSearchHint = Settings.getInstance().getI18n().format("Search %{exercise.other}");
        // Update actions
        supportInvalidateOptionsMenu();
    }

    //
    // Navigation
    //

    /**
     * Handle all UI actions in this screen
     * @param action action to perform
     * @param type object of type to perform action on
     * @param value value of object to perform action on
     */
    @Override
    public void selected(String action, String type, String value) {
        // The favorites and recent cases must come before the generic group case. Their values are
        // not numeric and would fail Long.valueOf there. Both need a signed-in user, and without
        // one a login dialog is shown instead.
        if (action.equals("view") && type.equals("group") && value.equals("favorites")) {
            if (User.currentUser() == null) {
                showLoginDialog();
                return;
            }

            // Sub-screens get the same delegate tag and the same selection list object. Picks made
            // on them count toward this screen's selection when they share the list.
            Bundle args = new Bundle();
            args.putString("delegateTagName", delegateTagName);
            args.putSerializable("selectedExerciseIds", selectedExerciseIds);
            // Pushed with this fragment's tag as the back-stack name, so Done's inclusive pop also
            // removes any sub-screens stacked above it.
            replaceFragment(ExerciseFavoritesFragment.class, args, true, getTag());
        } else if (action.equals("view") && type.equals("group") && value.equals("recent")) {
            if (User.currentUser() == null) {
                showLoginDialog();
                return;
            }

            Bundle args = new Bundle();
            args.putString("delegateTagName", delegateTagName);
            args.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(ExerciseRecentFragment.class, args, true, getTag());
        } else if (action.equals("view") && type.equals("group")) {
            Bundle args = new Bundle();
            args.putString("delegateTagName", delegateTagName);
            // Muscle-group rows put the numeric group id into value, so "14" opens group 14. A
            // non-numeric value would throw here.
            args.putLong("muscleGroupId", Long.valueOf(value));
            args.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(ExerciseGroupFragment.class, args, true, getTag());
        } else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseHomeDataSource)adapter).toggleExerciseWithId(Long.parseLong(value));
            updateNavbarUi();
        } else if (action.equals("view") && type.equals("exercise")) {
            Bundle args = new Bundle();
            args.putLong("exerciseIdOrSlug", Long.parseLong(value));
            // The exercise detail screen is opened under its own tag and gets no delegate or
            // selection arguments.
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else if (action.equals("view") && type.equals("exercises")) {
            Bundle args = new Bundle();
            args.putString("delegateTagName", delegateTagName);
            args.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(ExerciseAllFragment.class, args, true, getTag());
        } else {
            // Any unmatched action, such as "add"/"exercises" from Done, goes to the fragment
            // found under delegateTagName. If no fragment has that tag the action is dropped. The
            // cast requires that fragment to implement SelectionDelegate.
            ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager().findFragmentByTag(delegateTagName);
            if (delegate != null) {
                delegate.selected(action, type, value);
            }
        }
    }

    //
    // Inner Classes
    //

    protected void initDataSource() {
        // The fragment acts as both data-source delegate and selection delegate, so tapped row
        // actions come back to selected().
        adapter = new ExerciseHomeDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter(adapter);
    }

    /**
     * Adapter that fetches exercises and then muscle groups. It keeps them in lists and exposes
     * them as sections, where each section is a map holding a "rows" list and an optional "header"
     * map. Only sections and rows are exposed, and the section builders replace the inherited
     * sections field as a whole.
     */
    private class ExerciseHomeDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Keys for the inherited loading, loaded and failed flags. Each request kind keeps its own
         * flags.
         */
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;
        private static final int DATA_SOURCE_REQUEST_GROUPS = 2;

        /**
         * Current search text. When it is non-empty the view model shows search results and not
         * the group lists.
         */
        private String query;

        /**
         * Same list object as the fragment's selection. Null means browse mode, and rows are then
         * built as non-selectable.
         */
        private List<Long> selectedExerciseIds;

        /**
         * Unfiltered server list. The all-exercises section and muscle-group filtering use it
         * directly.
         */
        private List<Exercise> allExercises;
        /**
         * Subset of allExercises that matches the query, sorted by name length. With no query it
         * is a copy of the full list in server order.
         */
        private List<Exercise> filteredExercises;
        /**
         * Only the muscle groups that are some exercise's primary group, sorted by common name. It
         * stays null until the second request succeeds.
         */
        private List<MuscleGroup> muscleGroups;

        public ExerciseHomeDataSource(Context context,ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, List<Long> selectedIds) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.selectedExerciseIds = selectedIds;

            // Delay the request slightly
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The first request starts 300 ms after construction on the constructing thread's
            // Looper, not during construction.
            handler.postDelayed(runnable, 300);
        }

        public void setQuery(final String query) {
            this.query = query;

            // A null or empty query restores the full list. It needs allExercises to be loaded,
            // which is why the fragment forwards queries only after canShowData.
            if (StringUtils.stringNullOrEmpty(query)) {
                this.filteredExercises = new ArrayList(allExercises);
            } else {
                // Filter
                final List<Exercise> filteredList = new ArrayList(Collections2.filter(
                        this.allExercises,
                        new Predicate<Exercise>() {
                            @Override
                            public boolean apply(Exercise input) {
                                // Matching ignores case and looks for the query anywhere in the
                                // name or the other names. "bench" matches "Incline Bench Press"
                                // and an exercise whose other names contain "Bench".
                                if (input.getName() != null && input.getName().toLowerCase().contains(query.toLowerCase())) return true;
                                if (input.getOtherNames() != null && input.getOtherNames().toLowerCase().contains(query.toLowerCase())) return true;
                                return false;
                            }
                        }
                ));
                // Sort by shortest name length
                class ExerciseNameLengthComparator implements Comparator<Exercise> {
                    public int compare(Exercise e1, Exercise e2) {
                        String name1 = e1.getName().trim();
                        String name2 = e2.getName().trim();
                        // Shortest trimmed name first. For query "press", "Bench Press" (11
                        // characters) comes before "Dumbbell Shoulder Press" (23 characters).
                        // Collections.sort is stable, so names of equal length keep their server
                        // order.
                        return new Integer(name1.length()).compareTo(new Integer(name2.length()));
                    }
                }
                Collections.sort(filteredList, new ExerciseNameLengthComparator());
                // Set data
                this.filteredExercises = filteredList;
            }

            // Generate view model
            generateViewModel();
        }

        //
        // Data
        //

        @Override
        public void requestData() {
            // Only the exercise request starts here. The muscle-group request starts from
            // processExercisesResponse, so the two never run at the same time.
            requestExercises();
        }

        /**
         * Requests exercises in the background
         */
        private void requestExercises() {
            // Abort if already performing request
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES) == true) return;

            // Set loading and clear other state
            setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            // Loaded and failed flags are cleared together with setting loading, so the flags
            // describe only the current attempt.
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISES);

            // Notify delegate that request was started
            notifyDelegateRequestStarted("exercises");

            /// Fetch data
            // Define params
            class ExerciseIndexParams extends HashMap {
                /**
                 * Asks the API for summary records and the full list in one call.
                 */
                ExerciseIndexParams() {
                    put("summary", "true");
                    put("fetch_all", "true");
                }
            }
            // Fetch
            Exercise.index(new ExerciseIndexParams(),
                    Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            // Clear loading and set loaded
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            // Flags are updated before processing, so the chained muscle-group
                            // request and canShowData see this request as finished.
                            setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                            // Process data
                            Api.ApiResponse response = (Api.ApiResponse)result;
                            // The result is cast to a list of Exercise. processExercisesResponse
                            // then starts the muscle-group request before the delegate hears that
                            // exercises were updated.
                            processExercisesResponse((List<Exercise>)response.getResult());
                            // Notify delegate that data was updated
                            notifyDelegateDataUpdated("exercises");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object e) {
                            // Clear loading and set failed
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            // On failure allExercises keeps its previous value, which is null on a
                            // first load. canShowData then stays false and no muscle-group request
                            // is made.
                            setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                        }
                    })
                    .always(new AlwaysCallback() {
                        // Runs for success and for failure alike, so the delegate always gets a
                        // resolved call to match the started call.
                        @Override
                        public void onAlways(Promise.State state, Object data, Object rejection) {
                            // Notify delegate that request was resolved
                            notifyDelegateRequestResolved("exercises");
                        }
                    });
        }

        /**
         * Requests muscle groups in the background
         */
        private void requestMuscleGroups() {
            // Abort if already performing request
            if (isLoading(DATA_SOURCE_REQUEST_GROUPS) == true) return;

            // Set loading and clear other state
            setLoading(DATA_SOURCE_REQUEST_GROUPS);
            // Same flag reset as for exercises, using the groups key.
            clearLoaded(DATA_SOURCE_REQUEST_GROUPS);
            clearFailed(DATA_SOURCE_REQUEST_GROUPS);

            // Notify delegate that request was started
            notifyDelegateRequestStarted("muscleGroups");

            /// Fetch data
            MuscleGroup.index(null, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            // Clear loading and set loaded
                            clearLoading(DATA_SOURCE_REQUEST_GROUPS);
                            setLoaded(DATA_SOURCE_REQUEST_GROUPS);
                            // Process data
                            Api.ApiResponse response = (Api.ApiResponse)result;
                            // Processing needs allExercises, which is always set because this
                            // request is only started from processExercisesResponse.
                            processMuscleGroupsResponse((List<MuscleGroup>)response.getResult());
                            // Notify delegate that data was updated
                            notifyDelegateDataUpdated("muscleGroups");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object e) {
                            // Clear loading and set failed
                            clearLoading(DATA_SOURCE_REQUEST_GROUPS);
                            // On failure muscleGroups stays as it was, which is null on a first
                            // load, so canShowData stays false.
                            setFailed(DATA_SOURCE_REQUEST_GROUPS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object data, Object rejection) {
                            // Notify delegate that request was resolved
                            notifyDelegateRequestResolved("muscleGroups");
                        }
                    });
        }

        /**
         * Processes return data
         * @param exercises exercise data
         */
        private void processExercisesResponse(List<Exercise> exercises) {
            // setQuery("") builds a view model from the fresh list. The screen can only show it
            // once muscleGroups is also set, because canShowData needs both lists.
            this.allExercises = exercises;

            // Reset the filter to all exercises
            setQuery("");

            // Immediately request muscle groups
            requestMuscleGroups();
        }

        /**
         * Processes return data
         * @param muscleGroups muscle group data
         */
        private void processMuscleGroupsResponse(List<MuscleGroup> muscleGroups) {
            // Map muscle groups by id

            Map<Long, MuscleGroup> muscleGroupMap = new HashMap<>();
            // If two groups share an id, the later one in the response replaces the earlier one in
            // the map.
            for (MuscleGroup muscleGroup : muscleGroups) {
                muscleGroupMap.put(muscleGroup.getMuscleGroupId(), muscleGroup);
            }

            // Build sorted list of only relevant muscle groups

            // Find distinct muscle group ids from exercises
            List<Long> muscleGroupIds = new ArrayList<>();
            for (Exercise exercise : this.allExercises) {
                muscleGroupIds.add(exercise.getPrimaryMuscleGroupId());
            }
            // Duplicates are removed here. For primary ids 4, 4, 9 and 12 the set is {4, 9, 12}.
            // HashSet order does not matter because the list is sorted by name afterwards.
            Set<Long> uniqueMuscleGroupsIds = new HashSet<>(muscleGroupIds);

            // Find distinct muscle groups from muscle group map
            List<MuscleGroup> distinctMuscleGroups = new ArrayList<>();
            for (Long muscleGroupId : uniqueMuscleGroupsIds) {
                MuscleGroup muscleGroup = muscleGroupMap.get(muscleGroupId);
                // Ids with no matching group in the response are skipped. In the example, if only
                // groups 4 and 9 came back, just those two are kept.
                if (muscleGroup != null) {
                    distinctMuscleGroups.add(muscleGroup);
                }
            }

            // Sort by name
            class MuscleGroupNameComparator implements Comparator<MuscleGroup> {
                public int compare(MuscleGroup a, MuscleGroup b) {
                    // Compares common names with String.compareTo, so uppercase letters sort
                    // before lowercase ones.
                    return a.getCommonName().compareTo(b.getCommonName());
                }
            }
            // The result can be empty when no exercise's primary group matches.
            // generateViewModelDebounced then shows all exercises instead of muscle groups.
            Collections.sort(distinctMuscleGroups, new MuscleGroupNameComparator());

            // Set
            this.muscleGroups = distinctMuscleGroups;

            // Generate view model for list view
            generateViewModel();
        }

        /**
         * Generates view model
         */
        @Override
        protected void generateViewModelDebounced() {
            // Abort if can't show data
            if (canShowData() == false) return;

            // If query string is present, perform search real time
            if (StringUtils.stringNotNullOrEmpty(this.query)) {
                // A non-empty query takes priority over both group layouts and shows a single
                // section built from filteredExercises.
                generateViewModelExerciseSearch();

            // If no muscle groups, show all exercises
            } else if (this.muscleGroups.size() < 1) {
                // With both lists loaded but no usable muscle groups, the screen shows the
                // shortcut rows followed by every exercise.
                generateViewModelExercises();

            // Show muscle groups
            } else {
                // Normal layout: the shortcut rows, then one row per muscle group. Every branch
                // replaces sections before notifyDataSetChanged redraws the list.
                generateViewModelMuscleGroups();
            }

            // Update list view
            notifyDataSetChanged();
        }

        /**
         * Generate view model for exercise search
         */
        private void generateViewModelExerciseSearch() {
            // Clear
            this.sections = new ArrayList();

            // Add exercise rows
            List rows = new ArrayList();
            // One row per filtered exercise, in filteredExercises order. Each row's position in
            // this single section equals the exercise's index in filteredExercises.
            for (final Exercise exercise : this.filteredExercises) {
                // Each row is a map built in an instance initializer. The view class under "type"
                // renders it. "tap" and "toggle" hold action maps that selected() matches by
                // action, type and value.
                class ExerciseSearchRow extends HashMap {{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    class ExerciseViewAction extends HashMap { {
                        put("action", "view");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    } }
                    put("tap", new ExerciseViewAction());
                    class ExerciseToggleAction extends HashMap { {
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    } }
                    put("toggle", new ExerciseToggleAction());
                    // Browse mode is detected from the null selection list, so isBrowsing is true
                    // only when the fragment was opened for browsing.
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                } }
                rows.add(new ExerciseSearchRow());
            }

            // Add single search section
            class SearchSection extends HashMap {{
                // The search section has no header map.
                put("rows", rows);
            }}
            this.sections.add(new SearchSection());
        }

        /**
         * Generate view model for exercises
         */
        private void generateViewModelExercises() {
            // Clear
            this.sections = new ArrayList();

            // Add group section
            class GroupSection extends HashMap {{
                // Shortcut rows for favorites, recent and all exercises. Their tap values match
                // the first, second and last "view" branches in selected().
                class GroupRows extends ArrayList<Map<String, Object>> {{
                    class FavoritesGroupRow extends HashMap {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.favorites));
                        class FavoritesTapAction extends HashMap { {
                            put("action", "view");
                            put("type", "group");
                            put("value", "favorites");
                        } }
                        put("tap", new FavoritesTapAction());
                    } }
                    add(new FavoritesGroupRow());
                    class RecentGroupRow extends HashMap {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.recent));
                        class RecentTapAction extends HashMap { {
                            put("action", "view");
                            put("type", "group");
                            put("value", "recent");
                        } }
                        put("tap", new RecentTapAction());
                    } }
                    add(new RecentGroupRow());
                    class AllExercisesGroupRow extends HashMap {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.all_exercises));
                        class AllExercisesTapAction extends HashMap { {
                            put("action", "view");
                            put("type", "exercises");
                            // The empty value is ignored, because selected() matches this action
                            // by type "exercises" alone.
                            put("value", "");
                        } }
                        put("tap", new AllExercisesTapAction());
                    } }
                    add(new AllExercisesGroupRow());
                }}
                put("rows", new GroupRows());
            }}
            this.sections.add(new GroupSection());

            // Add all exercises section
            List rows = new ArrayList();
            // Uses allExercises, not filteredExercises, because this layout is built only when the
            // query is empty.
            for (final Exercise exercise : this.allExercises) {
                class ExerciseRow extends HashMap {{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    class ExerciseViewAction extends HashMap { {
                        put("action", "view");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    } }
                    put("tap", new ExerciseViewAction());
                    class ExerciseToggleAction extends HashMap { {
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    } }
                    put("toggle", new ExerciseToggleAction());
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                } }
                rows.add(new ExerciseRow());
            }
            // Unlike the shortcut section, this section has a header map rendered by
            // SectionHeaderView.
            class AllExercisesSection extends HashMap {{
                class AllExercisesHeader extends HashMap { {
                    put("type", SectionHeaderView.class);
                    put("text", Settings.getInstance().getI18n().format("All %{exercise.other}"));
                } }
                put("header", new AllExercisesHeader());
                put("rows", rows);
            }}
            this.sections.add(new AllExercisesSection());
        }

        /**
         * Generate view model for muscle groups
         */
        private void generateViewModelMuscleGroups() {
            // Clear
            this.sections = new ArrayList();

            // Add groups section
            class GroupsSection extends HashMap {{
                class GroupRows extends ArrayList<Map<String, Object>> {{
                    class FavoritesGroupRow extends HashMap { {
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.favorites));
                        class FavoritesTapAction extends HashMap { {
                            put("action", "view");
                            put("type", "group");
                            put("value", "favorites");
                        } }
                        put("tap", new FavoritesTapAction());
                    } }
                    add(new FavoritesGroupRow());
                    class RecentGroupRow extends HashMap { {
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.recent));
                        class RecentTapAction extends HashMap { {
                            put("action", "view");
                            put("type", "group");
                            put("value", "recent");
                        } }
                        put("tap", new RecentTapAction());
                    } }
                    add(new RecentGroupRow());
                    class AllExercisesGroupRow extends HashMap { {
                        put("type", ExerciseHomeGroupCellView.class);
                        // This layout labels the all-exercises shortcut with the i18n plural
                        // label, not the string resource used in the exercises-only layout.
                        put("text", Settings.getInstance().getI18n().format("All %{exercise.other}"));
                        class AllExercisesTapAction extends HashMap { {
                            put("action", "view");
                            put("type", "exercises");
                            put("value", "");
                        } }
                        put("tap", new AllExercisesTapAction());
                    } }
                    add(new AllExercisesGroupRow());
                }}
                put("rows", new GroupRows());
            }}
            this.sections.add(new GroupsSection());

            // Add muscle group section
            List rows = new ArrayList();
            // Rows follow the name order set in processMuscleGroupsResponse.
            for (final MuscleGroup muscleGroup : this.muscleGroups) {
                class MuscleGroupRow extends HashMap {{
                    put("type", ExerciseHomeGroupCellView.class);
                    put("text", muscleGroup.getCommonName());
                    class MuscleGroupViewAction extends HashMap { {
                        put("action", "view");
                        put("type", "group");
                        // The group id is sent as text, and selected() parses it back with
                        // Long.valueOf to open that group.
                        put("value", "" + muscleGroup.getMuscleGroupId());
                    } }
                    put("tap", new MuscleGroupViewAction());
                } }
                rows.add(new MuscleGroupRow());
            }
            class AllMuscleGroupsSection extends HashMap {{
                class AllMuscleGroupsHeader extends HashMap { {
                    put("type", SectionHeaderView.class);
                    put("text", getString(R.string.all_muscle_groups));
                } }
                put("header", new AllMuscleGroupsHeader());
                put("rows", rows);
            }}
            this.sections.add(new AllMuscleGroupsSection());
        }

        /**
         * Returns a boolean of whether or not this object has enough data to be able to generate a view model for list view
         * @return boolean of whether or not this object has enough data to be able to generate a view model for list view
         */
        @Override
        public Boolean canShowData() {
            // Return boolean of whether or not this object has enough data to be able to generate a view model for list view
            return this.allExercises != null && this.muscleGroups != null;
        }

        /**
         * Toggle an exercise with an id
         * @param exerciseId id of exercise to toggle
         */
        public void toggleExerciseWithId(Long exerciseId) {
            // Needs selection mode, since it reads the shared list, which is null while browsing.
            // Adding to or removing from that list also updates the fragment's count.
            if (selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        /**
         * Select an exercise and update UI
         * @param exerciseId id of exercise to select
         */
        public void selectExerciseWithId(final Long exerciseId) {
            // The id is added without a duplicate check. Toggling only reaches this path when the
            // id is absent.
            selectedExerciseIds.add(exerciseId);

            // Iterables.find throws when nothing matches, so the exercise must be present in
            // filteredExercises. Ids are compared by their int values.
            Exercise selectedExercise = com.google.common.collect.Iterables.<Exercise>find(this.filteredExercises, new Predicate<Exercise>() { public boolean apply(Exercise e) { return (e.getExerciseId().intValue() == exerciseId.intValue()); } });
            int exerciseIndex = this.filteredExercises.indexOf(selectedExercise);

            // The exercise's index in filteredExercises is mapped to a section and row through the
            // inherited index helpers.
            int sectionIndex = this.getSectionIndex(exerciseIndex);
            int rowIndex = this.getRowIndex(exerciseIndex);

            Map<String, Object> row = ((List<Map<String, Object>>)this.sections.get(sectionIndex).get("rows")).get(rowIndex);
            // Only the stored row map changes. The sections list and the other rows stay as they
            // are.
            row.put("isSelected", true);
        }

        /**
         * Deselect an exercise and update UI
         * @param exerciseId id of the exercise to deselect
         */
        public void deselectExerciseWithId(final Long exerciseId) {
            // List.remove with a Long argument removes by object equality, not by position, so the
            // first entry equal to this id is removed.
            selectedExerciseIds.remove(exerciseId);

            // Finds the row the same way as selectExerciseWithId, with the same need for the id to
            // be in filteredExercises.
            Exercise selectedExercise = com.google.common.collect.Iterables.<Exercise>find(this.filteredExercises, new Predicate<Exercise>() { public boolean apply(Exercise e) { return (e.getExerciseId().intValue() == exerciseId.intValue()); } });
            int exerciseIndex = this.filteredExercises.indexOf(selectedExercise);

            int sectionIndex = this.getSectionIndex(exerciseIndex);
            int rowIndex = this.getRowIndex(exerciseIndex);

            Map<String, Object> row = ((List<Map<String, Object>>)this.sections.get(sectionIndex).get("rows")).get(rowIndex);
            // Clears only the row's checked state. The title count is refreshed by the fragment
            // after the toggle.
            row.put("isSelected", false);
        }

    } // End ExerciseHomeDataSource
}
