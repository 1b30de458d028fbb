/*
 * Loads a user's current plans in two stages and turns them into one list section of plan rows.
 * Shortly after construction it requests the user plans; once they arrive it requests each
 * referenced plan summary in parallel, keys the results by plan id and rebuilds the view model.
 * Each stage keeps its own loading, loaded and failed flags in the base adapter and reports start,
 * update and resolution to the delegate under "userPlans" or "plans". Rows appear only after both
 * userPlans and plans are set. Selections go unchanged to the selection delegate.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Handler;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.plans.PlansPlanCellView;

import java.util.ArrayList;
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

/**
 * A user's current plans: the user plans, then the plan of each, listed as plan rows. The compact
 * display leaves out the section header.
 */
public class UserPlansDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Keys for the base adapter's per-request state flags; each stage has its own key, so the
     * guard in one stage does not look at the other.
     */
    private static final int DATA_SOURCE_REQUEST_USER_PLANS = 1;
    private static final int DATA_SOURCE_REQUEST_PLANS = 2;

    /**
     * Null means the app user; it is compared with the current user to decide whether user_id is
     * sent.
     */
    private Long userId;
    private boolean compact;
    /**
     * Null until the first user-plans reply; its order sets the row order.
     */
    private List<UserPlan> userPlans;
    /**
     * Plan id to plan. It stays null until the plan stage finishes or finds no user plans, and
     * each load replaces the whole map.
     */
    private Map<Long, Plan> plans;

    public UserPlansDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Long userId, boolean compact) {
        super(context, delegate, selectionDelegate);
        this.userId = userId;
        this.compact = compact;

        // The first request is posted 10 ms later on this thread's Looper, so it starts only after
        // the constructor and the caller's current work on that thread have returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        }, 10);
    }

    @Override
    public void requestData() {
        requestUserPlans();
    }

    private void requestUserPlans() {
        // A second call while the user-plans request is in flight is dropped, not queued.
        if (isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) {
            return;
        }
        setLoading(DATA_SOURCE_REQUEST_USER_PLANS);
        // Loaded and failed are cleared, so the stage's flags describe only this attempt.
        clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
        clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);
        notifyDelegateRequestStarted("userPlans");

        // Another user's plans are asked for by user_id; the app user's go without it.
        Map<String, Object> params = UserPlansDataSource.apiParamsUserPlans();
        User currentUser = User.currentUser();
        // Example: userId null, no signed-in user, or userId 7 with current user 7 sends only
        // current=true; userId 7 with current user 3 adds user_id=7.
        if (userId != null && currentUser != null && !userId.equals(currentUser.getUserId())) {
            params.put("user_id", userId);
        }

        // The list is requested with PriorityFresh; the plan summaries later use PriorityCache.
        UserPlan.index(params, Api.HTTPCachePolicy.PriorityFresh)
        .done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
                // Stored before requestPlans runs, because requestPlans iterates this list.
                userPlans = (List<UserPlan>) ((Api.ApiResponse) result).getResult();
                notifyDelegateDataUpdated("userPlans");
                // The chain goes on only on success; after a failure plans keeps its previous
                // value, which is null on the first load, so no rows show.
                requestPlans();
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                // No data update is sent here; the resolved notice below covers both outcomes.
                clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Runs after either done or fail, so each started request gets exactly one
                // resolved notice.
                notifyDelegateRequestResolved("userPlans");
            }
        });
    }

    private void requestPlans() {
        // Returns without fetching while an earlier plan fetch is still running.
        if (isLoading(DATA_SOURCE_REQUEST_PLANS)) {
            return;
        }

        // One Plan.show promise per user plan, in the same order; a plan id listed twice is
        // fetched twice and ends up as one map entry.
        List<Promise> promises = new ArrayList<>();
        for (UserPlan userPlan : userPlans) {
            promises.add(Plan.show(userPlan.getWorkoutPlanId(), PlanDataSource.apiParamsPlanSummary(), Api.HTTPCachePolicy.PriorityCache));
        }

        // With no current plans there is nothing to fetch.
        if (promises.isEmpty()) {
            // Goes straight to an empty map, so canShowData turns true and the empty state can
            // show; no flags or delegate notices are raised for this stage.
            processPlans(new ArrayList<Plan>());
            return;
        }

        setLoading(DATA_SOURCE_REQUEST_PLANS);
        clearLoaded(DATA_SOURCE_REQUEST_PLANS);
        clearFailed(DATA_SOURCE_REQUEST_PLANS);
        notifyDelegateRequestStarted("plans");

        // when waits for all promises: done gets the results in the order they were passed, and
        // fail fires on the first rejection, so one failed plan fails the whole stage.
        new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()]))
        .done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults results) {
                List<Plan> plans = new ArrayList<>();
                for (OneResult result : results) {
                    // Each OneResult wraps an Api.ApiResponse whose own result is the Plan.
                    plans.add((Plan) ((Api.ApiResponse) result.getResult()).getResult());
                }
                clearLoading(DATA_SOURCE_REQUEST_PLANS);
                setLoaded(DATA_SOURCE_REQUEST_PLANS);
                // The view model is rebuilt before the delegate hears that the data changed.
                processPlans(plans);
                notifyDelegateDataUpdated("plans");
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                clearLoading(DATA_SOURCE_REQUEST_PLANS);
                // The plans map is left as it was; on a first load it is still null, so nothing is
                // shown.
                setFailed(DATA_SOURCE_REQUEST_PLANS);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                notifyDelegateRequestResolved("plans");
            }
        });
    }

    private void processPlans(List<Plan> plans) {
        // Keyed by getPlanId, while rows look plans up by getWorkoutPlanId, so the two ids must
        // match for a row to appear.
        this.plans = new HashMap<>();
        for (Plan plan : plans) {
            this.plans.put(plan.getPlanId(), plan);
        }
        generateViewModel();
    }

    @Override
    protected void generateViewModelDebounced() {
        // Until both stages have data, sections keeps its previous contents.
        if (!canShowData()) {
            return;
        }

        final List<Map<String, Object>> rows = new ArrayList<>();
        // Rows follow userPlans order; a user plan whose plan is missing from the map is skipped.
        for (UserPlan userPlan : userPlans) {
            final Plan plan = plans.get(userPlan.getWorkoutPlanId());
            if (plan == null) {
                continue;
            }
            // Each row map names the cell view class and the model that it binds.
            rows.add(new HashMap<String, Object>() {{
                put("type", PlansPlanCellView.class);
                put("plan", plan);
            }});
        }

        final String headerText = Settings.getInstance().getI18n().format("Current %{workout plan.other}");
        sections = new ArrayList<>();
        sections.add(new HashMap<String, Object>() {{
            // Example: compact false with two rows gives a header and two rows; compact true, or
            // zero rows, gives a section with rows only.
            if (!compact && rows.size() > 0) {
                put("header", new HashMap<String, Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", headerText);
                }});
            }
            put("rows", rows);
        }});

        notifyDataSetChanged();
    }

    @Override
    public Boolean canShowData() {
        // Both must be non-null; an empty map, left by having no user plans, still counts as
        // ready.
        return userPlans != null && plans != null;
    }

    @Override
    public void selected(String action, String type, String value) {
        this.notifySelectionDelegate(action, type, value);
    }

    // API Params

    public static Map<String, Object> apiParamsUserPlans() {
        // Exactly the key that UserPlan's cached lookups rebuild the URL from; callers may add
        // user_id to this map.
        return new HashMap<String, Object>() {{
            put("current", "true");
        }};
    }
}
