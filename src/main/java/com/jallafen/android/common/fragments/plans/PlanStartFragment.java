/*
 * Runs the screen where a user starts a workout plan by choosing workout days, rep maxes, a first
 * workout, a start date, reminders and which of their current plans to keep. The inner adapter
 * fetches the plan and the user's existing plans side by side. The plan response then triggers
 * exercise fetches for its rep-max exercises, and the user-plans response triggers a fetch of each
 * of those plans. The row views are built only once all four results are in. When the submit row
 * reports "pressed/button/submit", the fragment reads the choices back from the adapter's rows,
 * checks them and posts a new user plan. It then looks up today's logger events so it can offer to
 * start a scheduled workout.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.PlanStartDateView;
import com.jallafen.android.common.views.PlanStartDaysView;
import com.jallafen.android.common.views.PlanStartPlanView;
import com.jallafen.android.common.views.PlanStartReminderView;
import com.jallafen.android.common.views.PlanStartRepsHeaderView;
import com.jallafen.android.common.views.PlanStartRepsItemView;
import com.jallafen.android.common.views.PlanStartSubmitView;
import com.jallafen.android.common.views.PlanStartWarningView;
import com.jallafen.android.common.views.PlanStartWorkoutView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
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
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Acts as both the data-source delegate and the selection delegate of its own adapter, so load
 * progress and row taps from the adapter come back into the overrides below.
 */
public class PlanStartFragment extends ContentFragment {

    private static final String TAG = "PlanStartFragment";

    @PIArg
    Object planIdOrSlug;

    @PIView
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // own onCreate.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_start_plan;
        mTitle = getString(R.string.set_workout_days);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.emptyTextView.setText(Settings.getInstance().getI18n().format("No %{workout plan.other} Found"));
        updateMainUi();

        // The adapter does not load in its constructor call itself; it posts its first request 10
        // ms later, so the delegate callbacks below arrive after setAdapter has run.
        adapter = new PlanStartAdapter(
                listView.getContext(),
                this,
                this,
                this.planIdOrSlug);

