/*
 * Shows the exercises of one muscle group in a sticky-header list, either for browsing or as a
 * multi-select picker. The fragment creates an inner data source that fetches all exercise
 * summaries and all muscle groups at once. It keeps the exercises whose primary group matches the
 * argument id and builds one section of row maps once both lists have arrived. Search text narrows
 * the rows by name or other names. A tap opens an exercise and a toggle marks a row in the shared
 * id list; the done item sends the joined ids to the fragment registered under the delegate tag
 * and then pops this screen.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.MuscleGroup;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseGroupFragment extends ContentFragment {

	private final static String TAG = "ExerciseGroupFragment";

	/**
	 * Group whose exercises are listed; it is compared by int value against exercise primary-group
	 * ids and muscle-group ids.
	 */
	@PIArg
	private Long muscleGroupId;

	/**
	 * Null means browsing mode; non-null turns on picker mode, with the done item, checkable rows
	 * and a count in the title. The same list object is handed to the data source and changed
	 * there by toggles, so the done handler reads those edits.
	 */
	@PIArg
	private ArrayList<Long> selectedExerciseIds;

	/**
	 * Fragment-manager tag of the fragment that receives every selection this fragment does not
	 * handle itself, including the final "add" of the chosen ids.
	 */
	@PIArg
	private String delegateTagName;

	@PIView
	private StickyListHeadersListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The flag is set before the base onCreate runs, so that call already sees it.
		setLoadArgs(true);
		super.onCreate(savedInstanceState);

		setShowSearch(true);

		mLayout = R.layout.fragment_exercises;
		mTitle = "";
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		super.onViewCreated(v, savedInstanceState);

		emptyTextView.setText(Settings.getInstance().getI18n().format("No %{exercise.other} Found"));
		// A kept adapter that already holds both lists is reattached to the new view and its UI is
		// refreshed; otherwise a new data source is built, which fetches again.
		if(adapter == null || !adapter.canShowData()) {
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

		TagManager tagManager = TagManager.getInstance(getContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

		FirebaseCrashlytics.getInstance().log(TAG);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		// While the drawer is open, the done item is not added.
		if(getMainActivity().isDrawerOpen()) { return; }

		if(selectedExerciseIds != null) {
			menu.add(0, R.id.done, 0, getString(R.string.done))
					.setIcon(R.drawable.ic_white_check)
					.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS | android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
	}

	/**
	 * While the search view is open, the first tap only collapses it and rebuilds the menu. With
	 * ids selected, for example 4 and 9, the call selected("add","exercises","4,9") falls through
	 * to the delegate branch of selected. An empty or null list skips that step, but the screen is
	 * still popped.
	 */
	@PIMenuMethod
	private void onMenuItemClickDone() {

		if(mSearchView != null && isSearchViewOpen) {
			search.collapseActionView();
			supportInvalidateOptionsMenu();
			return;
		}

		if(selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
			String ids = StringUtils.join(new ArrayList<>(selectedExerciseIds), ",");
			selected("add", "exercises", ids);
		}

		// 1 = pop inclusive of this fragment's entry
		getFragmentManager().popBackStack(getTag(), 1);
	}

	@Override
	protected void onQuery(String query) {

		super.onQuery(query);
		// The query is applied only after both loads have finished, because setQuery copies
		// allExercises. An earlier query is lost when the exercise response resets the filter with
		// an empty query.
		if(adapter != null && adapter.canShowData()) {
			((ExerciseGroupDataSource) adapter).setQuery(query);
		}
	}

	@Override
	protected void onSearchAction(boolean is_opening) {

		// Only closing the search rebuilds the menu; opening it leaves the menu as it is.
		if(!is_opening) {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected void updateMainUi() {

		super.updateMainUi();

		// The title and the search hint both read the muscle group, so nothing is updated until
		// both lists are present.
		if(adapter == null || !adapter.canShowData()) {
			return;
		}

		updateNavbarUi();
		updateSearchUi();
	}

	private void updateNavbarUi() {

		// With 3 ids chosen the title becomes "3 Selected"; with none, including picker mode with
		// an empty list, it is the group's common name.
		if(selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
			mTitle = selectedExerciseIds.size() + " Selected";
		} else {
			ExerciseGroupDataSource dataSource = (ExerciseGroupDataSource) adapter;
			mTitle = dataSource.getMuscleGroup().getCommonName();
		}

		// While search is open the menu is not rebuilt here; onSearchAction rebuilds it when
		// search closes.
		if(!isSearchViewOpen) {
			supportInvalidateOptionsMenu();
		}
	}

	private void updateSearchUi() {

		ExerciseGroupDataSource dataSource = (ExerciseGroupDataSource) adapter;
		String group_name = dataSource.getMuscleGroup().getCommonName();
		// The group's common name fills the %s, giving a hint such as "Search Chest …" followed by
		// the localized plural.
		mSearchHint = Settings.getInstance().getI18n().format("Search %s %{exercise.other}", group_name);
		supportInvalidateOptionsMenu();
	}

	@Override
	public void selected(String action, String type, String value) {

		// The value is parsed as a long, so a non-numeric id throws NumberFormatException.
		if(action.equals("view") && type.equals("exercise")) {

			Long exercise_id = Long.parseLong(value);
			Bundle args = new Bundle();
			args.putLong("exerciseIdOrSlug", exercise_id);
			replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));

		} else if(action.equals("toggle") && type.equals("exercise")) {

			// The data source edits the shared id list and the row map in place, and the title
			// count is refreshed. No notifyDataSetChanged is issued on this path.
			ExerciseGroupDataSource dataSource = (ExerciseGroupDataSource) adapter;
			Long exercise_id = Long.parseLong(value);
			dataSource.toggleExerciseWithId(exercise_id);
			updateNavbarUi();

		} else {

			// The delegate is looked up by tag on every call; if no fragment has that tag, the
			// selection is dropped.
			ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager().findFragmentByTag(delegateTagName);
			if(delegate != null) {
				delegate.selected(action, type, value);
			}
		}
	}

	protected void initDataSource() {

		// This fragment serves as both the data-source delegate and the selection delegate.
		adapter = new ExerciseGroupDataSource(listView.getContext(), this, this, muscleGroupId, selectedExerciseIds);
		listView.setAdapter(adapter);
	}

	/**
	 * Holds the raw and filtered exercise lists and the matched group, and rebuilds its rows only
	 * once canShowData reports that both lists are non-null.
	 */
	private class ExerciseGroupDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

		/**
		 * Keys for the base class's loading, loaded and failed flags, one per request, so each
		 * request tracks its own state.
		 */
		private final static int DATA_SOURCE_REQUEST_EXERCISES		= 1;
		private final static int DATA_SOURCE_REQUEST_GROUPS			= 2;

		private Long muscleGroupId;
		private List<Long> selectedExerciseIds;

		private List<Exercise> allExercises;
		private List<Exercise> filteredExercises;
		private MuscleGroup muscleGroup;

		private String query;

		public ExerciseGroupDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Long muscleGroupId, List<Long> selectedExerciseIds) {

			super(context, dataSourceDelegate, selectionDelegate);

			this.muscleGroupId = muscleGroupId;
			this.selectedExerciseIds = selectedExerciseIds;

			Runnable requestRunnable = new Runnable() {
				@Override
				public void run() {
					requestData();
				}
			};

			// Requests start 10 ms later through a Handler on the constructing thread, so
			// initDataSource sets the adapter on the list before any request begins.
			new Handler().postDelayed(requestRunnable, 10);
		}

		public MuscleGroup getMuscleGroup() {

			return muscleGroup;
		}

		public void setQuery(final String query) {

			this.query = query;
			// An empty or null query gives a copy of all exercises in response order. Otherwise
			// the match is a case-insensitive substring test on the name or other names, and the
			// results are sorted by trimmed name length, shortest first. For example, with "curl",
			// "Curl" (4) comes before "Hammer Curl" (11), and ties keep response order because
			// Collections.sort is stable.
			if(StringUtils.stringNullOrEmpty(query)) {
				filteredExercises = new ArrayList<>(allExercises);
			} else {
				filteredExercises = new ArrayList<>(Collections2.filter(allExercises, new Predicate<Exercise>() {
					@Override
					public boolean apply(Exercise exercise) {

						if(exercise.getName() != null && exercise.getName().toLowerCase().contains(query.toLowerCase())) {
							return true;
						}

						if(exercise.getOtherNames() != null && exercise.getOtherNames().toLowerCase().contains(query.toLowerCase())) {
							return true;
						}

						return false;
					}
				}));

				Comparator<Exercise> compareByLength = new Comparator<Exercise>() {
					@Override
					public int compare(Exercise a, Exercise b) {

						String a_name = a.getName().trim();
						String b_name = b.getName().trim();
						return new Integer(a_name.length()).compareTo(new Integer(b_name.length()));
					}
				};

				Collections.sort(filteredExercises, compareByLength);
			}

			generateViewModel();
		}

		@Override
		public void requestData() {

			// Both requests are in flight together, and either may finish first.
			requestExercises();
			requestMuscleGroups();
		}

		private void requestExercises() {

			// A call made while this request is loading is ignored. The loaded and failed flags
			// are cleared so they describe only the new attempt.
			if(isLoading(DATA_SOURCE_REQUEST_EXERCISES)) { return; }
			setLoading(DATA_SOURCE_REQUEST_EXERCISES);

			clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
			clearFailed(DATA_SOURCE_REQUEST_EXERCISES);

			notifyDelegateRequestStarted("exercises");

			// The server returns every exercise; filtering to this group happens on the client in
			// processExercisesResponse.
			final HashMap<String, Object> params = new HashMap<String, Object>() {{ put("summary", "true"); put("fetch_all", "true"); }};
			final Api.HTTPCachePolicy cachePolicy = Api.HTTPCachePolicy.XOR;
			Exercise.index(params, cachePolicy)
					.done(new DoneCallback<Api.ApiResponse<List<Exercise>>>() {
						@Override
						public void onDone(Api.ApiResponse<List<Exercise>> result) {

							clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
							setLoaded(DATA_SOURCE_REQUEST_EXERCISES);

							processExercisesResponse(result.getResult());

							notifyDelegateDataUpdated("exercises");
						}
					})
					.fail(new FailCallback<Api.ApiResponse<String>>() {
						@Override
						public void onFail(Api.ApiResponse<String> result) {

							// After a failure no list is stored, so canShowData stays false and no
							// rows are built. The always callback still reports the request as
							// resolved.
							clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
							setFailed(DATA_SOURCE_REQUEST_EXERCISES);
						}
					})
					.always(new AlwaysCallback<Api.ApiResponse<List<Exercise>>, Api.ApiResponse<String>>() {
						@Override
						public void onAlways(Promise.State promiseState, Api.ApiResponse<List<Exercise>> result, Api.ApiResponse<String> errorResponse) {

							notifyDelegateRequestResolved("exercises");
						}
					});
		}

		private void requestMuscleGroups() {

			if(isLoading(DATA_SOURCE_REQUEST_GROUPS)) { return; }
			setLoading(DATA_SOURCE_REQUEST_GROUPS);

			clearLoaded(DATA_SOURCE_REQUEST_GROUPS);
			clearFailed(DATA_SOURCE_REQUEST_GROUPS);

			notifyDelegateRequestStarted("muscleGroups");

			// The full group list is fetched, and processMuscleGroupsResponse picks the one
			// matching muscleGroupId.
			MuscleGroup.index(null, Api.HTTPCachePolicy.XOR)
					.done(new DoneCallback<Api.ApiResponse<List<MuscleGroup>>>() {
						@Override
						public void onDone(Api.ApiResponse<List<MuscleGroup>> result) {

							clearLoading(DATA_SOURCE_REQUEST_GROUPS);
							setLoaded(DATA_SOURCE_REQUEST_GROUPS);

							processMuscleGroupsResponse(result.getResult());

							notifyDelegateDataUpdated("muscleGroups");
						}
					})
					.fail(new FailCallback<Api.ApiResponse<String>>() {
						@Override
						public void onFail(Api.ApiResponse<String> result) {

							clearLoading(DATA_SOURCE_REQUEST_GROUPS);
							setFailed(DATA_SOURCE_REQUEST_GROUPS);
						}
					})
					.always(new AlwaysCallback<Api.ApiResponse<List<MuscleGroup>>, Api.ApiResponse<String>>() {
						@Override
						public void onAlways(Promise.State promiseState, Api.ApiResponse<List<MuscleGroup>> result, Api.ApiResponse<String> errorResponse) {

							notifyDelegateRequestResolved("muscleGroups");
						}
					});
		}

		private void processExercisesResponse(List<Exercise> items) {

			// Exercises with no primary group are dropped; the rest are kept when the int values
			// match, for example 7L with 7.
			items = new ArrayList<>(Collections2.filter(items, new Predicate<Exercise>() {
				@Override
				public boolean apply(Exercise item) {

					Long group_id = item.getPrimaryMuscleGroupId();
					if(group_id == null) { return false; }
					return (item.getPrimaryMuscleGroupId().intValue() == muscleGroupId.intValue());
				}
			}));

			allExercises = items;
			// Resets the filter to all exercises, clearing any earlier search. setQuery builds the
			// view model too, so it is requested twice.
			setQuery("");

			generateViewModel();
		}

		private void processMuscleGroupsResponse(List<MuscleGroup> items) {

			// Guava's find throws NoSuchElementException when no group has the id.
			muscleGroup = Iterables.find(items, new Predicate<MuscleGroup>() {

				@Override
				public boolean apply(MuscleGroup item) {

					return (item.getMuscleGroupId().intValue() == muscleGroupId.intValue());
				}
			});

			generateViewModel();
		}

		@Override
		protected void generateViewModelDebounced() {

			// Returns until both responses have been stored.
			if(!canShowData()) { return; }

			// Sections
			sections = new ArrayList<>();

			// One section only; its header uses the group's name, while the title uses its common
			// name. Each row carries tap and toggle action maps holding the id as a string.
			final List<HashMap<String, Object>> rows = new ArrayList<>();

			// Exercise rows
			for(final Exercise exercise : filteredExercises) {

				HashMap<String, Object> row = new HashMap<String, Object>() {{
					put("type", ExerciseGroupExerciseCellView.class);
					put("exercise", exercise);
					put("tap", new HashMap<String, String>() {{ put("action", "view"); put("type", "exercise"); put("value", "" + exercise.getExerciseId()); }} );
					put("toggle", new HashMap<String, String>() {{ put("action", "toggle"); put("type", "exercise"); put("value", "" + exercise.getExerciseId()); }} );

					// In browsing mode, rows are never marked selected.
					if(selectedExerciseIds == null) {
						put("isBrowsing", true);
						put("isSelected", false);
					} else {
						put("isBrowsing", false);
						put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
					}
				}};

				rows.add(row);
			}

			HashMap<String, Object> section = new HashMap<String, Object>() {{
				put("header", new HashMap<String, Object>() {{
					put("type", SectionHeaderView.class);
					put("text", muscleGroup.getName());
				}});
				put("rows", rows);
			}};

			sections.add(section);
			notifyDataSetChanged();
		}

		@Override
		public Boolean canShowData() {

			return (allExercises != null && muscleGroup != null);
		}

		public void toggleExerciseWithId(Long exercise_id) {

			// Needs picker mode. contains, add and remove compare Long values with equals.
			if(selectedExerciseIds.contains(exercise_id)) {
				deselectExerciseWithId(exercise_id);
			} else {
				selectExerciseWithId(exercise_id);
			}
		}

		public void selectExerciseWithId(final Long exercise_id) {

			// add does not check for duplicates; toggle calls it only after contains returns
			// false.
			selectedExerciseIds.add(exercise_id);

			// The row is found in the filtered list, so the exercise must be visible under the
			// current query, or find throws. Its position is then mapped to a section and row
			// through the base class.
			Exercise exercise = com.google.common.collect.Iterables.find(filteredExercises, new Predicate<Exercise>() {

				@Override
				public boolean apply(Exercise item) {

					return item.getExerciseId().intValue() == exercise_id.intValue();
				}
			});

			int absolute_row = filteredExercises.indexOf(exercise);
			int section_index = getSectionIndex(absolute_row);
			int row_index = getRowIndex(absolute_row);

			List<HashMap<String, Object>> rows = (List<HashMap<String, Object>>) sections.get(section_index).get("rows");
			rows.get(row_index).put("isSelected", true);
		}

		public void deselectExerciseWithId(final Long exercise_id) {

			// Because exercise_id is a Long, this resolves to remove(Object), which removes by
			// value and not by index.
			selectedExerciseIds.remove(exercise_id);

			Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
				@Override
				public boolean apply(Exercise item) {

					return item.getExerciseId().intValue() == exercise_id.intValue();
				}
			});

			int absolute_row = filteredExercises.indexOf(exercise);
			int section_index = getSectionIndex(absolute_row);
			int row_index = getRowIndex(absolute_row);

			List<HashMap<String, Object>> rows = (List<HashMap<String, Object>>) sections.get(section_index).get("rows");
			rows.get(row_index).put("isSelected", false);
		}
	}
}
