/*
 * Shows a user's recent workouts as a list. The fragment reads userId and date from its arguments.
 * It creates an inner data-source adapter that fetches the user and up to 30 workouts in parallel
 * and turns the workouts into one section of rows for a sticky-header list. Once both responses
 * are in and the list is non-empty, updateMainUi shows the user mnemonic view, but only for a user
 * other than the signed-in one. Tapping a row goes through selected, which opens
 * LogWorkoutFragment with the same user, date and the tapped workout id.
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
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.workouts.FavoriteWorkoutsWorkoutCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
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

public class RecentWorkoutsFragment extends ContentFragment {
    private static final String TAG = "RecentWorkoutsFragment";

    // Views
    @PIView
    private StickyListHeadersListView listView;
    @PIView
    private UserMnemonicView userMnemonicView;

    // Bundle Arguments
    @PIArg(nonNull = true, required = true)
    private Long userId;
    @PIArg(nonNull = true, required = true)
    private DateTime date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which is the call that can act on it; the null check on date
        // just below depends on whatever argument loading that base call performs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        // When no date came through the arguments, DateUtils.getLenientDay supplies one. The date
        // is kept only to be forwarded to the adapter and to LogWorkoutFragment.
        if (this.date == null) {
            this.date = DateUtils.getLenientDay();
        }

        mTitle = getString(R.string.recent_workouts);
        mLayout = R.layout.fragment_workouts;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.emptyTextView.setText(R.string.no_recent_workouts_found);
        // The adapter outlives the view, for example when the fragment comes back from the back
        // stack after a row tap. If the adapter already holds showable data it is reattached,
        // which avoids a fresh pair of network requests.
        if (this.adapter != null && this.getAdapter().canShowData()) {
            this.listView.setAdapter(this.adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        this.getMainActivity().hideBottomBar();

        // Sends a screenView event to Tag Manager and leaves a Crashlytics log line on every
        // resume, not only on first display.
        TagManager.getInstance(this.getContext())
                .getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", "RecentWorkoutsFragment"));

        FirebaseCrashlytics.getInstance().log("RecentWorkoutsFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While the navigation drawer is open, the menu item click handlers are not wired up.
        if (this.getMainActivity().isDrawerOpen()) {
            return;
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // canShowData is false until both the user and a non-empty workout list have arrived, so
        // the user view is left untouched until then.
        if (this.adapter == null || this.getAdapter().canShowData() == false) {
            return;
        }
        this.updateUserUi();
    }

    protected void updateUserUi() {
        // The mnemonic is shown only when viewing someone else. For example, userId 42 with
        // current user 42 gives GONE, and userId 7 gives VISIBLE. Both ids are compared through
        // intValue.
        Boolean showUserMnemonic = this.userId != null && this.userId.intValue() != User.currentUser().getUserId().intValue();
        this.userMnemonicView.setVisibility(showUserMnemonic ? View.VISIBLE : View.GONE);
        // The user comes from the adapter and is non-null here because of the canShowData guard in
        // updateMainUi.
        this.userMnemonicView.setUser(this.getAdapter().user);
    }

    @Override
    public void selected(String action, String type, String value) {
        // Open the workout log for the tapped workout
        if (action.equals("log") && type.equals("workout")) {
            // value is the workout id string written into the row's tap map in
            // generateViewModelDebounced. parseLong throws NumberFormatException on a non-numeric
            // value.
            Long userWorkoutId = Long.parseLong(value);
            Bundle args = new Bundle();
            // putLong unboxes userId, which relies on the argument being non-null as its
            // annotation requires.
            args.putLong("userId", this.userId);
            args.putSerializable("date", this.date);
            args.putLong("userWorkoutId", userWorkoutId);
            this.replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
            return;
        }

        // Default action
        super.selected(action, type, value);
    }

    //
    // Data Source
    //
    private RecentWorkoutsDataSource getAdapter() {
        return (RecentWorkoutsDataSource) this.adapter;
    }

    protected void initDataSource() {
        // The fragment passes itself as both delegates: request and update notifications come back
        // to it, and row taps reach selected.
        this.adapter = new RecentWorkoutsDataSource(this.listView.getContext(), this, this, this.userId, this.date);
        this.listView.setAdapter(this.adapter);
    }

    private class RecentWorkoutsDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Keys for the base adapter's per-request loading, loaded and failed flags, one for each
         * of the two independent fetches.
         */
        private static final int REQUEST_USER = 1;
        private static final int REQUEST_WORKOUTS = 2;

        private Long userId;
        private DateTime date;

        private User user;
        private List<UserWorkout> userWorkouts;

        public RecentWorkoutsDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Long userId, DateTime date) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.userId = userId;
            this.date = date;

            // Request the data after a short delay on the main thread
            Runnable refresh = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The Handler posts to the constructing thread's looper. The 10 ms delay lets the
            // constructor return and initDataSource attach the adapter to listView before the
            // first requests start.
            new Handler().postDelayed(refresh, 10);
        }

        @Override
        public void requestData() {
            // Both requests run at once. Each one returns early while its own request is still
            // loading, so repeated calls never start a duplicate fetch.
            this.requestUser();
            this.requestWorkouts();
        }

        private void requestUser() {
            if (isLoading(REQUEST_USER)) return;
            setLoading(REQUEST_USER);
            // The loaded and failed flags are cleared at the start, so a retry does not carry over
            // the outcome of an earlier attempt.
            clearLoaded(REQUEST_USER);
            clearFailed(REQUEST_USER);
            notifyDelegateRequestStarted("user");

            User.show(this.userId, null, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback<Api.ApiResponse<User>>() {
                        public void onDone(Api.ApiResponse<User> response) {
                            setLoaded(REQUEST_USER);
                            processUserResponse(response.getResult());
                            notifyDelegateDataUpdated("user");
                        }
                    })
                    .fail(new FailCallback<Api.ApiResponse<User>>() {
                        public void onFail(Api.ApiResponse<User> response) {
                            setFailed(REQUEST_USER);
                        }
                    })
                    .always(new AlwaysCallback<Api.ApiResponse<User>, Api.ApiResponse<User>>() {
                        public void onAlways(Promise.State state, Api.ApiResponse<User> resolved, Api.ApiResponse<User> rejected) {
                            // The user request clears its loading flag in the always callback,
                            // while the workouts request clears it in done and fail instead. In
                            // both cases the flag is cleared before the resolved notification
                            // fires.
                            clearLoading(REQUEST_USER);
                            notifyDelegateRequestResolved("user");
                        }
                    });
        }

        private void requestWorkouts() {
            if (isLoading(REQUEST_WORKOUTS)) return;
            setLoading(REQUEST_WORKOUTS);
            clearLoaded(REQUEST_WORKOUTS);
            clearFailed(REQUEST_WORKOUTS);
            notifyDelegateRequestStarted("userWorkouts");

            // Inside this anonymous map subclass, plain this is the map itself, so the adapter's
            // userId is reached through RecentWorkoutsDataSource.this. The per value caps the page
            // at 30 workouts.
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("per", 30);
                    put("user_id", RecentWorkoutsDataSource.this.userId);
                }
            };

            UserWorkout.index(params, Api.HTTPCachePolicy.PriorityFresh)
                    .done(new DoneCallback<Api.ApiResponse<List<UserWorkout>>>() {
                        public void onDone(Api.ApiResponse<List<UserWorkout>> response) {
                            clearLoading(REQUEST_WORKOUTS);
                            setLoaded(REQUEST_WORKOUTS);
                            processUserWorkoutsResponse(response.getResult());
                            notifyDelegateDataUpdated("userWorkouts");
                        }
                    })
                    .fail(new FailCallback<Api.ApiResponse<List<UserWorkout>>>() {
                        public void onFail(Api.ApiResponse<List<UserWorkout>> response) {
                            clearLoading(REQUEST_WORKOUTS);
                            setFailed(REQUEST_WORKOUTS);
                        }
                    })
                    .always(new AlwaysCallback<Api.ApiResponse<List<UserWorkout>>, Api.ApiResponse<List<UserWorkout>>>() {
                        public void onAlways(Promise.State state, Api.ApiResponse<List<UserWorkout>> listApiResponse, Api.ApiResponse<List<UserWorkout>> listApiResponse2) {
                            notifyDelegateRequestResolved("userWorkouts");
                        }
                    });
        }

        private void processUserResponse(User user) {
            this.user = user;
            generateViewModel();
        }

        private void processUserWorkoutsResponse(List<UserWorkout> userWorkouts) {
            this.userWorkouts = userWorkouts;
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Returns without touching sections until the user and at least one workout are
            // present. An empty workout list therefore fires no notifyDataSetChanged.
            if (!canShowData()) return;

            // Everything goes into one section. The section map holds a reference to rows, so the
            // rows added below appear in it.
            sections = new ArrayList<>();
            List<Map<String, Object>> rows = new ArrayList<>();
            sections.add(new HashMap<String, Object>() {
                {
                    put("rows", rows);
                }
            });

            // Each workout becomes one row holding its cell view class, the workout and a tap map.
            // For example, three workouts give one section with three rows.
            for (final UserWorkout userWorkout : userWorkouts) {
                rows.add(new HashMap<String, Object>() {
                    {
                        put("type", FavoriteWorkoutsWorkoutCellView.class);
                        put("userWorkout", userWorkout);
                        put("tap", new HashMap<String, String>() {
                            {
                                put("action", "log");
                                put("type", "workout");
                                // The id is turned into a string here and parsed back to a long in
                                // the fragment's selected.
                                put("value", userWorkout.getUserWorkoutId() + "");
                            }
                        });
                    }
                });
            }
            this.notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // The user is required too, so arriving workouts stay hidden until the user fetch
            // succeeds, and a failed user fetch keeps the list blank.
            return this.user != null
                    && this.userWorkouts != null
                    && this.userWorkouts.size() > 0;
        }
    }
}