        listView.setAdapter(adapter);
    }

    @Override
    public void actionBarForFragment(final boolean show) {
        super.actionBarForFragment(show);
        // Hiding the action bar also hides the bottom navigation, leaving the back caret in the
        // toolbar as the way out.
        if (!show) {
            // hide the navigation buttons
            getMainActivity().hideBottomBar();
            // show the back button in the toolbar
            showBackCaret();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated on every resume so the bottom bar stays hidden after returning from another
        // screen, and each visit is logged as a screen view named by TAG.
        getMainActivity().hideBottomBar();
        showBackCaret();

        //GTM
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        //Crash
        FirebaseCrashlytics.getInstance().log(TAG);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void selected(String action, String type, String value) {
        // Only the submit button starts the plan; every other selection, including those the
        // adapter forwards, is passed up unchanged.
        if (action.equals("pressed") && type.equals("button") && value.equals("submit")) {
            startPlan();
        } else {
            super.notifySelectionDelegate(action, type, value);
        }
    }

    @Override
    public void didStartRequest(ScreenDataSourceAdapter adapter, String tag) {
        // Ignores callbacks from any other adapter and those arriving before the content panel
        // view exists.
        if (adapter == this.adapter && this.contentPanelView != null) {
            updateMainUi();
        }
    }

    @Override
    public void didResolveRequest(ScreenDataSourceAdapter adapter, String tag) {
        // A request can resolve after the fragment has left its activity; refreshing the UI then
        // would touch a detached fragment.
        if (this.getActivity() == null) {
            return;
        }

        if (adapter == this.adapter && this.contentPanelView != null) {
            updateMainUi();
        }
    }

    @Override
    public void didUpdateData(ScreenDataSourceAdapter adapter, String tag) {
        if (adapter == this.adapter && this.contentPanelView != null) {
            updateMainUi();
        }
    }

    private void startPlan() {
        PlanStartAdapter adapter = (PlanStartAdapter)this.adapter;

        // These read from the adapter's row views, which exist only after
        // generateViewModelDebounced has run; that method also creates the submit row, so a submit
        // press implies they are set.
        List<String> workoutDays = adapter.selectedDays();
        Long planWorkoutId = adapter.getSelectedWorkoutId();
        String startedAt = adapter.getSelectedDate();
        Boolean setWorkoutReminders = adapter.getReminderSelection();
        List<Long> keepUserPlanIds = adapter.getKeepUserPlanIds();

        // At least one workout day is required; the request is never sent without it.
        if (workoutDays.isEmpty()) {
            String result = getString(R.string.workout_days_empty_error);
            Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            return;
        }

        // extractMaxReps seeds every entry with 0, so any rep max still below 1 when the user
        // submits stops the request with a toast.
        Map<String, Integer> maxReps = adapter.getMaxReps();
        for (String key : maxReps.keySet()) {
            Integer value = maxReps.get(key);
            if (value < 1) {
                String result = getString(R.string.workout_reps_empty_error);
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Builds the body as {"user_plan": {...}, "workout_reminders": bool}; rep_maxes keys look
        // like "42_5" for exercise 42 at count "5".
        Long workoutPlanId = adapter.getPlan().getPlanId();
        JSONObject userPlanParams = new JSONObject();
        userPlanParams.put("workout_plan_id", workoutPlanId);
        userPlanParams.put("initial_plan_workout_id", planWorkoutId);
        userPlanParams.put("workout_days", DateUtils.getDaysArray(workoutDays));

        // Empty days are included only for the default schedule type; any other type sends
        // include_empty false.
        if (adapter.selectedScheduleType() == PlanStartDaysView.PlanScheduleType.defaultType) {
            userPlanParams.put("include_empty", true);
        } else {
            userPlanParams.put("include_empty", false);
        }

        // started_at, rep_maxes and keep_plan_ids are left out of the body when they have no
        // value, rather than sent empty.
        if (startedAt != null) {
            userPlanParams.put("started_at", startedAt);
        }
        if (maxReps != null && maxReps.size() > 0) {
            userPlanParams.put("rep_maxes", maxReps);
        }
        if (keepUserPlanIds != null && keepUserPlanIds.size() > 0) {
            userPlanParams.put("keep_plan_ids", keepUserPlanIds);
        }

        JSONObject params = new JSONObject();
        params.put("user_plan", userPlanParams);
        params.put("workout_reminders", setWorkoutReminders);

        Log.i(TAG, "params: " + params);

        // The list is disabled while the request runs so selections can't change or be resubmitted
        // mid-flight; the always callback re-enables it.
        setShowLoad(true);
        this.listView.setEnabled(false);

        // Once the user plan is created, the pipe fetches today's events with the "logger"
        // affinity, bypassing cached data. The window runs from the local date's midnight to the
        // next midnight, both taken in UTC; for example, a local date of the 10th queries 10th
        // 00:00Z to 11th 00:00Z.
        UserPlan.create(params).then(new DonePipe() {
            @Override
            public Promise pipeDone(Object resolve) {
                LocalDate startDate = LocalDate.now();
                LocalDate endDate = startDate.plusDays(1);
                Map<String, Object> params2 = new HashMap() {{
                    put("start", startDate.toDateTimeAtStartOfDay(DateTimeZone.UTC));
                    put("end", endDate.toDateTimeAtStartOfDay(DateTimeZone.UTC));
                    put("affinity", "logger");
                }};
                return Event.index(params2, Api.HTTPCachePolicy.PriorityFresh);
            }
        }).done(new DoneCallback() {
            @Override
            public void onDone(Object resolve) {
                // Prevent exception on back navigation.
                if (getMainActivity() == null) {
                    return;
                }

                // Looks for the first event today whose plan workout belongs to the plan just
                // started; events without a plan workout id are skipped.
                Long workoutId = null;
                List<Long> planWorkoutIds = new ArrayList<>();
                for (PlanWorkout planWorkout : adapter.getPlan().getWorkouts()) {
                    planWorkoutIds.add(planWorkout.getPlanWorkoutId());
                }

                Api.ApiResponse apiResponse = (Api.ApiResponse)resolve;
                List<Event> events = (List<Event>)apiResponse.getResult();

                for (Event event : events) {
                    if (event.planWorkoutId() == null) {
                        continue;
                    }

                    if (planWorkoutIds.contains(event.planWorkoutId())) {
                        workoutId = event.planWorkoutId();
                        break;
                    }
                }

                // With a matching event, the user is offered to log it now. The positive button
                // replaces the whole back stack with the log-workout screen for the current user,
                // the current time and that plan workout; any other button goes home.
                if (workoutId != null) {
                    final Long planWorkoutId = workoutId;
                    String planName = Settings.getInstance().getI18n().format("%{plan.one} started.");
                    String planSuggestion = Settings.getInstance().getI18n().format("You have a scheduled workout. Would you like to start this workout now?");

                    getMainActivity().getDialogModule().makeQuestion(planSuggestion, planName, getString(R.string.alert_do_it_now), getString(R.string.alert_later),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        Bundle bundle = new Bundle();
                                        bundle.putLong("userId", User.currentUser().getUserId());
                                        bundle.putSerializable("date", new DateTime());
                                        bundle.putLong("planWorkoutId", planWorkoutId);
                                        clearStackAndReplaceFragment(LogWorkoutFragment.class, bundle, false, getString(R.string.tag_log_workout));
                                    } else {
                                        showHomeScreen();
                                    }
                                }
                            }
                    );
                } else {
                    // With no matching event today, a single-button congratulation dialog is shown
                    // and any click goes to the home screen.
                    String planName = Settings.getInstance().getI18n().format("%{plan.one} started.");
                    getMainActivity().getDialogModule().makeQuestion(planName, "Congratulations!", getString(R.string.alert_ok), (String) null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showHomeScreen();
                                }
                            }
                    );
                }

            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                // Prevent exception on back navigation.
                if (getMainActivity() == null) {
                    return;
                }

                // The piped promise also rejects when the event lookup fails, so this message can
                // appear even after UserPlan.create has succeeded.
                String message = Settings.getInstance().getI18n().format("There was a problem starting this %{workout plan.one}.");
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Prevent exception on back navigation.
                if (getMainActivity() == null) {
                    return;
                }

                // Runs after both success and failure, undoing the loading state set before the
                // request.
                setShowLoad(false);
                listView.setEnabled(true);
            }
        });
    }

    /************************************
     * Plan Start Adapter
     ************************************/
    private class PlanStartAdapter extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Distinct powers of two, so the base class's loading, loaded and failed flags for each
         * request can be set and cleared independently.
         */
        private static final int REQUEST_PLAN      = 1;
        private static final int REQUEST_USER_PLANS = 2;
        private static final int REQUEST_PLANS        = 4;
        private static final int REQUEST_EXERCISES = 8;

        /**
         * Passed to Plan.show as given; the plan may be looked up by numeric id or slug.
         */
        private Object planIdOrSlug;
        private Plan plan;
        private List<UserPlan> userPlans;
        /**
         * Plans behind the user's existing user plans, keyed by plan id; used to label the
         * keep/replace rows.
         */
        private Map<Long, Plan> workoutPlans;
        /**
         * Rep-max exercises keyed by exercise id; an empty map means the plan has none, while null
         * means they are still loading.
         */
        private Map<Long, Exercise> repMaxExercises;
        /**
         * Ids toggled on and off by the existing-plan rows; it lives in the adapter, so it
         * survives view-model rebuilds and is sent as keep_plan_ids.
         */
        private List<Long> keepUserPlanIds = new ArrayList<>();
        /**
         * Set when requestData starts and cleared in the always callback of the combined plans
         * request, so a second requestData is ignored until that chain finishes.
         */
        private boolean isLoadingData;

        protected PlanStartDaysView daysView;
        protected PlanStartWorkoutView workoutView;
        protected PlanStartDateView dateView;
        protected PlanStartRepsHeaderView repsView;
        protected PlanStartReminderView reminderView;
        protected PlanStartSubmitView submitView;
        protected PlanStartWarningView warningView;

        /**
         * One map per distinct exercise and count pair with keys id, name, count and value; each
         * reps item row gets its own map, and getMaxReps reads the value key back at submit.
         */
        private List<Map> mMaxReps;

        /**
         * Pre-built row views in display order; getView returns these instances directly, so rows
         * are never recycled.
         */
        protected List<View> views;

        public PlanStartAdapter(Context context,
                                ScreenDataSourceDelegate delegate,
                                SelectionDelegate selectionDelegate,
                                Object planIdOrSlug) {
            super(context, delegate, selectionDelegate);
            this.planIdOrSlug = planIdOrSlug;
            // Start loading data shortly after construction.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The no-argument Handler posts to the looper of the constructing thread, so
            // requestData runs there after the constructor has returned.
            handler.postDelayed(runnable, 10);
        }

        public Plan getPlan() {
            return plan;
        }

        /* Requests Logic */
        @Override
        public void requestData() {
            if (isLoadingData) {
                return;
            }
            isLoadingData = true;
            // The two requests run in parallel; each response starts its dependent request
            // (exercises after the plan, plans after the user plans).
            requestPlan();
            requestUserPlans();
        }

        /* Plan Logic */
        private void requestPlan() {
            // A request already in flight is not duplicated.
            if (isLoading(REQUEST_PLAN)) {
                return;
            }

            // Stale loaded and failed marks are cleared before the started notification, which
            // makes the fragment refresh its UI.
            setLoading(REQUEST_PLAN);
            clearLoaded(REQUEST_PLAN);
            clearFailed(REQUEST_PLAN);
            notifyDelegateRequestStarted("plan");

            Map<String, Object> params = PlanDataSource.apiParamsPlanSummary();
            Plan.show(this.planIdOrSlug, params, Api.HTTPCachePolicy.XOR).done(new DoneCallback() {
                @Override
                public void onDone(Object resolve) {
                    // Flags are updated before processing because processPlanResponse immediately
                    // starts the exercise request and may rebuild the view model.
                    PlanStartAdapter.this.clearLoading(REQUEST_PLAN);
                    PlanStartAdapter.this.setLoaded(REQUEST_PLAN);

                    Api.ApiResponse apiResponse = (Api.ApiResponse)resolve;
                    Plan plan = (Plan)apiResponse.getResult();
                    processPlanResponse(plan);
                    PlanStartAdapter.this.notifyDelegateDataUpdated("plan");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    PlanStartAdapter.this.clearLoading(REQUEST_PLAN);
                    PlanStartAdapter.this.setFailed(REQUEST_PLAN);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    // Resolution is reported after both success and failure, so the fragment
                    // refreshes its UI either way.
                    PlanStartAdapter.this.notifyDelegateRequestResolved("plan");
                }
            });
        }

        /* User Plans Logic */
        private void requestUserPlans() {
            if (isLoading(REQUEST_USER_PLANS)) {
                return;
            }

            setLoading(REQUEST_USER_PLANS);
            clearLoaded(REQUEST_USER_PLANS);
            clearFailed(REQUEST_USER_PLANS);
            notifyDelegateRequestStarted("userPlans");

            Map<String, Object> params = UserPlansDataSource.apiParamsUserPlans();
            // Existing user plans are always fetched with the fresh-priority policy, unlike the
            // plan summary.
            UserPlan.index(params, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object resolve) {
                    PlanStartAdapter.this.clearLoading(REQUEST_USER_PLANS);
                    PlanStartAdapter.this.setLoaded(REQUEST_USER_PLANS);

                    Api.ApiResponse apiResponse = (Api.ApiResponse)resolve;
                    List<UserPlan> userPlans = (List<UserPlan>)apiResponse.getResult();
                    processUserPlansResponse(userPlans);
                    PlanStartAdapter.this.notifyDelegateDataUpdated("userPlans");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    PlanStartAdapter.this.clearLoading(REQUEST_USER_PLANS);
                    PlanStartAdapter.this.setFailed(REQUEST_USER_PLANS);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    PlanStartAdapter.this.notifyDelegateRequestResolved("userPlans");
                }
            });
        }

        /* Plans Logic */
        private void requestPlans() {
            if (isLoading(REQUEST_PLANS)) {
                return;
            }

            // Collections2.transform gives a lazy view of userPlans, one id per user plan; two
            // user plans on the same workout plan produce two fetches of it, later merged by the
            // map.
            Collection<Long> ids = Collections2.transform(userPlans, new com.google.common.base.Function<UserPlan, Long>() {
                @Override
                public Long apply(final UserPlan userPlan) {
                    return userPlan.getWorkoutPlanId();
                }
            });

            // With no existing plans, an empty map is stored directly, so canShowData can become
            // true without any network call.
            if (ids == null || ids.size() < 1) {
                processPlansResponse(new ArrayList<Plan>());
                return;
            }

            List<Promise> promises = new ArrayList<>();

            final Map<String, Object> params = PlanDataSource.apiParamsPlanSummary();

            // All plan fetches start at once; the loading flag is set only after they are created.
            for (Long planId : ids) {
                Promise promise = Plan.show(planId, params, Api.HTTPCachePolicy.XOR);
                promises.add(promise);
            }

            setLoading(REQUEST_PLANS);
            clearLoaded(REQUEST_PLANS);
            clearFailed(REQUEST_PLANS);
            notifyDelegateRequestStarted("plans");

            DeferredManager manager = new DefaultDeferredManager();
            // The combined promise resolves when every fetch has succeeded and rejects if any one
            // fails; results come back in the order of the promises array.
            manager.when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults results) {
                    try {
                        PlanStartAdapter.this.clearLoading(REQUEST_PLANS);
                        PlanStartAdapter.this.setLoaded(REQUEST_PLANS);

                        List<Plan> plans = new ArrayList<>();
                        for (OneResult result : results) {
                            Api.ApiResponse ar = (Api.ApiResponse)result.getResult();
                            plans.add((Plan)ar.getResult());
                        }

                        processPlansResponse(plans);
                        PlanStartAdapter.this.notifyDelegateDataUpdated("plans");
                    } catch (Exception e) {
                        String stackTrace = Log.getStackTraceString(e);
                        Log.e("ScreenDataSourceAdapter",e.getMessage());
                        Log.e("ScreenDataSourceAdapter",stackTrace);
                        FirebaseCrashlytics.getInstance().log("" + e.getMessage());
                        FirebaseCrashlytics.getInstance().log(stackTrace);

                        FirebaseCrashlytics.getInstance().recordException(new Error("ScreenDataSourceAdapter"));
                    }
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    PlanStartAdapter.this.clearLoading(REQUEST_PLANS);
                    PlanStartAdapter.this.setFailed(REQUEST_PLANS);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolve, Object reject) {
                    // This is where requestData becomes callable again, whether the plan fetches
                    // succeeded or failed.
                    PlanStartAdapter.this.isLoadingData = false;
                    PlanStartAdapter.this.notifyDelegateRequestResolved("plans");
                }
            });
        }

        /* Exercises Logic */
        private void requestExercises(List<Long> repMaxExerciseIds) {

            // Called from processPlanResponse, so a plan response arriving while exercises are
            // still loading does not start a second batch.
            if (isLoading(REQUEST_EXERCISES)) {
                return;
            }

            // An empty id list goes straight to processExercisesResponse(null), which stores an
            // empty map and lets canShowData pass.
            if (repMaxExerciseIds.size() < 1) {
                processExercisesResponse(null);
                return;
            }

            List<Promise> promises = new ArrayList<>();

            for (Long exerciseId : repMaxExerciseIds) {
                Promise promise = Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR);
                promises.add(promise);
            }

            setLoading(REQUEST_EXERCISES);
            clearLoaded(REQUEST_EXERCISES);
            clearFailed(REQUEST_EXERCISES);
            notifyDelegateRequestStarted("exercises");

            DeferredManager manager = new DefaultDeferredManager();
            // Unlike the plans request, flags are set only after every result is unpacked, so an
            // unpacking error leaves REQUEST_EXERCISES not marked loaded.
            manager.when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults results) {
                    try {
                        List<Exercise> repMaxExercises = new ArrayList<>();
                        for (OneResult result : results) {
                            Api.ApiResponse ar = (Api.ApiResponse)result.getResult();
                            repMaxExercises.add((Exercise)ar.getResult());
                        }

                        PlanStartAdapter.this.clearLoading(REQUEST_EXERCISES);
                        PlanStartAdapter.this.setLoaded(REQUEST_EXERCISES);

                        processExercisesResponse(repMaxExercises);

                        notifyDelegateDataUpdated("exercises");
                    } catch (Exception e) {
                        String stackTrace = Log.getStackTraceString(e);
                        Log.e("ScreenDataSourceAdapter",e.getMessage());
                        Log.e("ScreenDataSourceAdapter",stackTrace);
                        FirebaseCrashlytics.getInstance().log("" + e.getMessage());
                        FirebaseCrashlytics.getInstance().log(stackTrace);

                        FirebaseCrashlytics.getInstance().recordException(new Error("ScreenDataSourceAdapter"));
                    }
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    // The loading flag for this request is cleared in the always callback, which
                    // covers this failure path as well.
                    PlanStartAdapter.this.setFailed(REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolve, Object reject) {
                    PlanStartAdapter.this.clearLoading(REQUEST_EXERCISES);
                    PlanStartAdapter.this.notifyDelegateRequestResolved("exercises");
                }
            });
        }

        /**
         * Collects the exercise id of every block exercise with a non-zero rep-max id and a
         * rep-max count, duplicates included. extractMaxReps instead requires an id of at least 1,
         * so a negative id is fetched here but never shown as a row.
         */
        private void processPlanResponse(Plan plan) {
            this.plan = plan;
            List<Long> repMaxExerciseIds = new ArrayList<>();

            for (PlanWorkout planWorkout : this.plan.getWorkouts()) {
                for (PlanWorkoutBlock block : planWorkout.getBlocks()) {
                    for (PlanWorkoutBlockExercise exercise : block.getExercises()) {
                        Long exerciseId = exercise.getRepMaxExerciseId();
                        String repeatCount = exercise.getRepMaxCount();
                        if ( exerciseId != 0 && repeatCount != null) {
                            repMaxExerciseIds.add(exerciseId);
                        }
                    }
                }
            }

            requestExercises(repMaxExerciseIds);
        }

        /**
         * Storing the list before requesting plans matters: requestPlans reads this.userPlans, and
         * generateViewModelDebounced reads it again to build the warning rows.
         */
        private void processUserPlansResponse(List<UserPlan> userPlans) {
            this.userPlans = userPlans;

            this.requestPlans();
        }

        /**
         * A fresh map replaces the old one, keyed by plan id; the rebuild that follows shows
         * nothing until all four fields are present.
         */
        private void processPlansResponse(List<Plan> plans) {
            this.workoutPlans = new HashMap<>();
            for (Plan p : plans) {
                this.workoutPlans.put(p.getPlanId(), p);
            }

            this.generateViewModel();
        }

        private void processExercisesResponse(List<Exercise> repMaxExercises) {
            this.repMaxExercises = new HashMap<>();
            // null means the plan has no rep max exercises
            if (repMaxExercises != null) {
                for (Exercise e : repMaxExercises) {
                    this.repMaxExercises.put(e.getExerciseId(), e);
                }
            }
            this.generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Does nothing until the plan, the user plans, their plans and the rep-max exercises
            // are all loaded and a context is available.
            if (!canShowData() || this.getContext() == null) {
                return;
            }

            // Rows in order: days, then a reps header and one item per rep max (only if any),
            // workout, date, reminder, then a warning and one row per existing user plan (only if
            // any), then submit. For example, 2 rep maxes and 1 existing plan give
            // 1+1+2+1+1+1+1+1+1 = 10 rows.
            mMaxReps = extractMaxReps();
            views = new ArrayList<>();

            // All row views are recreated on each rebuild, so choices held inside the old views
            // are not carried over.
            daysView = new PlanStartDaysView(getContext(), plan);
            views.add(daysView);

            if (mMaxReps.size() > 0) {
                PlanStartRepsHeaderView headerView = new PlanStartRepsHeaderView((getContext()), plan);
                views.add(headerView);
                for (Map maxRep : mMaxReps) {
                    PlanStartRepsItemView itemView = new PlanStartRepsItemView((getContext()), maxRep);
                    views.add(itemView);
                }
            }

            workoutView = new PlanStartWorkoutView(getContext(), plan);
            views.add(workoutView);

            dateView = new PlanStartDateView(getContext(), plan);
            views.add(dateView);

            reminderView = new PlanStartReminderView(getContext(), plan);
            views.add(reminderView);

            if (userPlans.size() > 0) {
                warningView = new PlanStartWarningView(getContext(), plan);
                views.add(warningView);

                for (UserPlan userPlan : userPlans) {
                    // The lookup returns null when no fetched plan has this user plan's workout
                    // plan id.
                    Plan workoutPlan = workoutPlans.get(userPlan.getWorkoutPlanId());
                    PlanStartPlanView planView = new PlanStartPlanView(getContext(), userPlan, workoutPlan, this);
                    views.add(planView);
                }
            }

            submitView = new PlanStartSubmitView(getContext(), plan, this);
            views.add(submitView);

            this.notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // An empty user-plans list or an empty exercise map still counts as loaded; only null
            // means not yet loaded.
            return this.plan != null && this.userPlans != null && this.workoutPlans != null && this.repMaxExercises != null;
        }

        @Override
        public int getCount() {
            // views can still be null before the first rebuild even when all data is present,
            // hence the extra check.
            if (!canShowData() || views == null) {
                return 0;
            }
            return views.size();
        }

        @Override
        public Object getItem(int i) {
            // Every position reports the plan as its item; the rows carry their own data.
            return plan;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Positions past the end return null; otherwise the prebuilt view is returned and the
            // convertView argument is ignored.
            if (i >= views.size()) {
                return null;
            }
            View v = views.get(i);
            return v;
        }

        @Override
        public void selected(String action, String type, String value) {
            // A plan row's toggle sends its plan id as a decimal string; each toggle flips that id
            // in or out of keepUserPlanIds.
            if (action.equals("toggle") && type.equals("plan")) {
                Long planId  = new Long(value);

                if (this.keepUserPlanIds.contains(planId)) {
                    // planId is a Long, so this resolves to remove(Object) and removes the id by
                    // value, not by index.
                    this.keepUserPlanIds.remove(planId);
                } else {
                    this.keepUserPlanIds.add(planId);
                }
            } else {
                super.notifySelectionDelegate(action, type, value);
            }
        }

        /* overrides */
        @Override
        public Boolean isLoading() {
            // Reports the adapter-wide flag covering the whole chain, not any single request's
            // loading bit.
            return isLoadingData;
        }

        public PlanStartDaysView.PlanScheduleType selectedScheduleType() {
            return this.daysView.selectedScheduleType();
        }

        public List<String> selectedDays() {
            return this.daysView.selectedDays();
        }

        public Map<String, Integer> getMaxReps() {
            Map<String, Integer> out = new HashMap<>();

            for (Map r : mMaxReps) {
                // Keys combine the exercise id and count the same way extractMaxReps does, so
                // exercise 42 at count "5" becomes "42_5"; each map contributes exactly one entry.
                String key = r.get("id") + "_" + r.get("count");
                out.put(key, (Integer)r.get("value"));
            }

            return out;
        }

        public Long getSelectedWorkoutId() {
            return this.workoutView.getSelectedWorkoutId();
        }

        public String getSelectedDate() {
            return this.dateView.getSelectedDate();
        }

        public Boolean getReminderSelection() {
            return this.reminderView.getSelection();
        }

        public List<Long> getKeepUserPlanIds() {
            return this.keepUserPlanIds;
        }

        /**
         * Flattens every block exercise of every workout, keeps those with a rep-max id of at
         * least 1, a count, and a fetched exercise, and keeps one map per id_count key. A later
         * exercise with the same key replaces the earlier map, and row order follows HashMap
         * iteration, not the plan's order.
         */
        private List extractMaxReps() {
            List out = new ArrayList();
            List<PlanWorkoutBlockExercise> exercises = new ArrayList<>();
            for (PlanWorkout w : this.plan.getWorkouts()) {
                for (PlanWorkoutBlock b : w.getBlocks()) {
                    exercises.addAll(b.getExercises());
                }
            }

            HashMap<String, Map> tempOut = new HashMap<>();

            for (PlanWorkoutBlockExercise exercise : exercises) {
                Long maxRepExerciseId = exercise.getRepMaxExerciseId();
                String repeatCount = exercise.getRepMaxCount();
                if (maxRepExerciseId < 1 || repeatCount == null) {
                    continue;
                }

                Exercise e = this.repMaxExercises.get(maxRepExerciseId);
                if (e == null) {
                    continue;
                }

                String key = maxRepExerciseId + "_" + repeatCount;

                Map h = new HashMap();
                h.put("id", maxRepExerciseId);
                h.put("name", e.getName());
                h.put("count", repeatCount);
                // Each rep max starts at 0, below the minimum of 1 that startPlan requires before
                // it will submit.
                h.put("value", 0);

                tempOut.put(key, h);
            }


            out = new ArrayList<>(tempOut.values());

            return out;
        }
    }
}
