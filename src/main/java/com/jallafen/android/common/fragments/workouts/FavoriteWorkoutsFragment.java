/*
 * Shows a user's favourite workouts as a list and opens the workout-logging screen when one is
 * tapped. When the view is first created, an inner data source is built that, after a short delay,
 * fetches the user's workout favourites, collects each favourite's target id, then fetches all
 * matching user workouts in parallel and joins the results. Once every result arrives, it builds
 * one section of rows, each holding a cell view type, the workout and a tap action. Per-request
 * loading, loaded and failed flags live in the base adapter; they stop overlapping requests and
 * decide whether data can be shown. The fragment keeps its adapter when the view is recreated and
 * reattaches it if it already has data.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.workouts.FavoriteWorkoutsWorkoutCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FavoriteWorkoutsFragment extends ContentFragment {
    private static final String TAG = "FavoriteWorkoutsFragment";
    @PIView
    private StickyListHeadersListView listView;

    @PIArg(required = true, nonNull = true)
    private Long userId;
    @PIArg(required = true, nonNull = true)
    private DateTime date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate so it is already in place when the base creation
        // step runs and fills the annotated arguments.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Falls back to the lenient current day when no date was supplied, so the data source and
        // the log screen always get a date.
        if (date == null) {
            date = DateUtils.getLenientDay();
        }

        mTitle = getString(R.string.favorite_workouts);
        mLayout = R.layout.fragment_workouts;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(R.string.no_favorite_workouts_found);

        // If the view is recreated and the existing adapter still has rows, it is reattached
        // without a reload; otherwise a new data source replaces it and starts a fresh load.
        if (adapter != null && adapter.canShowData() == true) {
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

        // Records a screen view under TAG for analytics and leaves the same name as a Crashlytics
        // breadcrumb.
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the navigation drawer is open, menu item clicks are not wired to this fragment.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter != null) {
            if (adapter.canShowData() == false) {
            } else {
            }
        }
    }

    @Override
    public void selected(String action, String entity, String value) {
        // Rows built below carry the action "log" and the user workout id as a decimal string,
        // e.g. "42", which is parsed back here. The log screen gets the same user and date this
        // list was opened with; every other selection falls through to the base class.
        if (action.equals("log") && entity.equals("workout")) {
            Long userWorkoutId = Long.parseLong(value);
            Bundle args = new Bundle();
            args.putLong("userId", this.userId);
            args.putSerializable("date", this.date);
            args.putLong("userWorkoutId", userWorkoutId);
            replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
            return;
        }

        super.selected(action, entity, value);
    }

    protected void initDataSource() {
        // The fragment acts as both the data delegate and the selection delegate. The adapter is
        // attached right after construction, before the delayed first request fires.
        adapter = new FavoriteWorkoutsDataSource(listView.getContext(), this, this, this.userId, this.date);
        listView.setAdapter(adapter);
    }

    private class FavoriteWorkoutsDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Keys for the base adapter's per-request loading, loaded and failed flags.
         */
        private static final int DATA_SOURCE_REQUEST_FAVORITES = 1;
        private static final int DATA_SOURCE_REQUEST_USER_WORKOUTS = 2;

        private Long userId;
        private DateTime date;

        private List<UserWorkout> userWorkouts;

        public FavoriteWorkoutsDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Long userId, DateTime date) {
            super(context, dataSourceDelegate, selectionDelegate);

            this.userId = userId;
            this.date = date;

            // Start the first request shortly after construction
            Runnable refresh = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // Handler() binds to the current thread's looper, so requestData runs on that thread
            // about 10 ms later, after the constructor returns and initDataSource has set the
            // adapter on the list.
            new Handler().postDelayed(refresh, 10L);
        }

        @Override
        public void requestData() {
            requestFavorites();
        }

        private void requestFavorites() {
            // A second call while favourites are still loading is dropped; otherwise all three
            // flags are reset before the request goes out.
            if (isLoading(DATA_SOURCE_REQUEST_FAVORITES) == true) {
                return;
            }
            setLoading(DATA_SOURCE_REQUEST_FAVORITES);
            clearLoaded(DATA_SOURCE_REQUEST_FAVORITES);
            clearFailed(DATA_SOURCE_REQUEST_FAVORITES);
            notifyDelegateRequestStarted("favorites");

            // Asks for every favourite of type workout, preferring fresh data over the HTTP cache.
            Promise promise = Favorite.index(new HashMap<String, String>(){{
                put("type", "workout");
                put("fetch_all", "true");
            }}, Api.HTTPCachePolicy.PriorityFresh);

            // Favourites are marked not loading and loaded before processing. Processing at once
            // starts the user-workout request, which sets its own loading flag. On failure, only
            // the failed flag is set and no data update is sent. The resolved notice is sent in
            // both cases.
            promise.done(new DoneCallback() {
                @Override
                public void onDone(Object response) {
                    clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    setLoaded(DATA_SOURCE_REQUEST_FAVORITES);

                    List<Favorite> items = (List<Favorite>) ((Api.ApiResponse) response).getResult();
                    processFavoritesResponse(items);
                    notifyDelegateDataUpdated("favorites");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object response) {
                    clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    setFailed(DATA_SOURCE_REQUEST_FAVORITES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    notifyDelegateRequestResolved("favorites");
                }
            });
        }

        private void requestUserWorkouts(List<Long> userWorkoutIds) {
            if (isLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS) == true) {
                return;
            }

            // With no favourites, userWorkouts becomes null, so canShowData stays false and no
            // rows are built. This path never sets the user-workout loading flag.
            if (userWorkoutIds.size() < 1) {
                processUserWorkoutsResponse(null);
                return;
            }

            // One detail request per id, with all fields and the XOR cache policy. All requests
            // start before the loading flags change.
            List<Promise> promises = new ArrayList<Promise>();
            for (Long userWorkoutId : userWorkoutIds) {
                Promise promise = UserWorkout.show(userWorkoutId, new HashMap<String, Object>(){{
                            put("all_fields", "true");
                        }}, Api.HTTPCachePolicy.XOR);
                promises.add(promise);
            }

            setLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS);
            clearLoaded(DATA_SOURCE_REQUEST_USER_WORKOUTS);
            clearFailed(DATA_SOURCE_REQUEST_USER_WORKOUTS);
            notifyDelegateRequestStarted("userWorkouts");

            DeferredManager dm = new DefaultDeferredManager();
            // The combined promise resolves only when every detail request resolves, and fails as
            // soon as any one is rejected.
            Promise mainPromise = dm.when(promises.toArray(new Promise[promises.size()]));

            mainPromise.done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults multiple) {
                    List<UserWorkout> items = new ArrayList<UserWorkout>();
                    // Results are indexed by promise position, so rows keep the order of the
                    // favourites list.
                    for (OneResult resolve : multiple) {
                        UserWorkout item = (UserWorkout) ((Api.ApiResponse)resolve.getResult()).getResult();
                        items.add(item);
                    }

                    clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS);
                    setLoaded(DATA_SOURCE_REQUEST_USER_WORKOUTS);

                    processUserWorkoutsResponse(items);
                    notifyDelegateDataUpdated("userWorkouts");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object response) {
                    // On failure, the previous userWorkouts list is left as it was; the loading
                    // flag is cleared in the always callback, which runs for both outcomes.
                    setFailed(DATA_SOURCE_REQUEST_USER_WORKOUTS);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS);
                    notifyDelegateRequestResolved("userWorkouts");
                }
            });
        }

        private void processFavoritesResponse(List<Favorite> items) {
            // transform returns a lazy view, so it is copied into a list before use; favourites
            // pointing at 7 and 12 yield ids [7, 12].
            Collection<Long> ids = Collections2.transform(items, new Function<Favorite, Long>() {
                @Override
                public Long apply(final Favorite item) {
                    return item.getFavoriteableId();
                }
            });
            requestUserWorkouts(new ArrayList(ids));
        }

        private void processUserWorkoutsResponse(List<UserWorkout> items) {
            this.userWorkouts = items;
            this.generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Builds nothing while the list is empty or null, or while the base adapter reports
            // any request still loading.
            if(this.canShowData() == false) {
                return;
            }
            // Sections are rebuilt from scratch on each pass, as a single section holding only its
            // rows.
            this.sections = new ArrayList<Map<String, Object>>();

            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (final UserWorkout userWorkout : this.userWorkouts) {
                rows.add(new HashMap<String, Object>(){{
                    put("type", FavoriteWorkoutsWorkoutCellView.class);
                    put("userWorkout", userWorkout);
                    put("tap", new HashMap<String, String>(){{
                        put("action", "log");
                        put("type", "workout");
                        put("value", "" + userWorkout.getUserWorkoutId());
                    }});
                }});
            }
            this.sections.add(new HashMap<String, Object>(){{
                put("rows", rows);
            }});

            // Makes the attached list redraw from the new sections.
            this.notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // Both conditions must pass: at least one workout loaded, and the base adapter's
            // overall isLoading() false.
            if (userWorkouts == null || userWorkouts.size() <= 0) return false;
            if (isLoading() == true) return false;
            return true;
        }
    }
}
