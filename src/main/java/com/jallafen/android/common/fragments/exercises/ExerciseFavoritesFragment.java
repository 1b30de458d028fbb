/*
 * Shows the user's favorited exercises in a searchable sticky-header list, either for browsing or
 * for picking several exercises to hand back to another screen. The fragment builds an inner data
 * source that first loads the favorites, then fetches every favorited exercise by id in parallel,
 * keeps them, filters them by the search query and turns them into row maps for the list. Row taps
 * come back through selected(): "view" opens an exercise screen, "toggle" flips an id in the
 * selection list that the fragment and the data source share by reference, and any other action is
 * passed on to the fragment registered under delegateTagName. The Done item sends the joined ids
 * to that fragment as an "add" action and leaves the screen.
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
import com.jallafen.android.common.models.Favorite;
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
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseFavoritesFragment extends ContentFragment {

    private static final String TAG = "ExerciseFavoritesFragment";

    @PIView
    private StickyListHeadersListView listView;
    @PIArg
    private String delegateTagName;

    @PIArg
    private ArrayList<Long> selectedExerciseIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);
        setShowSearch(true);

        mLayout = R.layout.fragment_exercises;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No Favorite %{exercise.other} Found"));

        // A data source that already holds loaded exercises is reattached and redrawn; otherwise a
        // new one is built, which starts its own load.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        // Reloads favorites on every resume; the loading flag makes any second request return
        // early while the first is still in flight.
        adapter.requestData();

        TagManager
                .getInstance(getContext())
                .getDataLayer()
                .pushEvent("screenView",
                        DataLayer.mapOf("screenName", "ExerciseFavoritesFragment"));

        FirebaseCrashlytics.getInstance().log("ExerciseFavoritesFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // The Done action exists only in selection mode.
        if (selectedExerciseIds != null) {
            menu.add(0, R.id.done, 0, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);
        // Filtering is forwarded only once exercises are loaded, because setQuery copies the
        // loaded list and it is null before then.
        if (adapter != null && adapter.canShowData()) {
            ((ExerciseFavoritesDataSource) adapter).setQuery(query);
        }
    }

    @Override
    protected void onSearchAction(boolean isOpen) {
        if (!isOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    @SuppressWarnings("unused")
    @PIMenuMethod
    private void onMenuItemClickDone() {
        // While the search field is open, the first press of Done only closes the search and
        // rebuilds the menu.
        if (mSearchView != null && isSearchViewOpen) {
            search.collapseActionView();
            supportInvalidateOptionsMenu();
            return;
        }

        // The ids are joined with commas, so a selection of 3 and 7 becomes "3,7". The "add"
        // action matches no branch in selected() below and so is forwarded to the delegate
        // fragment.
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            selected("add", "exercises", StringUtils.join(new ArrayList(selectedExerciseIds), ","));
        }

        // 1 pops inclusively, removing this fragment's own entry too
        getFragmentManager().popBackStack(getTag(), 1);
    }

    // region Main View Updates

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // The title and search hint are set only once there is data to show.
        if (adapter != null && adapter.canShowData()) {
            updateNavbarUi();
            updateSearchUi();
        }
    }

    private void updateNavbarUi() {
        // With two ids selected the title becomes "2 Selected"; an empty or absent selection shows
        // "Favorites".
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = "Favorites";
        }

        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search Favorite %{exercise.other}");
        supportInvalidateOptionsMenu();
    }

    // endregion

    @Override
    public void selected(String action, String type, String value) {
        // The value carries the exercise id as text and is parsed as a long, so a value that is
        // not a number throws NumberFormatException.
        if (action.equals("view") && type.equals("exercise")) {
            Bundle args = new Bundle();
            args.putLong("exerciseIdOrSlug", Long.parseLong(value));
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseFavoritesDataSource) adapter).toggleExerciseWithId(Long.parseLong(value));
            updateNavbarUi();
        } else {
            ScreenDataSourceAdapter.SelectionDelegate delegate;
            // The fragment found under the tag must implement SelectionDelegate or the cast
            // throws; if no fragment has that tag, the action is dropped.
            delegate = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager().findFragmentByTag(delegateTagName);
            if (delegate != null) {
                delegate.selected(action, type, value);
            }
        }
    }

    protected void initDataSource() {
        // This fragment acts as both the data source delegate and the selection delegate, and its
        // own selection list is passed in by reference.
        adapter = new ExerciseFavoritesDataSource(
                listView.getContext(),
                this,
                this,
                selectedExerciseIds);
        listView.setAdapter(adapter);
    }

    // Orders exercises by the length of their trimmed name, shortest first
    private static class NameLengthComparator implements Comparator<Exercise> {
        @Override
        public int compare(Exercise first, Exercise second) {
            String firstName = first.getName().trim();
            String secondName = second.getName().trim();
            // Names are compared after trimming, so " Row " counts as 3 characters and sorts
            // before "Squat".
            return Integer.compare(firstName.length(), secondName.length());
        }
    }

    /**
     * Loads favorites and then their exercises, keeps the full and filtered lists, and builds one
     * section of row maps for the list. The two request keys track loading, loaded and failed
     * state for each stage on its own.
     */
    private class ExerciseFavoritesDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        private static final int DATA_SOURCE_REQUEST_FAVORITES = 1;
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 2;

        /**
         * Null until the first exercise result arrives, even when that result is empty;
         * canShowData relies on this.
         */
        private List<Exercise> allExercises;
        private List<Exercise> filteredExercises;

        private String query;

        private List<Long> selectedExerciseIds;

        public ExerciseFavoritesDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {
            super(context, dataSourceDelegate, selectionDelegate);

            this.selectedExerciseIds = selectedExerciseIds;

            // The first request is posted 10 ms later on the handler's thread instead of being
            // made inside the constructor.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ExerciseFavoritesDataSource.this.requestData();
                }
            }, 10);
        }

        // Filtering/Search
        public void setQuery(final String query) {
            this.query = query;
            if (StringUtils.stringNullOrEmpty(query)) {
                // An empty query keeps the server order; only a non-empty query sorts its matches.
                this.filteredExercises = new ArrayList<>(this.allExercises);
            } else {
                this.filteredExercises = new ArrayList(Collections2.filter(this.allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise input) {
                        // Matching is case-insensitive and is done on the name first, then on the
                        // other names. The query "press" keeps "Bench Press" and "Press" and,
                        // after the sort, lists "Press" (5 characters) before "Bench Press" (11).
                        if (input.getName() != null && input.getName().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }

                        if (input.getOtherNames() != null) {
                            return input.getOtherNames().toLowerCase().contains(query.toLowerCase());
                        }

                        return false;
                    }
                }));
                Collections.sort(this.filteredExercises, new NameLengthComparator());
            }

            generateViewModel();
        }

        @Override
        public void requestData() {
            requestFavorites();
        }

        private void requestFavorites() {
            // A second call while favorites are still loading is ignored, so overlapping calls
            // from the constructor and onResume start only one request.
            if (isLoading(DATA_SOURCE_REQUEST_FAVORITES)) {
                return;
            }

            setLoading(DATA_SOURCE_REQUEST_FAVORITES);
            clearLoaded(DATA_SOURCE_REQUEST_FAVORITES);
            clearFailed(DATA_SOURCE_REQUEST_FAVORITES);
            notifyDelegateRequestStarted("favorites");

            // Asks for every exercise favorite with the PriorityFresh cache policy.
            Favorite.index(new HashMap() {{
                put("type", "exercise");
                put("fetch_all", "true");
            }}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    ExerciseFavoritesDataSource.this.clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    ExerciseFavoritesDataSource.this.setLoaded(DATA_SOURCE_REQUEST_FAVORITES);
                    Api.ApiResponse<List<Favorite>> response = (Api.ApiResponse<List<Favorite>>) result;
                    // Processing the favorites starts the exercise stage, so the list is filled
                    // only after both requests finish.
                    ExerciseFavoritesDataSource.this.processFavoritesResponse(response.getResult());
                    ExerciseFavoritesDataSource.this.notifyDelegateDataUpdated("favorites");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    // On failure the loading flag is cleared and the failure recorded; the
                    // resolved notice goes out in the always callback for success and failure
                    // alike.
                    ExerciseFavoritesDataSource.this.clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    ExerciseFavoritesDataSource.this.setFailed(DATA_SOURCE_REQUEST_FAVORITES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object result, Object rejection) {
                    ExerciseFavoritesDataSource.this.notifyDelegateRequestResolved("favorites");
                }
            });
        }

        private void requestExercises(List<Long> ids) {
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                return;
            }

            // With no favorites, an empty list is stored at once without touching the loading
            // flags, which still lets canShowData turn true and shows the empty state.
            if (ids.size() < 1) {
                processExercisesResponse(new ArrayList<Exercise>());
                return;
            }

            List<Promise> promises = new ArrayList<>();

            for (Long id : ids) {
                // One request per id, so ten favorites make ten calls that run in parallel.
                Promise exercisePromise = Exercise.show(id, null, Api.HTTPCachePolicy.XOR);
                promises.add(exercisePromise);
            }

            setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
            notifyDelegateRequestStarted("exercises");

            // The results are combined into one promise; if any one fetch fails, the combined
            // promise fails and the stored exercises are left unchanged.
            new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()]))
                    .done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {
                            List<Exercise> exercises = new ArrayList<>();
                            for (OneResult result : results) {
                                // Each result is unwrapped from its API response before the list
                                // is stored.
                                Exercise exercise = ((Api.ApiResponse<Exercise>) result.getResult()).getResult();
                                exercises.add(exercise);
                            }
                            ExerciseFavoritesDataSource.this.clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            ExerciseFavoritesDataSource.this.setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                            ExerciseFavoritesDataSource.this.processExercisesResponse(exercises);
                            ExerciseFavoritesDataSource.this.notifyDelegateDataUpdated("exercises");
                        }
                    }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    ExerciseFavoritesDataSource.this.setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object result, Object rejection) {
                    // The loading flag is cleared here, after success or failure, so a later
                    // exercise request is not blocked.
                    ExerciseFavoritesDataSource.this.clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    ExerciseFavoritesDataSource.this.notifyDelegateRequestResolved("exercises");
                }
            });
        }

        private void processFavoritesResponse(List<Favorite> response) {
            // The transformed collection is copied into a list before the request. Favorites whose
            // favoriteable ids are 12 and 40 lead to exercise requests for 12 and 40.
            Collection<Long> favoriteExerciseIds = Collections2.transform(response, new com.google.common.base.Function<Favorite, Long>() {
                @Override
                public Long apply(final Favorite favorite) {
                    return favorite.getFavoriteableId();
                }
            });

            requestExercises(new ArrayList(favoriteExerciseIds));
        }

        private void processExercisesResponse(List<Exercise> response) {
            allExercises = response;
            // Resets the filter to empty, which copies all exercises into the filtered list and
            // rebuilds the rows.
            setQuery("");
        }

        @Override
        protected void generateViewModelDebounced() {
            // Before the exercises are loaded there is nothing to build, and the filtered list is
            // still null.
            if (!canShowData())
                return;

            this.sections = new ArrayList<>();

            List rows = new ArrayList<>();

            for (final Exercise exercise : filteredExercises) {
                // Each row holds the cell view class, the exercise, and the tap and toggle
                // actions, which come back to selected() as action, type and value.
                Map exerciseRow = new HashMap() {{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    put("tap", new HashMap() {{
                        put("action", "view");
                        put("type", "exercise");
                        put("value", exercise.getExerciseId() + "");
                    }});
                    put("toggle", new HashMap() {{
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", exercise.getExerciseId() + "");
                    }});

                    // In browse mode no row is marked selected; in selection mode a row is marked
                    // when its id is in the shared list.
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }};
                rows.add(exerciseRow);
            }

            // All rows go into a single section with no header data.
            Map section = new HashMap() {{
                put("rows", rows);
            }};
            sections.add(section);

            notifyDataSetChanged();
        }

        // region ScreenDataSourceAdapter override methods

        @Override
        public Boolean canShowData() {
            return allExercises != null;
        }

        // endregion

        // region Selection Logic

        public void toggleExerciseWithId(final Long exerciseId) {
            // Whether the id is already present decides between select and deselect, so the same
            // tap alternates between the two.
            if (selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        public void selectExerciseWithId(final Long exerciseId) {
            // The id is appended to the shared list before the row is found, so the fragment's
            // title count includes it.
            selectedExerciseIds.add(exerciseId);

            // Exercises are matched on the int value of their ids. Iterables.find throws
            // NoSuchElementException if the exercise is not in the filtered list.
            Exercise selected = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise input) {
                    return input.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int index = filteredExercises.indexOf(selected);
            // The position in the filtered list is turned into a section and row index so the
            // matching row map can be changed in place.
            int sectionId = getSectionIndex(index);
            int rowId = getRowIndex(index);

            Map section = (Map) sections.get(sectionId);
            List<Map> rows = (List<Map>) section.get("rows");
            Map row = rows.get(rowId);
            row.put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // Because the argument is a Long, this calls remove(Object) and removes the id by
            // value, not by position.
            selectedExerciseIds.remove(exerciseId);

            Exercise selected = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise input) {
                    return input.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int index = filteredExercises.indexOf(selected);
            int sectionId = getSectionIndex(index);
            int rowId = getRowIndex(index);

            Map section = (Map) sections.get(sectionId);
            List<Map> rows = (List<Map>) section.get("rows");
            Map row = rows.get(rowId);
            // Only the stored row map is changed here; the row shows the new state when the list
            // next redraws it.
            row.put("isSelected", false);
        }

        // endregion
    }
}
