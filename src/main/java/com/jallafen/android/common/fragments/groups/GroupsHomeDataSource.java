/*
 * Fetches public groups from the API, keeps the non-premium ones, and builds section and row maps
 * for a sticky-header list. The constructor schedules the first fetch. requestGroups keeps
 * loading, loaded and failed flags under one request key and reports start, update and resolution
 * to the delegate. A successful response fills allGroups, resets the search query and rebuilds the
 * view model. setQuery narrows allGroups into filteredGroups, and generateViewModelDebounced shows
 * the home layout for an empty query and the search layout otherwise.
 */
package com.jallafen.android.common.fragments.groups;

import android.content.Context;
import android.os.Handler;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupCellView;
import com.jallafen.android.common.views.groups.GroupsGroupCellView;
import com.lorretor.android.util.StringUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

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

public class GroupsHomeDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

    //----------------------------------------
    //  Private Properties
    //----------------------------------------

    private static final int    REQUEST_GROUPS          = 0x01;

    /**
     * Non-premium groups from the latest successful response, in server order; null until the
     * first response arrives.
     */
    private List<Group>         allGroups;
    /**
     * Subset of allGroups that matches the current query; it holds a copy of allGroups when the
     * query is empty.
     */
    private List<Group>         filteredGroups;

    /**
     * Empty or null selects the home layout, and any other text selects the search layout.
     */
    private String              query;

    //----------------------------------------
    //  Init Methods
    //----------------------------------------

    public GroupsHomeDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
        super(context, delegate, selectionDelegate);

        Runnable o = new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        };
        // A Handler created here posts to the current thread's Looper, so requestData runs about
        // 10 ms later, after the constructor has returned.
        new Handler().postDelayed(o, 10);
    }

    //----------------------------------------
    //  Public Methods
    //----------------------------------------

    public void setQuery(final String query) {
        this.query = query;
        // allGroups must already be set before this runs, because both branches copy or filter it.
        if (StringUtils.stringNullOrEmpty(this.query)) {
            filteredGroups = new ArrayList<>(allGroups);
        }
        else {
            filteredGroups = new ArrayList<>(Collections2.filter(allGroups, new Predicate<Group>() {
                @Override
                public boolean apply(Group g) {
                    // Matching is a case-insensitive substring test, and groups with a null name
                    // are dropped, so the comparator below never sees a null name.
                    return g.getName() != null && g.getName().toLowerCase().contains(query.toLowerCase());
                }
            }));
            class NameLengthComparator implements Comparator<Group>
            {
                public int compare(Group left, Group right) {
                    String leftName = left.getName().trim();
                    String rightName = right.getName().trim();
                    // Shorter trimmed names sort first: for the query "run", "Running" (length 7)
                    // comes before "Fun Run Club" (length 12). Collections.sort is stable, so
                    // names of equal length keep their server order.
                    return new Integer(leftName.length()).compareTo(new Integer(rightName.length()));
                }
            }
            Collections.sort(filteredGroups, new NameLengthComparator());
        }
        generateViewModel();
    }

    @Override
    public void requestData()
    {
        requestGroups();
    }

    //----------------------------------------
    //  Private Methods
    //----------------------------------------

    private void requestGroups()
    {
        // A second call made while a fetch is in flight returns here, so only one request runs at
        // a time.
        if (isLoading(REQUEST_GROUPS)) {
            return;
        }
        setLoading(REQUEST_GROUPS);
        // Clearing both result flags first means that only the outcome of this attempt is
        // recorded.
        clearLoaded(REQUEST_GROUPS);
        clearFailed(REQUEST_GROUPS);
        notifyDelegateRequestStarted("groups");

        Group.index(apiParamsGroups(), Api.HTTPCachePolicy.XOR)
        .done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                clearLoading(REQUEST_GROUPS);
                setLoaded(REQUEST_GROUPS);
                Api.ApiResponse response = (Api.ApiResponse)o;
                // The response result is cast without a check, so it must be a list of Group.
                processGroupsResponse((List<Group>) response.getResult());
                notifyDelegateDataUpdated("groups");
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                clearLoading(REQUEST_GROUPS);
                // On failure the previous allGroups and view model are left untouched.
                setFailed(REQUEST_GROUPS);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o2) {
                // The always callback runs after either done or fail, so each started request is
                // reported as resolved exactly once.
                notifyDelegateRequestResolved("groups");
            }
        });
    }

    private void processGroupsResponse(List<Group> groups) {
        allGroups = new ArrayList<>();
        for (Group group : groups) {
            // Premium groups are skipped. If every group is premium, allGroups is empty and
            // canShowData keeps the list from being built.
            if (!group.getIsPremium()) {
                allGroups.add(group);
            }
        }
        // Resetting to an empty query rebuilds filteredGroups from the new data and discards any
        // earlier search.
        setQuery("");
        generateViewModel();
    }

    //----------------------------------------
    //  Protected Methods
    //----------------------------------------

    @Override
    protected void generateViewModelDebounced() {
        // Nothing is built, and the adapter is not notified, until at least one non-premium group
        // has loaded.
        if (canShowData() == false) {
            return;
        }

        if (StringUtils.stringNullOrEmpty(query)) {
            generateViewModelGroupsHome();
        }
        else {
            generateViewModelGroupsSearch();
        }

        notifyDataSetChanged();
    }

    /**
     * Produces up to two sections. The first is a header-less "My groups" button row, shown only
     * when a user is logged in. The second is a headed section listing every group in allGroups.
     */
    private void generateViewModelGroupsHome() {
        // = Sections
        sections = new ArrayList<>();

        // == My Groups (if logged in user)
        if (User.currentUser() != null) {
            // The tap map marks this row as a button press with the value "mygroups".
            sections.add(new HashMap<String, Object>() {{
                put("rows", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", Settings.getInstance().getI18n().format("My %{group.other}"));
                        put("tap", new HashMap<String, Object>() {{
                            put("action", "pressed");
                            put("type", "button");
                            put("value", "mygroups");
                        }});
                    }});
                }});
            }});
        }

        // == All Groups
        List<Map<String, Object>> rows = new ArrayList<>();
        // The home layout lists allGroups in server order and ignores filteredGroups.
        for (final Group group : allGroups) {
            rows.add(new HashMap<String, Object>() {{
                put("type", GroupsGroupCellView.class);
                put("group", group);
                put("tap", new HashMap<String, Object>() {{
                    put("action", "view");
                    put("type", "group");
                    // The group id is turned into a string by concatenation, so tap values are
                    // always strings.
                    put("value", "" + group.getGroupId());
                }});
            }});
        }

        sections.add(new HashMap<String, Object>() {{
            put("header", new HashMap<String, Object>() {{
                put("type", SectionHeaderView.class);
                // The header combines the app's long name with the localized plural for groups.
                put("text", Settings.getInstance().getI18n().format("%s %{group.other}", Application.getResourceString(R.string.app_name_long)));
            }});
            put("rows", rows);
        }});
    }

    /**
     * Builds one headed section that uses filteredGroups, so rows follow the name-length order
     * from setQuery, and no "My groups" row is added.
     */
    private void generateViewModelGroupsSearch() {
        // = Sections
        sections = new ArrayList<>();

        // == Filtered Groups
        List<Map<String, Object>> rows = new ArrayList<>();
        for (final Group group : filteredGroups) {
            rows.add(new HashMap<String, Object>() {{
                put("type", GroupsGroupCellView.class);
                put("group", group);
                put("tap", new HashMap<String, Object>() {{
                    put("action", "view");
                    put("type", "group");
                    put("value", "" + group.getGroupId());
                }});
            }});
        }
        sections.add(new HashMap<String, Object>() {{
            put("header", new HashMap<String, Object>() {{
                put("type", SectionHeaderView.class);
                put("text", Settings.getInstance().getI18n().format("%s %{group.other}", Application.getResourceString(R.string.app_name_long)));
            }});
            put("rows", rows);
        }});
    }

    //----------------------------------------
    //  ScreenDataSourceAdapter
    //----------------------------------------

    @Override
    public Boolean canShowData() {
        // Returns false both before the first response and when every fetched group was premium.
        return allGroups != null && allGroups.size() > 0;
    }

    //----------------------------------------
    //  Public Static Methods
    //----------------------------------------

    public static Map<String, Object> apiParamsGroups() {
        return new HashMap<String, Object>() {{
            // Both flags are sent as the string "true" rather than as booleans.
            put("fetch_all", "true");
            put("public", "true");
        }};
    }
}
