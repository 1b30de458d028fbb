/*
 * Loads the plan list from the API, keeps it whole, and derives a filtered, sorted list shown as
 * rows under one sticky section header. The constructor posts requestData to a handler. A
 * successful response replaces allPlans and calls setQuery(""), which applies planFilters, narrows
 * the result by the search text, sorts it and calls generateViewModel. generateViewModelDebounced
 * turns filteredPlans into the row and header maps kept in sections. Loading, loaded and failed
 * flags are tracked in the base class under one request key, so a second request is dropped while
 * one is running.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Handler;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.plans.PlansEmptyCellView;
import com.jallafen.android.common.views.plans.PlansPlanCellView;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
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

public class PlansAllDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Key for the plans request in the base class's loading, loaded and failed flags.
     */
    private static final int DATA_SOURCE_REQUEST_PLANS = 1;

    private List<Plan> allPlans = new ArrayList<>();
    private List<Plan> filteredPlans = new ArrayList<>();
    /**
     * Held sanitized, trimmed and lowercased; when empty, no text search is applied and the
     * empty-result row is never added.
     */
    private String query = "";
    /**
     * Must be set before a response arrives, because setQuery calls filterPlans on it.
     * setPlanFilters only swaps it, so new filters take effect on the next setQuery call.
     */
    private PlanFilterObject planFilters;

    public PlansAllDataSource(Context context, PlanFilterObject filters, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
        super(context, delegate, selectionDelegate);
        planFilters = filters;

        // Start the first request shortly after construction
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        }, 10);
    }

    public void setQuery(String query) {
        // Plan names are lowercased before the contains check, so the query is lowercased to
        // match.
        this.query = StringUtils.stringSanitize(query).trim().toLowerCase();
        List<Plan> filteredFiltered = planFilters.filterPlans(allPlans);
        // With no search text, the filter result is sorted in place by name, ignoring case and
        // surrounding spaces; filteredPlans is that same list.
        if (StringUtils.stringNullOrEmpty(this.query)) {
            filteredPlans = filteredFiltered;
            Collections.sort(filteredFiltered, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    String lhsName = ((Plan) lhs).getName().trim().toLowerCase();
                    String rhsName = ((Plan) rhs).getName().trim().toLowerCase();
                    return lhsName.compareTo(rhsName);
                }
            });
        } else {
            // Keeps plans whose name contains the query, then orders them by trimmed name length;
            // for query "run", "Run" (3) comes before "Morning Run" (11). The sort is stable, so
            // equal lengths keep filter order.
            filteredPlans = new ArrayList<>();
            for (Plan plan : filteredFiltered) {
                if (plan.getName().toLowerCase().contains(this.query)) {
                    filteredPlans.add(plan);
                }
            }
            Collections.sort(filteredPlans, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    String lhsName = ((Plan) lhs).getName().trim();
                    String rhsName = ((Plan) rhs).getName().trim();
                    return (new Integer(lhsName.length())).compareTo(new Integer(rhsName.length()));
                }
            });
        }
        generateViewModel();
    }

    public void setPlanFilters(PlanFilterObject planFilters) {
        this.planFilters = planFilters;
    }

    @Override
    public void requestData() {
        requestPlans();
    }

    public List<Plan> getPlans() {
        return filteredPlans;
    }

    private void requestPlans() {
        // Drops the call while a plans request is already in flight.
        if (isLoading(DATA_SOURCE_REQUEST_PLANS)) {
            return;
        }
        setLoading(DATA_SOURCE_REQUEST_PLANS);
        // Resetting both flags means the status reflects only this request's outcome.
        clearLoaded(DATA_SOURCE_REQUEST_PLANS);
        clearFailed(DATA_SOURCE_REQUEST_PLANS);
        notifyDelegateRequestStarted("plans");

        Plan.index(PlansAllDataSource.apiParamsPlans(), Api.HTTPCachePolicy.XOR)
        .done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                clearLoading(DATA_SOURCE_REQUEST_PLANS);

                // Collect data into object
                setLoaded(DATA_SOURCE_REQUEST_PLANS);
                // Assumes the resolved value is an ApiResponse whose result is a List of Plan.
                List<Plan> plans = (List<Plan>) ((Api.ApiResponse) result).getResult();
                processPlansResponse(plans);
                notifyDelegateDataUpdated("plans");
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                clearLoading(DATA_SOURCE_REQUEST_PLANS);

                // Set failed on fail
                setFailed(DATA_SOURCE_REQUEST_PLANS);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Runs after either done or fail, so the delegate always sees the request finish.
                notifyDelegateRequestResolved("plans");
            }
        });
    }

    // Internal Functions

    // Updates the internal store of data
    private void processPlansResponse(List<Plan> plans) {
        allPlans = plans;
        // Every new response resets the search text to empty.
        setQuery("");
    }

    // Builds the section header and plan rows, then refreshes the views.
    @Override
    protected void generateViewModelDebounced() {
        // allPlans starts as an empty list, so this only blocks rendering if a response supplied a
        // null list.
        if (!canShowData()) {
            return;
        }

        List<Map<String, Object>> rowData = new ArrayList<>();
        for (final Plan plan: filteredPlans) {
            rowData.add(new HashMap<String, Object>() {{
                put("type", PlansPlanCellView.class);
                put("plan", plan);
            }});
        }

        // Rendering feedback if empty
        if (StringUtils.stringNotNullOrEmpty(query)) {
            if (rowData.size() < 1) {
                rowData.add(new HashMap<String, Object>() {{
                    put("type", PlansEmptyCellView.class);
                    put("text", Settings.getInstance().getI18n().format("No %{workout plan.other} Found"));
                }});
            }
        }

        String appName = Application.getResourceString(com.jallafen.android.common.R.string.app_name_long);
        final String headerText = Settings.getInstance().getI18n().format("%s %{workout plan.other}", appName);

        // The single section pairs the header map with every row built above.
        sections = new ArrayList<>();
        sections.add(new HashMap<String, Object>() {{
            put("header", new HashMap<String, Object>() {{
                put("type", SectionHeaderView.class);
                put("text", headerText);
            }});
            put("rows", rowData);
        }});

        notifyDataSetChanged();
    }

    // Data can be shown once the plan list is set.
    @Override
    public Boolean canShowData() {
        return allPlans != null;
    }

    // Forwards selections from the cell views to the selection delegate.
    @Override
    public void selected(String action, String type, final String value) {
        this.notifySelectionDelegate(action, type, value);
    }

    // API Params

    public static Map<String, Object> apiParamsPlans() {
        // Values are sent as the string "true", not booleans.
        return new HashMap<String, Object>() {{
            put("summary", "true");
            put("fetch_all", "true");
        }};
    }
}
