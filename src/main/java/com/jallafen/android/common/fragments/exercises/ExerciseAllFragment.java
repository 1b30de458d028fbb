/*
 * Shows every exercise in one sticky-header list that the search box can filter, and lets the user
 * either browse exercises or pick several of them. The fragment owns the menu, title and search
 * hint, and passes list actions to its inner data source. That data source loads all exercises
 * once, keeps the full list and the filtered list, and builds the row maps that the base adapter
 * renders. The selected-id list is the same object in the fragment and the adapter, so toggles
 * made by the adapter change the count in the title. When the user taps Done, the ids go to the
 * fragment registered under the delegate tag.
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
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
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
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A null selectedExerciseIds means browse mode; a non-null list means selection mode, which adds
 * the Done item and checkbox state to each row.
 */
public class ExerciseAllFragment extends ContentFragment {

    private static final String TAG = "ExerciseAllFragment";

    @PIView
    private StickyListHeadersListView listView;

    @PIArg
    private ArrayList<Long> selectedExerciseIds;

    @PIArg
    private String delegateTagName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so the base class's creation step already sees the flag
        // when it runs.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        // Configure search
        this.setShowSearch(true);

        // Setup view
        mLayout = R.layout.fragment_exercises;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{exercise.other} Found"));

        // View data
        if (adapter == null || adapter.canShowData().booleanValue() == false) {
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

        // Tracking
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // With the drawer open, the Done item and the item-click binding below are skipped.
        if(getMainActivity().isDrawerOpen()){ return; }

        if (selectedExerciseIds != null) {
            menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        // Queries typed before the first response are ignored, because setQuery copies
        // allExercises, which is still null then.
        if (adapter == null || adapter.canShowData().booleanValue() == false) {
            return;
        }

        ExerciseGroupDataSource dataSource = (ExerciseGroupDataSource)adapter;
        dataSource.setQuery(query);
    }

    @Override
    protected void onSearchAction(boolean visible) {
        if (!visible) {
            supportInvalidateOptionsMenu();
        }
    }

    // ---- Menu ---- //

    @SuppressWarnings("unused")
    @PIMenuMethod
    private void onMenuItemClickDone() {
        // With the search field open, Done only closes the search; a second tap finishes the
        // selection.
        if(mSearchView != null && isSearchViewOpen){
            search.collapseActionView();
            supportInvalidateOptionsMenu();
        } else {
            // Ids are joined with commas, e.g. [12, 7] becomes "12,7", and the "add"/"exercises"
            // action falls through to the delegate branch of selected.
            if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
                ArrayList<Long> selectedExerciseIdsArray = new ArrayList(selectedExerciseIds);
                String selectedExercisesString = StringUtils.join(selectedExerciseIdsArray, ",");
                selected("add", "exercises", selectedExercisesString);
            }

            // 1 == POP_BACK_STACK_INCLUSIVE
            getFragmentManager().popBackStack(getTag(), 1);
        }
    }

    // ---- Update UI ---- //

    protected void updateMainUi() {
        super.updateMainUi();

        // Title and search hint are only set once data has loaded.
        if (adapter == null || adapter.canShowData().booleanValue() == false) {
            return;
        }

        updateNavbarUi();
        updateSearchUi();
    }


    private void updateNavbarUi() {
        // Example: three selected ids give the title "3 Selected"; browse mode or an empty
        // selection shows the localized "All …" title.
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = Settings.getInstance().getI18n().format("All %{exercise.other}");
        }

