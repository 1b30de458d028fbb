/*
 * Shows one workout plan's workouts in an expandable list grouped by week, and opens a single
 * workout when its row is tapped. An inner data adapter fetches the user and the plan through the
 * Api with a priority-cache policy shortly after the view exists. Once a plan is held,
 * updateMainUi builds a second adapter that turns each week into one list of workouts and binds it
 * to the list view. A child tap is resolved by the data adapter's onChildClick into a
 * "show"/"workout" selection, which reaches this fragment's selected method and pushes the detail
 * fragment.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.PlanWorkoutCellView;
import com.jallafen.android.common.views.UserMnemonicView;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

public class PlanWorkoutsFragment extends ContentFragment {

	private static final String TAG = "PlanWorkoutsFragment";

	@PIArg(required = true, nonNull = true)
	private Object planIdOrSlug;

	@PIArg(required = true, nonNull = true)
	private Long userId;

	@PIArg(required = true, nonNull = true)
	private DateTime date;

	@PIView private ExpandableListView listView;

	@PIView private UserMnemonicView userMnemonicView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place when the base class's onCreate
		// runs.
		setLoadArgs(true);
		super.onCreate(savedInstanceState);
		// Generic title until a plan is loaded; updateMainUi replaces it with the plan name.
		mTitle = Settings.getInstance().getI18n().format("%{workout plan.one}");
		mLayout = R.layout.fragment_plan_workouts;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		emptyTextView.setText(Settings.getInstance().getI18n().format("%{workout plan.one} Not Found"));
		// Runs before the adapter below is created, so here it only does work if an adapter with a
		// loaded plan already exists.
		updateMainUi();
		// The fragment acts as both the data-source delegate and the selection delegate; building
		// the adapter schedules the first fetch.
		adapter = new PlanAdapter(listView.getContext(), this, this, planIdOrSlug);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		showBackCaret();
		getMainActivity().hideBottomBar();

        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        FirebaseCrashlytics.getInstance().log(TAG);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// While the drawer is open no menu click handlers are wired.
		if (getMainActivity().isDrawerOpen()) {
			return;
		}
		PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
	}

	@Override
	public void selected(String action, String type, String value) {
		// Only "show"/"workout" opens a screen; value must be a decimal plan workout id, or
		// parseLong throws NumberFormatException. Every selection, handled or not, is still
		// forwarded below.
		if (action.equals("show") && type.equals("workout")) {
			Long workoutId = Long.parseLong(value);
			Bundle args = new Bundle();
			args.putLong("userId", userId);
			args.putSerializable("date", date);
			args.putLong("planWorkoutId", workoutId);
            args.putBoolean("shouldShowOptions", true);
			replaceFragment(PlanWorkoutFragment.class, args, true, getString(R.string.tag_select_workout));
		}
		super.notifySelectionDelegate(action, type, value);
	}

	/**
	 * Coordinates loading rather than drawing rows: getCount is 0 and getView returns null. It
	 * holds the fetched user and plan and tracks per-request loading, loaded and failed state
	 * keyed by the two request codes.
	 */
	private class PlanAdapter  extends ScreenDataSourceAdapter implements
			ScreenDataSourceAdapter.SelectionDelegate, ExpandableListView.OnChildClickListener {

		private Object planIdOrSlug;
		private User user;
		private Plan plan;
		private static final int REQUEST_USER = 1;
		private static final int REQUEST_PLAN = 2;

		public PlanAdapter(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate dataSourceDelegate,
				ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, Object planIdOrSlug) {
			super(context, dataSourceDelegate, selectionDelegate);
			this.planIdOrSlug = planIdOrSlug;
			// The Handler uses the current thread's looper, so the fetch runs 10 ms later on that
			// thread, after this constructor has returned and the fragment has stored the adapter.
			Handler h = new Handler();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					requestData();
				}
			};
			h.postDelayed(r, 10);
		}

		@Override
		public void requestData() {
			// The two requests run independently; neither waits for the other.
			requestUser();
			requestPlan();
		}

		private void requestUser() {
			// A request already in flight is not started a second time.
			if (isLoading(REQUEST_USER)) {
				return;
			}
			setLoading(REQUEST_USER);
			clearLoaded(REQUEST_USER);
			clearFailed(REQUEST_USER);
			notifyDelegateRequestStarted("user");
			Map<String, Object> params = new HashMap<>();
			params.put("user_id", userId);
			User.show(userId, null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback<Api.ApiResponse<User>>() {
				@Override
				public void onDone(Api.ApiResponse<User> userApiResponse) {
					// State flags are updated before the result is processed and the delegate is
					// told the data changed.
					clearLoading(REQUEST_USER);
					setLoaded(REQUEST_USER);
					processUserResponse(userApiResponse.getResult());
					notifyDelegateDataUpdated("user");
				}
			}).fail(new FailCallback<Object>() {
				@Override
				public void onFail(Object o) {
					clearLoading(REQUEST_USER);
					setFailed(REQUEST_USER);
				}
			}).always(new AlwaysCallback<Api.ApiResponse<User>, Object>() {
				@Override
				public void onAlways(Promise.State state, Api.ApiResponse<User> userApiResponse, Object o) {
					// Runs on success and failure alike, so every started "user" request is
					// reported as resolved.
					notifyDelegateRequestResolved("user");
				}
			});
		}

		private void requestPlan() {
			if (isLoading(REQUEST_PLAN)) {
				return;
			}
			// Asks for the plan with the summary parameters supplied by PlanDataSource.
			Map<String, Object> params = PlanDataSource.apiParamsPlanSummary();
			Plan.show(planIdOrSlug, params, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback<Api.ApiResponse<Plan>>() {
				@Override
				public void onDone(Api.ApiResponse<Plan> planApiResponse) {
					clearLoading(REQUEST_PLAN);
					setLoaded(REQUEST_PLAN);
					Plan plan = planApiResponse.getResult();
					processPlanResponse(plan);
					notifyDelegateDataUpdated("plan");
				}
			}).fail(new FailCallback<Object>() {
				@Override
				public void onFail(Object e) {
					clearLoading(REQUEST_PLAN);
					setFailed(REQUEST_PLAN);
				}
			}).always(new AlwaysCallback<Api.ApiResponse<Plan>, Object>() {
				@Override
				public void onAlways(Promise.State state, Api.ApiResponse<Plan> userApiResponse, Object e) {
					notifyDelegateRequestResolved("plan");
				}
			});
		}

		/**
		 * Each response stores its result and asks the base adapter to regenerate;
		 * generateViewModelDebounced below does the refresh.
		 */
		private void processUserResponse(final User user) {
			this.user = user;
			generateViewModel();
		}

		private void processPlanResponse(Plan plan) {
			this.plan = plan;
			generateViewModel();
		}

		@Override
		protected void generateViewModelDebounced() {
			// Nothing is refreshed until the plan is present, and not after the adapter has lost
			// its context; a loaded user alone changes nothing.
			if (!canShowData() || getContext() == null) {
				return;
			}
			notifyDataSetChanged();
		}

		@Override
		public Boolean canShowData() {
			return plan != null;
		}

		@Override
		public Object getItem(int i) {
			return plan;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			return null;
		}

		@Override
		public void selected(String action, String type, String value) {
			super.notifySelectionDelegate(action, type, value);
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// The cast holds because this listener is only attached in updateMainUi, right after a
			// WorkoutsAdapter is bound.
			WorkoutsAdapter adapter = (WorkoutsAdapter) listView.getExpandableListAdapter();
			// The group value is the week index key; for groupPosition 2 the key is 2, and
			// childPosition indexes that week's combined list.
			PlanWorkout workout = adapter.getGroupList(adapter.getGroup(groupPosition)).get(childPosition);
			// The id travels as a string to fit the selection signature; the fragment parses it
			// back.
			selected("show", "workout", workout.getPlanWorkoutId()+"");
			// Returning true marks the click as handled.
			return true;
		}

		@Override
		public int getCount() {
			return 0;
		}

		public Plan getPlan() {
			return plan;
		}
	}

	@Override
	protected void updateMainUi() {
		super.updateMainUi();
		// Without a loaded plan the list and title are left as they are.
		if (adapter == null || !adapter.canShowData()) {
			return;
		}
		Plan plan = ((PlanAdapter)adapter).getPlan();
		WorkoutsAdapter workoutsAdapter = new WorkoutsAdapter(plan);
		listView.setAdapter(workoutsAdapter);
		listView.setOnChildClickListener((PlanAdapter) adapter);
		emptyTextView.setVisibility(View.GONE);
		// Share text is the plan name and its link on separate lines.
		mShareText = plan.getName() + "\n" + plan.getLink();
		setShowShare(true);
		mTitle = plan.getName();
		getActivity().getActionBar().setTitle(plan.getName());
		updateUserUi();
	}

	protected void updateUserUi() {
		// Treated as the signed-in user's own data when no userId is given or its int value equals
		// the current user's id; the mnemonic view is then hidden.
		Boolean isMyData = userId == null || userId.intValue() == com.jallafen.android.common.models.User.currentUser().getUserId().intValue();
		userMnemonicView.setVisibility(isMyData ? View.GONE : View.VISIBLE);
		// The user may still be null if the user request has not finished.
		userMnemonicView.setUser(((PlanAdapter)adapter).user);
	}
	/**
	 * Maps each zero-based week index to all of that week's workouts in day order; the TreeMap
	 * keeps weeks ascending.
	 */
	private class WorkoutsAdapter extends PowerExpandableCollectionViewAdapter<TreeMap<Integer, List<PlanWorkout>>,
			List<PlanWorkout>, Integer, PlanWorkout, HeaderView, PlanWorkoutCellView> {

		Plan plan;

		public WorkoutsAdapter(final Plan plan) {
			super(HeaderView.class, PlanWorkoutCellView.class);
			this.plan = plan;
			// Orders keys exactly as Integer's natural ordering does.
			Comparator<Integer> weekIndexComparator = new Comparator<Integer>() {
				public int compare(Integer lhs, Integer rhs) {
					return lhs.compareTo(rhs);
				}
			};
			mMap = new TreeMap<Integer, List<PlanWorkout>>(weekIndexComparator);
			// getWeeks is weeks of days of workouts; a week with days [[A],[B,C]] becomes the
			// entry 0 → [A, B, C].
			for (int i = 0; i < plan.getWeeks().size(); i++) {
				List<List<PlanWorkout>> week = plan.getWeeks().get(i);
				List<PlanWorkout> weekWorkouts = new ArrayList<>();
				for (int j = 0; j < week.size(); j++) {
					weekWorkouts.addAll(week.get(j));
				}
				mMap.put(i, weekWorkouts);
			}
		}

		/**
		 * Returns null for a week index not in the map.
		 */
		public List<PlanWorkout> getGroupList(int group) {
			return mMap.get(group);
		}

		@Override
		public void setGroupViewData(int i, HeaderView groupView, Integer integer, boolean isExpanded) {
			// Keys are zero-based, so key 0 shows as "Week 1".
			groupView.setGroupMode(isExpanded, "Week " + (integer + 1));
			groupView.getGroupName().setTypeface(null, Typeface.BOLD);
			groupView.setBackgroundResource(android.R.color.white);
		}

		@Override
		public void setChildViewData(int i, int i2, PlanWorkoutCellView childView, PlanWorkout planWorkout, boolean b) {
			// Finds the bound workout by identity across the whole plan, which works because the
			// map holds the same instances. The label is the day position plus a letter when that
			// day has several workouts: day 2 with three workouts gives "2a", "2b", "2c", while a
			// single workout gives "2". The break leaves only the innermost loop, so the scan
			// continues through later days and weeks.
			for (int weekIndex = 0; weekIndex < plan.getWeeks().size(); weekIndex++) {
				List<List<PlanWorkout>> week = plan.getWeeks().get(weekIndex);
				for (int j = 0; j < week.size(); j++) {
					List<PlanWorkout> dailyWorkouts = week.get(j);
					for (int k = 0; k < dailyWorkouts.size(); k++) {
						PlanWorkout workout = dailyWorkouts.get(k);
						if (workout != planWorkout) {
							continue;
						}
						String workoutNumber = "" + (j + 1);
						if (dailyWorkouts.size() > 1) {
							workoutNumber += Character.toString((char) ('a' + k));
						}
						childView.setText("Day " + workoutNumber + ": ", planWorkout.getName());
						break;
					}
				}
			}
			// The background is set whether or not a match was found; without a match the text is
			// left untouched.
			childView.setBackgroundResource(android.R.color.white);
		}

		@Override
		public boolean isChildSelectable(int i, int i2) {
			// Every child reports as selectable, so the list passes row taps to onChildClick.
			return true;
		}
	}


}
