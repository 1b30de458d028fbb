/*
 * Loads one plan and the user's list of user plans through two independent requests, then picks
 * out the user plan that belongs to that plan. Each request is keyed by its own id in the base
 * class's loading, loaded and failed flags, and reports started, updated and resolved events to
 * the delegate. Both responses store their result and call generateViewModel. A refresh is only
 * sent once the plan and the list are both present. The adapter reports no rows, so callers reach
 * the data through getPlan and getUserPlan.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class PlanDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Keys for the base class's per-request state flags; keeping the two apart lets one request
     * run or fail without touching the other's state.
     */
    private static final int DATA_SOURCE_REQUEST_PLAN = 1;
    private static final int DATA_SOURCE_REQUEST_USER_PLANS = 2;

    /**
     * Typed as Object because it may hold an id or a slug; it goes to Plan.show as is and is
     * compared with equals against each user plan's workout plan id.
     */
    private Object planIdOrSlug;
    private Plan plan;
    private UserPlan userPlan;
    private List<UserPlan> userPlans;

    public PlanDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Object planIdOrSlug) {
        super(context, delegate, selectionDelegate);

        this.planIdOrSlug = planIdOrSlug;

        Runnable planDataSourceRequestTask = new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        };
        // The no-argument Handler posts to the constructing thread's Looper, so construction needs
        // a looper thread; the 10 ms delay lets the constructor return before any request starts.
        new Handler().postDelayed(planDataSourceRequestTask, 10);
    }

    public Plan getPlan() {
        return plan;
    }

    public UserPlan getUserPlan() {
        return userPlan;
    }

    @Override
    public void requestData() {
        // Both requests start together; each one returns early on its own if it is already in
        // flight.
        requestPlan();
        requestUserPlans();
    }

    private void requestPlan() {
        // A repeated call while this request is still loading does nothing, so the same plan is
        // never fetched twice at once.
        if (isLoading(DATA_SOURCE_REQUEST_PLAN)) {
            return;
        }
        setLoading(DATA_SOURCE_REQUEST_PLAN);

        // Clearing both flags up front means a refresh never reports the outcome of an earlier
        // attempt while this one is pending.
        clearLoaded(DATA_SOURCE_REQUEST_PLAN);
        clearFailed(DATA_SOURCE_REQUEST_PLAN);

        notifyDelegateRequestStarted("plan");

        Map<String, Object> params = apiParamsPlanSummary();

        Plan.show(planIdOrSlug, params, Api.HTTPCachePolicy.PriorityCache)
                .done(new DoneCallback<Api.ApiResponse<Plan>>() {
                    @Override
                    public void onDone(Api.ApiResponse<Plan> response) {
                        clearLoading(DATA_SOURCE_REQUEST_PLAN);

                        setLoaded(DATA_SOURCE_REQUEST_PLAN);

                        Plan plan = response.getResult();

                        processPlanResponse(plan);

                        notifyDelegateDataUpdated("plan");
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object o) {
                        clearLoading(DATA_SOURCE_REQUEST_PLAN);

                        setFailed(DATA_SOURCE_REQUEST_PLAN);
                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object o, Object o1) {
                        // The always callback runs on success and on failure, so each
                        // requestStarted("plan") is matched by a requestResolved("plan").
                        notifyDelegateRequestResolved("plan");
                    }
                });
    }

    private void requestUserPlans() {
        if (isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) {
            return;
        }
        setLoading(DATA_SOURCE_REQUEST_USER_PLANS);

        clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
        clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);

        notifyDelegateRequestStarted("userPlans");

        Map<String, Object> params = UserPlansDataSource.apiParamsUserPlans();
        UserPlan.index(params, Api.HTTPCachePolicy.PriorityCache)
                .done(new DoneCallback<Api.ApiResponse<List<UserPlan>>>() {
                    @Override
                    public void onDone(Api.ApiResponse<List<UserPlan>> response) {
                        clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);

                        setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);

                        List<UserPlan> userPlans = response.getResult();

                        processUserPlansResponse(userPlans);

                        notifyDelegateDataUpdated("userPlans");
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object o) {
                        clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);

                        setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object o, Object o1) {
                        // Same pairing as for the plan request: resolved is sent whether the list
                        // loaded or failed.
                        notifyDelegateRequestResolved("userPlans");
                    }
                });
    }

    private void processPlanResponse(Plan plan) {
        this.plan = plan;

        generateViewModel();
    }

    private void processUserPlansResponse(List<UserPlan> userPlans) {
        this.userPlans = userPlans;

        // Reset first so a plan that is missing from the new list does not keep an earlier match;
        // an empty list leaves userPlan null.
        this.userPlan = null;

        for (UserPlan iUserPlan : userPlans) {
            // The first entry whose workout plan id equals planIdOrSlug wins; equals checks both
            // type and value, so a slug string matches only an id equal to that same string.
            if (iUserPlan.getWorkoutPlanId().equals(planIdOrSlug)) {
                this.userPlan = iUserPlan;
                break;
            }
        }

        generateViewModel();
    }


    // Adapter

    @Override
    protected void generateViewModelDebounced() {
        // Skips the refresh until both responses are stored and a context exists.
        if (!canShowData() || getContext() == null) return;

        notifyDataSetChanged();
    }

    @Override
    public Boolean canShowData() {
        // True only once both fields are set; a failed request leaves its field unchanged, so on a
        // first load that fails it stays null.
        return (plan != null && userPlans != null);
    }

    @Override
    public int getCount() {
        // Zero rows means a list bound to this adapter shows nothing; getView below is never asked
        // for a row.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // The position is ignored; any position maps to the single plan.
        return plan;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }


    // Selection Delegate

    @Override
    public void selected(String action, String target, String value) {
        // Passes each selection unchanged to the base class's notifySelectionDelegate.
        super.notifySelectionDelegate(action, target, value);
    }

    // API

    public static Map<String, Object> apiParamsPlanSummary() {
        // Builds a new map on each call through an anonymous HashMap subclass, so a caller can add
        // entries without affecting anyone else; the flag is the string "true", not a Boolean.
        return new HashMap<String, Object>() {
            {
                put("workout_summary", "true");
            }
        };
    }
}