        // The menu is only rebuilt while the search field is closed.
        if(!isSearchViewOpen) supportInvalidateOptionsMenu();
    }

    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search All %{exercise.other}");

        supportInvalidateOptionsMenu();
    }

    // ---- Action Handler ---- //

    public void selected(String action, String type, String value) {
        // Value is the exercise id as text; Long.parseLong throws NumberFormatException for
        // non-numeric input.
        if (action.equals("view") && type.equals("exercise")) {
            long exerciseId = Long.parseLong(value);

            Bundle args = new Bundle();
            args.putLong("exerciseIdOrSlug", exerciseId);
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else if (action.equals("toggle") && type.equals("exercise")) {
            long exerciseId = Long.parseLong(value);

            // Toggling changes the shared id list and the row's isSelected flag, then the title is
            // refreshed to show the new count.
            ExerciseGroupDataSource dataSource = (ExerciseGroupDataSource) adapter;
            dataSource.toggleExerciseWithId(exerciseId);

            updateNavbarUi();
        } else {
            // Any other action goes to the fragment found under delegateTagName; if no fragment
            // has that tag, the action is dropped.
            ScreenDataSourceAdapter.SelectionDelegate selectionDelegate = (ScreenDataSourceAdapter.SelectionDelegate)getFragmentManager().findFragmentByTag(delegateTagName);

            if (selectionDelegate != null) {
                selectionDelegate.selected(action, type, value);
            }
        }
    }

    // ---- Network ---- //

    protected void initDataSource() {
        // The fragment is passed as both the screen delegate and the selection delegate, and the
        // selected-id list is passed by reference, not copied.
        adapter = new ExerciseGroupDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter(adapter);
    }

    /**
     * Holds one request type. allExercises is the server result, filteredExercises is what the
     * rows show, and the base class's sections list holds the generated row maps.
     */
    private class ExerciseGroupDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        // Requests
        private final static int DATA_SOURCE_REQUEST_EXERCISES = 1;
        // Data
        private List<Long> selectedExerciseIds;
        private List<Exercise> allExercises;
        private List<Exercise> filteredExercises;

        private String query;

        public ExerciseGroupDataSource(Context context,
                                       ScreenDataSourceAdapter.ScreenDataSourceDelegate screenDataSourceDelegate,
                                       ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                       List<Long> selectedExerciseIds) {
            super(context, screenDataSourceDelegate, selectionDelegate);
            this.selectedExerciseIds = selectedExerciseIds;

            // Request data shortly after the adapter has been initialized
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    requestData();
                }
            };
            // new Handler() binds to the looper of the constructing thread. The 10 ms delay runs
            // the request after the constructor returns and the adapter has been attached to the
            // list view.
            handler.postDelayed(r, 10);
        }

        public void setQuery(final String query) {
            this.query = query;

            // An empty or null query restores the whole list as a new copy, so later sorting never
            // reorders allExercises.
            if (StringUtils.stringNullOrEmpty(query)) {
                filteredExercises = new ArrayList<Exercise>(allExercises);
            } else {
                // A case-insensitive substring match on either the name or the other names keeps
                // the exercise.
                Collection<Exercise> files = Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise exercise) {
                        if (exercise.getName() != null && exercise.getName().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }

                        if (exercise.getOtherNames() != null && exercise.getOtherNames().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }

                        return false;
                    }
                });

                // Shorter names first
                class NameLengthComparator implements Comparator<Exercise> {
                    @Override
                    public int compare(Exercise exercise1, Exercise exercise2) {
                        String name1 = exercise1.getName().trim();
                        String name2 = exercise2.getName().trim();
                        return Integer.valueOf(name1.length()).compareTo(Integer.valueOf(name2.length()));
                    }
                }

                // The filtered view is copied into an ArrayList so it can be sorted.
                // Collections.sort is stable, so names of equal trimmed length keep their server
                // order. Example: the query "press" places "Press" (5) before "Bench Press" (11).
                filteredExercises = new ArrayList(files);
                NameLengthComparator comparator = new NameLengthComparator();
                Collections.sort(filteredExercises, comparator);

            }

            generateViewModel();
        }

        @Override
        public void requestData() {
            requestExercises();
        }

        private void requestExercises() {
            int request = DATA_SOURCE_REQUEST_EXERCISES;

            // Don't request the exercises if we're already loading them
            if (isLoading(request)) {
                return;
            }

            // Update tracking vars
            setLoading(request);
            clearLoaded(request);
            clearFailed(request);

            // Notify delegate request starting
            notifyDelegateRequestStarted("exercises");

            class ExerciseIndexParams extends HashMap<String, Object> {{
                put("summary", "true");
                put("fetch_all", "true");
            }}

            // Asks for summary records and the full set; the results are cast to a list of
            // Exercise when the request succeeds.
            Promise deferredObject = Exercise.index(new ExerciseIndexParams(), Api.HTTPCachePolicy.XOR);
            deferredObject.done(new DoneCallback() {
                @Override
                public void onDone(Object resultObject) {
                    // Flags are updated before processing, so canShowData and the loaded state
                    // agree when the delegate is told the data changed.
                    clearLoading(request);
                    setLoaded(request);

                    final Api.ApiResponse apiResponse = (Api.ApiResponse) resultObject;
                    processExercisesResponse((List<Exercise>) apiResponse.getResult());

                    notifyDelegateDataUpdated("exercises");
                }
            });

            deferredObject.fail(new FailCallback() {
                @Override
                public void onFail(Object o) {
                    // On failure allExercises keeps its previous value, so a failed first load
                    // leaves canShowData false.
                    clearLoading(request);
                    setFailed(request);
                }
            });

            deferredObject.always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resultObject, Object o1) {
                    // Runs after success or failure, so the delegate always learns that the
                    // request ended.
                    notifyDelegateRequestResolved("exercises");
                }
            });

        }

        private void processExercisesResponse(List<Exercise> exercises) {
            allExercises = exercises;

            // A fresh response resets the filter to the full list and discards any earlier query
            // text.
            setQuery("");

            generateViewModel();
        }

        protected void generateViewModelDebounced() {
            if (!canShowData()) {
                return;
            }

            // The model is rebuilt from scratch: one section with a localized header and one row
            // per filtered exercise, in filtered order.
            sections = new ArrayList<>();

            List rows = new ArrayList();

            for (final Exercise exercise : filteredExercises) {
                class ExerciseRow extends HashMap {{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);

                    class TapAction extends HashMap {{
                        put("action", "view");
                        put("type", "exercise");
                        // Tap and toggle maps carry action, type and value keys matching the
                        // parameters of selected, with the exercise id as text.
                        put("value", "" + exercise.getExerciseId());
                    }}

                    put("tap", new TapAction());

                    class ToggleAction extends HashMap {{
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }}

                    put("toggle", new ToggleAction());

                    // In browse mode every row is unselected. In selection mode a row is selected
                    // when its id is in the shared list.
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }}

                rows.add(new ExerciseRow());
            }

            class ExerciseSection extends HashMap {{
                class SectionHeader extends HashMap {{
                    put("type", SectionHeaderView.class);
                    put("text", Settings.getInstance().getI18n().format("All %{exercise.other}"));
                }}

                put("header", new SectionHeader());
                put("rows", rows);
            }}

            sections.add(new ExerciseSection());

            notifyDataSetChanged();
        }

        public Boolean canShowData() {
            // True once any response has been stored, including an empty list.
            return allExercises != null;
        }


        // ---- Actions ---- //

        public void toggleExerciseWithId(Long exerciseId) {
            // Checking membership first keeps the id list free of duplicates.
            if (selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        public void selectExerciseWithId(final Long exerciseId) {
            selectedExerciseIds.add(exerciseId);

            // The matching exercise must be in the filtered list. Iterables.find throws
            // NoSuchElementException if no element matches. The ids are compared by their int
            // values.
            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                    public boolean apply(Exercise anExercise) {
                        return anExercise.getExerciseId().intValue() == exerciseId.intValue();
                    }
                });

            int index = this.filteredExercises.indexOf(exercise);

            // The position in the flat filtered list is turned into the section and row indices
            // used to reach the row map, which is then changed in place.
            int sectionIndex = getSectionIndex(index);
            int rowIndex = getRowIndex(index);

            Map<String, Object> section = sections.get(sectionIndex);
            List<HashMap<String, Object>> rows = (List<HashMap<String, Object>>) section.get("rows");
            HashMap<String, Object> row = rows.get(rowIndex);

            row.put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // Because exerciseId is a Long, this calls remove(Object) and removes the id value,
            // not the element at that index.
            selectedExerciseIds.remove(exerciseId);

            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                public boolean apply(Exercise anExercise) {
                    return anExercise.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int index = this.filteredExercises.indexOf(exercise);

            int sectionIndex = getSectionIndex(index);
            int rowIndex = getRowIndex(index);

            Map<String, Object> section = sections.get(sectionIndex);
            List<HashMap<String, Object>> rows = (List<HashMap<String, Object>>) section.get("rows");
            HashMap<String, Object> row = rows.get(rowIndex);

            // Only the row map changes here; notifyDataSetChanged is not called in this method.
            row.put("isSelected", false);
        }
    }
}
