/*
 * Builds the plans home list from one request for featured plan summaries. The constructor defers
 * that request briefly; on success the plan list is stored and the view model is rebuilt. The
 * model always starts with a section holding a single "All plans" link row. A headed featured
 * section with one row per plan follows when any plans came back. Row taps go unchanged to the
 * selection delegate, and a loading flag keeps a second request from starting while one is in
 * flight.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Handler;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupCellView;
import com.jallafen.android.common.views.plans.PlansPlanCellView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Plans home: a row leading to all plans, then the featured plans.
 */
public class PlansHomeDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Key for the base class's loading, loaded and failed flags of the plans request.
     */
    private static final int DATA_SOURCE_REQUEST_PLANS = 1;

    /**
     * Null until the first successful response, so canShowData is false and no rows are built
     * before then.
     */
    private List<Plan> plans;

    public PlansHomeDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
        super(context, delegate, selectionDelegate);

        // The first request runs after the caller has attached this adapter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        }, 10);
    }

    @Override
    public void requestData() {
        requestPlans();
    }

    private void requestPlans() {
        // A second call while the request is in flight is ignored rather than queued.
        if (isLoading(DATA_SOURCE_REQUEST_PLANS)) {
            return;
        }
        // Stale loaded and failed flags are cleared so that a retry after a failure starts from a
        // clean state.
        setLoading(DATA_SOURCE_REQUEST_PLANS);
        clearLoaded(DATA_SOURCE_REQUEST_PLANS);
        clearFailed(DATA_SOURCE_REQUEST_PLANS);
        notifyDelegateRequestStarted("plans");

        // The params ask for featured plans as summaries, all sent as string values.
        Plan.index(PlansHomeDataSource.apiParamsPlans(), Api.HTTPCachePolicy.XOR)
        .done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                clearLoading(DATA_SOURCE_REQUEST_PLANS);
                setLoaded(DATA_SOURCE_REQUEST_PLANS);
                // The response wraps a list of Plan; the cast is unchecked.
                plans = (List<Plan>) ((Api.ApiResponse) result).getResult();
                // The rows are rebuilt before the delegate is told the plans updated, so it sees
                // the new model.
                generateViewModel();
                notifyDelegateDataUpdated("plans");
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                // On failure the previous plans, if any, stay and keep being shown.
                clearLoading(DATA_SOURCE_REQUEST_PLANS);
                setFailed(DATA_SOURCE_REQUEST_PLANS);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Runs on both outcomes, so each "plans" started notice gets a resolved one.
                notifyDelegateRequestResolved("plans");
            }
        });
    }

    @Override
    protected void generateViewModelDebounced() {
        if (!canShowData()) {
            return;
        }

        sections = new ArrayList<>();

        // The link row carries a tap of action "view" and type "plans" with an empty value, which
        // the host's selection handler acts on.
        final List<Map<String, Object>> linkRows = new ArrayList<>();
        linkRows.add(new HashMap<String, Object>() {{
            put("type", ExerciseHomeGroupCellView.class);
            put("text", Settings.getInstance().getI18n().format("All %{workout plan.other}"));
            put("tap", new HashMap<String, Object>() {{
                put("action", "view");
                put("type", "plans");
                put("value", "");
            }});
        }});
        sections.add(new HashMap<String, Object>() {{
            put("rows", linkRows);
        }});

        // The featured section is left out when no plan is featured.
        if (plans.size() > 0) {
            final List<Map<String, Object>> planRows = new ArrayList<>();
            // One row per plan, in the order the response returned them.
            for (final Plan plan : plans) {
                planRows.add(new HashMap<String, Object>() {{
                    put("type", PlansPlanCellView.class);
                    put("plan", plan);
                }});
            }
            final String headerText = Settings.getInstance().getI18n().format("Featured %{workout plan.other}");
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", headerText);
                }});
                put("rows", planRows);
            }});
        }

        // Only the list is refreshed here; the delegate notice comes from requestPlans after this
        // returns.
        notifyDataSetChanged();
    }

    @Override
    public Boolean canShowData() {
        return plans != null;
    }

    @Override
    public void selected(String action, String type, String value) {
        // Selections from cells are passed on without any change or filtering.
        this.notifySelectionDelegate(action, type, value);
    }

    // API Params

    public static Map<String, Object> apiParamsPlans() {
        // The featured plans, as summaries.
        return new HashMap<String, Object>() {{
            // The flags are the strings "true", not booleans.
            put("summary", "true");
            put("featured", "true");
        }};
    }
}
