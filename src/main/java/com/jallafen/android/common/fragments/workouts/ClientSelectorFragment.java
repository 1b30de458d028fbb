/*
 * Shows a searchable, sectioned list of clients and, when one is tapped, opens
 * LogWorkoutTypesFragment for that client on the date passed in. The inner data source requests
 * the clients, keeps the full list and a filtered copy, and builds section maps: "Recent Clients"
 * plus "All Clients" when no query is set, or one unheaded section of matches while searching. The
 * fragment forwards search text to the data source and handles the row taps in selected. Each tap
 * also moves that client to the front of a recent list, kept in preferences as a JSON array of at
 * most five user ids.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Client;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.workouts.ClientSelectorClientCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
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
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ClientSelectorFragment extends ContentFragment {
    private static final String TAG = "ClientSelectorFragment";

    @PIView private StickyListHeadersListView listView;

    /**
     * Marked as a required argument. It is only read when a client is chosen, to pass on as
     * "selectedDate".
     */
    @PIArg(required = true)
    private DateTime date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);

        mLayout = R.layout.fragment_workouts;

        mTitle = Settings.getInstance().getI18n().format("Select Client");
        mSearchHint = Settings.getInstance().getI18n().format("Search Clients");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No Clients Found"));

        // When the view is recreated and the existing adapter already holds clients, it is
        // reattached without a new request. canShowData is false for an empty list, so an empty
        // result leads to a fresh data source each time the view is created.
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

        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        getMainActivity().hideBottomBar();

        TagManager tm = TagManager.getInstance(getContext());
        DataLayer dataLayer = tm.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ClientSelectorFragment"));
        FirebaseCrashlytics.getInstance().log("ClientSelectorFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item click wiring is skipped while the drawer is open.
        if (!getMainActivity().isDrawerOpen()) {
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        // The guard also keeps setQuery from copying allClients before the first response has set
        // it.
        if (adapter != null && adapter.canShowData()) {
            ((ClientSelectorDataSource) adapter).setQuery(query);
        }
    }

    @Override
    protected void onSearchAction(boolean open) {
        // Closing the search rebuilds the options menu.
        if (!open) supportInvalidateOptionsMenu();
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // The search hint and menu are refreshed only once there are clients to search.
        if (adapter != null && adapter.canShowData()) {
            updateSearchUi();
        }
    }

    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search Clients");
        supportInvalidateOptionsMenu();
    }

    @Override
    public void selected(String action, String type, String subType) {
        // Rows carry tap "action" "log", "type" "workout" and the user id as decimal text, so here
        // subType is parsed back into the id, for example "42" becomes 42L. Other actions go to
        // the base class.
        if (action.equals("log") && type.equals("workout")) {
            Long userId = Long.parseLong(subType);

            ((ClientSelectorDataSource)adapter).addToRecentClients(userId);

            Bundle args = new Bundle();
            // The workout log opens on the day this selector was opened for.
            args.putSerializable("selectedDate", date);
            args.putSerializable("userId", userId);

            // The chosen date and user id travel to the workout log in the bundle.
            getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class, args, true, R.id.ContentView, getString(R.string.tag_select_workout));
        } else {
            super.selected(action, type, subType);
        }
    }

    protected void initDataSource() {
        // The constructor schedules the first request, so the list shows data once the response
        // arrives.
        adapter = new ClientSelectorDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Builds the rows for the sticky-header list as maps. Each section has optional "header" and
     * "rows" entries, and each row names its cell view class, the Client and the tap map used by
     * selected.
     */
    private class ClientSelectorDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        private static final String RECENT_CLIENT_IDS_KEY = "RECENT_CLIENT_IDS_KEY";

        private static final int REQUEST_CLIENTS = 1;

        private List<Client> allClients;
        private List<Client> filteredClients;

        private String query;

        public ClientSelectorDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);

            // The request is posted 10 ms later rather than made in the constructor. This way
            // initDataSource has already stored the adapter and attached it to the list before any
            // delegate callback runs.
            Runnable requestRunnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            (new Handler()).postDelayed(requestRunnable, 10);
        }

        public void setQuery(final String query) {
            this.query = query;

            // A null or empty query copies every client in the order the server returned them,
            // unsorted.
            if (StringUtils.stringNullOrEmpty(query)) {
                filteredClients = new ArrayList<>(allClients);
            } else {
                // Keep the clients whose display name contains the query, ignoring case.
                filteredClients = new ArrayList(Collections2.filter(allClients, new Predicate<Client>() {
                    @Override
                    public boolean apply(Client group) {
                        // Clients without a display name never match, so the comparator below
                        // never sees a null name.
                        return group.displayName() != null && group.displayName().toLowerCase().contains(query.toLowerCase());
                    }
                }));

                // Shorter display names first.
                Collections.sort(filteredClients, new Comparator<Client>() {
                    @Override
                    public int compare(Client c1, Client c2) {
                        String n1 = c1.displayName().trim();
                        String n2 = c2.displayName().trim();
                        return new Integer(n1.length()).compareTo(new Integer(n2.length()));
                    }
                });
            }

            generateViewModel();
        }

        @Override
        public void requestData() {
            requestClients();
        }

        private void requestClients() {
            // A second call while a request is in flight is ignored.
            if (isLoading(REQUEST_CLIENTS)) return;

            Map<String, Object> params = new HashMap<>();
            params.put("fetch_all", "true");

            setLoading(REQUEST_CLIENTS);

            // The loaded and failed flags are cleared so they describe only this request.
            clearLoaded(REQUEST_CLIENTS);
            clearFailed(REQUEST_CLIENTS);

            notifyDelegateRequestStarted("clients");

            Promise promise = Client.index(params, Api.HTTPCachePolicy.PriorityCache);

            promise.done(new DoneCallback<Api.ApiResponse>() {
                @Override
                public void onDone(Api.ApiResponse response) {
                    clearLoading(REQUEST_CLIENTS);
                    setLoaded(REQUEST_CLIENTS);
                    // The result is cast unchecked to a list of Client.
                    processClientsResponse((List<Client>) response.getResult());
                    notifyDelegateDataUpdated("clients");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(REQUEST_CLIENTS);
                    setFailed(REQUEST_CLIENTS);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object result, Object rejection) {
                    // Runs after both success and failure, so the delegate always learns the
                    // request has ended.
                    notifyDelegateRequestResolved("clients");
                }
            });
        }

        private void processClientsResponse(List<Client> clients) {
            allClients = clients;
            // A fresh response resets the query to empty, rebuilding the home sections from the
            // new list and dropping any earlier filter.
            setQuery("");
        }

        @Override
        protected void generateViewModelDebounced() {
            // Nothing is built until at least one client is loaded.
            if (!canShowData()) return;

            // The branch follows the stored query: empty or null gives the home layout, otherwise
            // the search layout.
            if (StringUtils.stringNullOrEmpty(query)) {
                generateViewModelClientsHome();
            } else {
                generateViewModelClientSearch();
            }

            notifyDataSetChanged();
        }

        /**
         * Stored recent ids are resolved against the loaded clients, and ids no longer present are
         * skipped. For example, stored [7, 3, 9] with only 3 and 7 loaded gives recent rows [7,
         * 3]. Recent clients also stay in "All Clients", so they appear twice. If two clients
         * share a user id, the later one in allClients wins in the map.
         */
        private void generateViewModelClientsHome() {
            sections = new ArrayList<Map<String, Object>>();

            // Gather up the recent clients from the all clients.
            final Map<Long, Client> allClientsMap = new HashMap<>();
            for (Client c : allClients) {
                allClientsMap.put(c.getUserId(), c);
            }

            final List<Client> recentClients = new ArrayList<>();
            for (Long recentClientId : recentClients()) {
                Client recentClient = allClientsMap.get(recentClientId);
                if (recentClient != null) recentClients.add(recentClient);
            }

            // Map the recent clients into a section.
            if (recentClients.size() > 0) {
                final List<Map<String, Object>> recentRows = new ArrayList<>();
                for(final Client client : recentClients) {
                    Map<String, Object> recentRow = new HashMap<String, Object>() {{
                        put("type", ClientSelectorClientCellView.class);
                        put("client", client);
                        put("tap", new HashMap<String, Object>() {{
                            put("action", "log");
                            put("type", "workout");
                            put("value", "" + client.getUserId());
                        }});
                    }};
                    recentRows.add(recentRow);
                }

                sections.add(new HashMap<String, Object>() {{
                    put("header", new HashMap<String, Object>() {{
                        put("type", SectionHeaderView.class);
                        put("text", "Recent Clients");
                    }});
                    put("rows", recentRows);
                }});
            }

            // Map the all clients into a section.
            final List<Map<String, Object>> allRows = new ArrayList<>();
            for(final Client client : allClients) {
                Map<String, Object> clientRow = new HashMap<String, Object>() {{
                    put("type", ClientSelectorClientCellView.class);
                    put("client", client);
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "log");
                        put("type", "workout");
                        put("value", "" + client.getUserId());
                    }});
                }};
                allRows.add(clientRow);
            }

            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", "All Clients");
                }});
                put("rows", allRows);
            }});
        }

        /**
         * Search results form a single section with no "header" entry.
         */
        private void generateViewModelClientSearch() {
            sections = new ArrayList<Map<String, Object>>();

            final List<Map<String, Object>> groupSearchRows = new ArrayList<>();
            for(final Client client : filteredClients) {
                Map<String, Object> clientRow = new HashMap<String, Object>() {{
                    put("type", ClientSelectorClientCellView.class);
                    put("client", client);
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "log");
                        put("type", "workout");
                        put("value", "" + client.getUserId());
                    }});
                }};
                groupSearchRows.add(clientRow);
            }

            sections.add(new HashMap<String, Object>() {{
                put("rows", groupSearchRows);
            }});
        }

        @Override
        public Boolean canShowData() { return allClients != null && allClients.size() > 0; }

        /**
         * Moves the id to the front and keeps the five newest. For example, [3, 7, 9, 1, 4] with 9
         * becomes [9, 3, 7, 1, 4], and with 8 becomes [8, 3, 7, 9, 1]. Because userId is a Long,
         * remove takes the Object overload and removes by value, not by index.
         */
        void addToRecentClients(Long userId) {
            List<Long> recentUserIds = recentClients();

            recentUserIds.remove(userId);
            recentUserIds.add(0, userId);

            while (recentUserIds.size() > 5) {
                recentUserIds.remove(recentUserIds.size() - 1);
            }

            StaticPrefs.putString(RECENT_CLIENT_IDS_KEY, JSON.toJSONString(
                    recentUserIds,
                    SerializerFeature.WriteMapNullValue
            ));
        }

        private List<Long> recentClients() {
            // With nothing stored yet, the empty array gives an empty list.
            String json = StaticPrefs.getString(RECENT_CLIENT_IDS_KEY, "[]");

            List<Long> recentUserIds = new ArrayList<>();
            // fastjson parses small numbers as Integer. These are widened to Long so they match
            // the Long user-id keys used in the lookup and in addToRecentClients.
            for (Integer i : (List<Integer>) JSON.parse(json)) {
                recentUserIds.add(new Long(i));
            }

            return recentUserIds;
        }
    }
}
