/*
 * Shows the choices for logging a workout on one date for one user: a scheduled workout, a custom
 * one, one from the current plans, a favorite or a recent workout. The inner data source loads the
 * user and their plans, and the events for the selected date. It builds a single section of rows
 * once both the user and the plans are present, and rebuilds it when any of the three arrive. The
 * date picker writes each new date into both the fragment and the data source, which reloads the
 * events. Tapping a row goes through selected(), which opens the matching fragment with the user
 * id and the date in a Bundle.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.DatePicker;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.plans.UserPlansDataSource;
import com.jallafen.android.common.fragments.plans.UserPlansFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.log.LogWorkoutTypesTypeCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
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

public class LogWorkoutTypesFragment extends ContentFragment {

    private static final String TAG = "LogWorkoutTypesFragment";

    @PIArg(required = true) private Long userId;

    @PIView private StickyListHeadersListView listView;

    @PIView private UserMnemonicView userMnemonicView;

    /**
     * Read as the date to log for; setupDatePicker dereferences it, so it must be non-null by the
     * time the picker is set up.
     */
    @PIArg private DateTime selectedDate;

    @PIView private DatePicker datePicker;

    /**
     * Acts as the list adapter, the header adapter and a selection delegate. Its user, plans and
     * events fields are what generateViewModelDebounced turns into rows.
     */
    private class LogWorkoutTypesDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Keys for the base class's loading, loaded and failed flags, so the two requests are
         * tracked separately.
         */
        private static final int REQUEST_USER = 1;
        private static final int REQUEST_USER_PLANS = 2;
        private User user;
        private List<UserPlan> userPlans;
        /**
         * Starts as an empty list so the row builder can call size() before the first events
         * response arrives.
         */
        private List<Event> events;
        /**
         * Copies of the fragment's values that this object uses for its own requests; selectedDate
         * changes only through setSelectedDate.
         */
        private Long userId;
        private DateTime selectedDate;

        public LogWorkoutTypesDataSource(Context context, ScreenDataSourceDelegate screenDataSourceDelegate, SelectionDelegate adapterSelectionDelegate, Long userId) {
            super(context, screenDataSourceDelegate, adapterSelectionDelegate);
            this.userId = userId;
            this.events = new ArrayList<>();
            Runnable requestDataTask = new Runnable() {
                @Override
                public void run() { requestData(); }
            };
            // new Handler() binds to the calling thread's Looper, so the constructor must run on a
            // thread that has one. The delay lets initDataSource call setSelectedDate and attach
            // the adapter before the user and plan requests start.
            new Handler().postDelayed(requestDataTask, 10);// Launch the request right after we return
        }

        /**
         * Every call starts a new events load, even when the date is the same as before.
         */
        public void setSelectedDate(DateTime selectedDate) {
            this.selectedDate = selectedDate;
            refreshEvents();
        }

        /**
         * Returns the live list reference, which refreshEvents replaces rather than changes in
         * place.
         */
        public List getEvents() {
            return this.events;
        }

        @Override
        public void requestData() {
            requestUser();
            requestUserPlans();
        }

        private void requestUser() {

            // A call made while this request is in flight is dropped, not queued.
            if (isLoading(REQUEST_USER)) return;

            setLoading(REQUEST_USER);
            // Resets the result flags so they describe only the attempt that is starting.
            clearLoaded(REQUEST_USER);
            clearFailed(REQUEST_USER);

            notifyDelegateRequestStarted("user");

            User.show(this.userId, null, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback<Api.ApiResponse>() {
                        @Override
                        public void onDone(Api.ApiResponse response) {
                            // In this request the loading flag is cleared only in the always
                            // callback, after the done or fail handler. Delegates told of the
                            // update here still see the request as loading, unlike in
                            // requestUserPlans.
                            setLoaded(REQUEST_USER);
                            processUserResponse((User)response.getResult());
                            notifyDelegateDataUpdated("user");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            setFailed(REQUEST_USER);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            // Runs on success and on failure, so delegates always get a resolved
                            // notice that pairs with the started notice.
                            clearLoading(REQUEST_USER);
                            notifyDelegateRequestResolved("user");
                        }
                    });
        }

        private void requestUserPlans() {

            if (isLoading(REQUEST_USER_PLANS)) return;

            setLoading(REQUEST_USER_PLANS);
            clearLoaded(REQUEST_USER_PLANS);
            clearFailed(REQUEST_USER_PLANS);

            notifyDelegateRequestStarted("userPlans");

            Map<String, Object> params = UserPlansDataSource.apiParamsUserPlans();
            // True when no user id was given or it matches the signed-in user; User.currentUser()
            // is reached only when userId is non-null. Example: userId 42 with signed-in user 42
            // sends the default params; userId 7 adds user_id=7.
            Boolean currentUser = this.userId == null || this.userId.intValue() == User.currentUser().getUserId().intValue();
            if (!currentUser) params.put("user_id", this.userId);

            UserPlan.index(params, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback<Api.ApiResponse>() {
                        @Override
                        public void onDone(Api.ApiResponse response) {
                            // The loading flag is cleared before processing, so a rebuild
                            // triggered here already sees the request as finished.
                            clearLoading(REQUEST_USER_PLANS);
                            setLoaded(REQUEST_USER_PLANS);
                            // Unchecked cast; the response result is taken to be a List of
                            // UserPlan.
                            processUserPlansResponse((List<UserPlan>)response.getResult());
                            notifyDelegateDataUpdated("userPlans");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            clearLoading(REQUEST_USER_PLANS);
                            setFailed(REQUEST_USER_PLANS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            notifyDelegateRequestResolved("userPlans");
                        }
                    });
        }

        /**
         * Each response stores its data and asks for a rebuild; the rebuild does nothing until the
         * other response has also arrived.
         */
        private void processUserResponse(User user) {
            this.user = user;
            generateViewModel();
        }

        private void processUserPlansResponse(List<UserPlan> userPlans) {
            this.userPlans = userPlans;
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {

            // Events are not part of this check, so rows can first be built with an empty events
            // list and rebuilt when the events arrive.
            if (!canShowData()) return;

            // Sections are replaced on every build rather than patched, so repeated rebuilds don't
            // duplicate rows.
            this.sections = new ArrayList<Map<String, Object>>();
            final List rows = new ArrayList<Map<String, Object>>();

            // With 0 events the subtitle says there are none and showArrow is false; with 3 events
            // it asks the user to pick one.
            final String scheduledSubtitle;
            if (this.events.size() > 0) {
                scheduledSubtitle = "Select a scheduled workout";
            } else {
                scheduledSubtitle = "There are no scheduled workouts";
            }

            // This row is added on every build, even with no events; selected() ignores a tap on
            // it while the list is empty.
            rows.add(new HashMap<String, Object>() {{
                put("type", LogWorkoutTypesTypeCellView.class);
                put("title", "Scheduled Workout");
                put("subtitle", scheduledSubtitle);
                put("showArrow", events.size() > 0);
                put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.ScheduledWorkout);
            }});

            // The custom row depends only on a global setting, not on the user being viewed.
            if (Settings.getInstance().getAllowLoggingCustomWorkouts()) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", LogWorkoutTypesTypeCellView.class);
                    put("title", "Custom Workout");
                    put("subtitle", "Create your own workout");
                    put("showArrow", true);
                    put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CustomWorkout);
                }});
            }

            // userPlans is non-null here because canShowData checked it; an empty plan list drops
            // this row.
            if (this.userPlans.size() > 0) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", LogWorkoutTypesTypeCellView.class);
                    put("title", "A Workout from Current Plan(s)");
                    put("subtitle", "Select a different workout from the current workout plan(s) you're on");
                    put("showArrow", true);
                    put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CurrentPlanWorkout);
                }});
            }

            // Hidden only when trainer mode is on and the signed-in user is a trainer. Example:
            // trainer mode on with a non-trainer user still shows the row.
            if (!(Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer())) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", LogWorkoutTypesTypeCellView.class);
                    put("title", "Favorite Workout");
                    put("subtitle", "Select a workout from your favorite workouts");
                    put("showArrow", true);
                    put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.FavoriteWorkout);
                }});
            }

            rows.add(new HashMap<String, Object>() {{
                put("type", LogWorkoutTypesTypeCellView.class);
                put("title", "Recent Workout");
                put("subtitle", "Select a workout from your recent workouts");
                put("showArrow", true);
                put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.RecentWorkout);
            }});

            // One section holds every row; the keys type, title, subtitle, showArrow and id are
            // what the cells receive.
            this.sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});

            // Tells the list to re-read the new sections.
            this.notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            return this.user != null && this.userPlans != null;
        }

        private void refreshEvents() {
            // Loads the events for this user on the current selectedDate, then rebuilds the rows
            // so the scheduled row's subtitle and arrow match the new count.
            ScheduledWorkoutsDataSource.loadEventsWithUserId(this.userId, this.selectedDate)
                    .done(new DoneCallback<Api.ApiResponse>() {
                        @Override
                        public void onDone(Api.ApiResponse response) {
                            // Swaps in a new list; callers that kept the previous reference from
                            // getEvents still see the old contents.
                            events = (List<Event>) response.getResult();
                            generateViewModel();
                        }
                    })
                    .fail(new FailCallback() {
                        // On failure the events keep their previous value, which is the initial
                        // empty list if no load has succeeded yet.
                        @Override
                        public void onFail(Object rejection) {

                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the flag is already set when the base class's onCreate
        // runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Set after super.onCreate; getString needs the fragment to be attached to a context.
        this.mLayout = R.layout.fragment_log_workout_types;
        this.mTitle = getString(R.string.log_workout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.emptyTextView.setText(R.string.no_workout_plans_found);

        // Add adapter to list if it already exists
        if (this.adapter != null && this.adapter.canShowData()) {
            // When coming back to this screen the view is rebuilt but the adapter is kept, so the
            // loaded data is shown again with no new requests.
            this.listView.setAdapter((StickyListHeadersAdapter)this.adapter);
            updateMainUi();
        } else {
            // An adapter that exists but can't show data yet is replaced, which starts a new set
            // of requests.
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();
        // Records a screen view in the tag manager data layer and leaves a breadcrumb in the crash
        // logs under the fragment's tag.
        TagManager.getInstance(getContext())
                .getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the drawer is open the menu item clicks are not wired up.
        if (getMainActivity().isDrawerOpen()) return;

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @PIMethod
    private void setupDatePicker(DatePicker datePicker) {
        // Joda months run from 1 to 12 and DatePicker months from 0 to 11, hence the -1 here and
        // the +1 below. Example: a March date (3) starts the picker at month 2.
        datePicker.init(this.selectedDate.getYear(), this.selectedDate.getMonthOfYear()-1, this.selectedDate.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Sets year, then month, then day, so a day that a middle step clamped is always
                // overwritten by the picked day. The new date is stored in the fragment for
                // navigation and passed to the data source, which reloads the events.
                selectedDate = DateUtils.getLenientDay().withYear(year).withMonthOfYear(monthOfYear+1).withDayOfMonth(dayOfMonth);
                ((LogWorkoutTypesDataSource)adapter).setSelectedDate(selectedDate);
            }
        });
    }

    @Override
    protected void updateMainUi() {
        // The user header is refreshed only once the data source holds both the user and the
        // plans, so getAdapter().user is non-null there.
        super.updateMainUi();
        // User
        if (this.adapter != null && this.adapter.canShowData()) {
            updateUserUi();
        }
    }

    protected void updateUserUi() {
        // Same current-user rule as requestUserPlans: the user view is hidden when logging for
        // oneself and shown when logging for someone else.
        Boolean currentUser = this.userId == null || this.userId.intValue() == User.currentUser().getUserId().intValue();
        this.userMnemonicView.setVisibility(currentUser ? View.GONE : View.VISIBLE);

        this.userMnemonicView.setUser(getAdapter().user);
    }

    @Override
    public void selected(String eventName, String eventContext, String elementId) {

        if (eventName.equals("view") && eventContext.equals("type") && elementId.equals(""+LogWorkoutTypesTypeCellView.WorkoutTypeChoice.ScheduledWorkout)) {
            List<Event> events = ((LogWorkoutTypesDataSource)this.adapter).getEvents();
            // With no events loaded, tapping the scheduled row does nothing here.
            if (events != null && events.size() > 0) {
                Bundle args = new Bundle();
                // putLong unboxes userId, so this path needs a non-null id.
                args.putLong("userId", this.userId);
                args.putSerializable("date", this.selectedDate);
                replaceFragment(ScheduledWorkoutsFragment.class, args, true, getString(R.string.tag_scheduled_workouts));
            }
        }

        if (eventName.equals("view") && eventContext.equals("type") && elementId.equals(""+LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CustomWorkout)) {
            // The new form is pre-filled with the user, the date and a default name, and is handed
            // to the log screen.
            UserWorkoutFormObject workoutFormObject = new UserWorkoutFormObject(this.userId, this.selectedDate, "Custom Workout");
            Bundle args = new Bundle();
            args.putLong("userId", this.userId);
            args.putSerializable("date", this.selectedDate);
            args.putSerializable("workoutForm", workoutFormObject);
            replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
        }

        if (eventName.equals("view") && eventContext.equals("type") && elementId.equals(""+LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CurrentPlanWorkout)) {
            Bundle args = new Bundle();
            // Opens the plans list in its compact mode with a back control, for picking a workout
            // from a plan.
            args.putBoolean("ShowBack", true);
            args.putLong("userId", this.userId);
            args.putSerializable("date", this.selectedDate);
            args.putLong("displayMode", UserPlansFragment.USER_PLANS_DISPLAY_MODE_COMPACT);
            replaceFragment(UserPlansFragment.class, args, true, getString(R.string.tag_user_plans));
        }

        if (eventName.equals("view") && eventContext.equals("type") && elementId.equals(""+LogWorkoutTypesTypeCellView.WorkoutTypeChoice.FavoriteWorkout)) {
            Bundle args = new Bundle();
            args.putLong("userId", this.userId);
            args.putSerializable("date", this.selectedDate);
            replaceFragment(FavoriteWorkoutsFragment.class, args, true, getString(R.string.tag_favorite_workouts));
        }

        if (eventName.equals("view") && eventContext.equals("type") && elementId.equals(""+LogWorkoutTypesTypeCellView.WorkoutTypeChoice.RecentWorkout)) {
            Bundle args = new Bundle();
            args.putLong("userId", this.userId);
            args.putSerializable("date", this.selectedDate);
            replaceFragment(RecentWorkoutsFragment.class, args, true, getString(R.string.tag_recent_workouts));
        }

        // The base class's selection handling runs after any navigation above, for every event.
        super.selected(eventName, eventContext, elementId);
    }

    /**
     * Casts the shared adapter field; valid only after initDataSource has set it.
     */
    private LogWorkoutTypesDataSource getAdapter() {
        return (LogWorkoutTypesDataSource)this.adapter;
    }

    protected void initDataSource() {
        // The constructor only schedules the user and plan requests. setSelectedDate on the next
        // line starts the events load at once, before the list gets the adapter.
        this.adapter = new LogWorkoutTypesDataSource(this.listView.getContext(), this, this, this.userId);
        ((LogWorkoutTypesDataSource)this.adapter).setSelectedDate(this.selectedDate);
        this.listView.setAdapter((StickyListHeadersAdapter)this.adapter);
    }
}
