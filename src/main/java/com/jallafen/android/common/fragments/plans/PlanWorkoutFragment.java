/*
 * Shows one plan workout as a sectioned list: an optional instructions section, an optional
 * scoring section, and then one collapsible section for each workout block, holding its exercise
 * rows. The nested data source loads the user (only when a userId is given) and the plan workout.
 * It then fetches every exercise the workout names, and builds rows only once canShowData passes.
 * Row taps come back through selected as action, type and value strings, which either flip a block
 * header's expanded flag or open the exercise screen. The menu opens workout logging, or a date
 * picker that creates a scheduled event and then empties the back stack.
 */
package com.jallafen.android.common.fragments.plans;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockHeaderView;
import com.jallafen.android.common.views.plans.PlanWorkoutInstructionsCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutScoringCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.TimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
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
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PlanWorkoutFragment extends ContentFragment {
    private static final String TAG = "PlanWorkoutFragment";

    //PowerInflater Args
    @PIArg private Long userId;
    /**
     * planWorkoutId and date are declared required and non-null for this screen, while userId may
     * be absent and then means no other user's data is loaded.
     */
    @PIArg(required = true, nonNull = true)
    private Long planWorkoutId;
    @PIArg(required = true, nonNull = true)
    private DateTime date;
    /**
     * When true, the menu shows two overflow items (log and schedule); when false, it shows a
     * single always-visible log action.
     */
    @PIArg private Boolean shouldShowOptions = false;

    //PowerInflater Views
    @PIView
    private StickyListHeadersListView listView;
    @PIView
    private UserMnemonicView userMnemonicView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The flag is set before super.onCreate so that it is already in place while the base
        // class runs its own onCreate.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_plans;
        mTitle = getString(R.string.workout_details);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText("No exercises found");
        listView.setAreHeadersSticky(false);
        // If the view is recreated while the adapter already holds showable data, that adapter is
        // reattached and the UI refreshed without new requests. Otherwise a fresh data source is
        // built, and it schedules its own loading.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
        } else {
            listView.setAdapter((PlanWorkoutDataSource) adapter);
            updateMainUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();

        // Report the screen to Tag Manager
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        // The screen is reported under the TAG string, and the same string goes to the Crashlytics
        // log.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared first so that repeated calls do not stack duplicate items. While the
        // drawer is open, it stays empty.
        menu.clear();
        if (getMainActivity().isDrawerOpen()) {
            return;
        }
        if (shouldShowOptions) {
            menu.add(0, R.id.log, 0, "Log this Workout").setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(1, R.id.add, 0, "Schedule for Later").setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.add(0, R.id.log, 0, getString(R.string.log)).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Click handling is handed to PowerMenu; the two handlers below carry the PIMenuMethod
        // annotation.
        PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // The user header reads adapter.user, so it is only refreshed once the data source reports
        // its data as showable.
        if (adapter != null && adapter.canShowData()) {
            updateUserUi();
        }
    }

    protected void updateUserUi() {
        // The mnemonic shows only for another user's workout: a null userId, or the current user's
        // own id, hides it.
        final boolean showUser = userId == null ? false : !userId.equals(User.currentUser().getUserId());
        userMnemonicView.setVisibility(showUser ? View.VISIBLE : View.GONE);
        userMnemonicView.setUser(getAdapter().user);
    }

    @PIMenuMethod
    private void onMenuItemClickLog() {
        showLogWorkout();
    }

    @PIMenuMethod
    private void onMenuItemClickAdd() {
        showDatePicker();
    }

    /**
     * A signed-in user is required. When no userId argument was given, the current user's id is
     * written back into the field, so later calls and the log screen use it.
     */
    private void showLogWorkout() {
        if (User.currentUser() == null) {
            showLoginDialog();
            return;
        }

        if (userId == null) {
            userId = User.currentUser().getUserId();
        }

        Bundle args = new Bundle();
        args.putLong("userId", userId);
        args.putSerializable("date", date);
        args.putLong("planWorkoutId", planWorkoutId);

        replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));

    }

    /**
     * The picker opens on today's local date. Its own date-set listener is null because the result
     * is read only in the positive button handler below.
     */
    private void showDatePicker() {
        if (User.currentUser() == null) {
            showLoginDialog();
            return;
        }

        if (userId == null) {
            userId = User.currentUser().getUserId();
        }

        final Calendar today = Calendar.getInstance();

        final DatePickerDialog dialog = new DatePickerDialog(getMainActivity(), null, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        dialog.setTitle("Select a Date");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // The calendar starts at the current instant in UTC and then takes the picked
                // year, month and day. Calendar months are zero-based, so picker month 2 prints as
                // 03 in the MM/dd/yyyy string.
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.set(Calendar.YEAR, dialog.getDatePicker().getYear());
                cal.set(Calendar.MONTH, dialog.getDatePicker().getMonth());
                cal.set(Calendar.DAY_OF_MONTH, dialog.getDatePicker().getDayOfMonth());

                // withMillisOfDay(0) drops the time of day that Calendar.getInstance carried over,
                // leaving midnight before the date is formatted in UTC.
                DateTime dateTime = new DateTime(cal).withMillisOfDay(0);
                String date = DateTimeFormat.forPattern("MM/dd/yyyy").withZoneUTC().print(dateTime);

                // The event payload pairs the plan workout id with type "workout" and the
                // formatted date string.
                JSONObject json = new JSONObject();
                json.put("id", planWorkoutId);
                json.put("type", "workout");
                json.put("date", date);

                //show a loading dialog
                final LoadingDialog loadingDialog = new LoadingDialog(getMainActivity());
                loadingDialog.setMessage("Adding workout...").setTimeOut(AppRequest.LONGEST_TIMEOUT).show();

                Event.create(json).done(new DoneCallback() {

                    public void onDone(Object result) {
                        loadingDialog.setFinalMessage("This workout has been added to your schedule.").dismiss();
                        // With a null name and POP_BACK_STACK_INCLUSIVE, every back stack entry is
                        // popped after a successful add. On failure the user stays on this screen.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }).fail(new FailCallback() {
                    public void onFail(Object result) {
                        loadingDialog.setFinalMessage("Failed to add this workout to your schedule. Please try again later.")
                                .dismiss();
                    }
                });
            }

        });
        dialog.show();
    }

    /**
     * Tap values are produced by generateViewModelDebounced. For a section toggle, the value is
     * the section index. For an exercise view, it is "blockIndex:exerciseIndex", so "1:0" resolves
     * to the first exercise of the second block in planWorkout.getBlocks(). Any other pair goes to
     * the base class.
     */
    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("toggle") && type.equals("section")) {
            // The value must be a decimal number; otherwise parsing throws NumberFormatException.
            Long section = new Long(value);
            getAdapter().toggleSectionVisibility(section);
        } else if (action.equals("view") && type.equals("exercise")) {
            final String[] tokens = value.split(":");
            final Integer blockIndex = Integer.parseInt(tokens[0]);
            final Integer exerciseIndex = Integer.parseInt(tokens[1]);
            final PlanWorkoutBlockExercise planWorkoutBlockExercise = (PlanWorkoutBlockExercise) ((PlanWorkoutBlock) getAdapter().planWorkout.getBlocks().get(blockIndex)).getExercises().get(exerciseIndex);

            Bundle args = new Bundle();
            args.putLong("exerciseIdOrSlug", planWorkoutBlockExercise.getExerciseId());
            // The userId is forwarded only when set, so the exercise screen is not tied to a user
            // otherwise.
            if (userId != null) {
                args.putLong("userId", userId);
            }
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else {
            super.selected(action, type, value);
        }
    }

	private PlanWorkoutDataSource getAdapter() {
		return ((PlanWorkoutDataSource) adapter);
	}

    protected void initDataSource() {
        // The fragment is passed as both the data source delegate and the selection delegate,
        // which is how taps reach selected above.
        adapter = new PlanWorkoutDataSource(listView.getContext(), this, this, userId, planWorkoutId);
        listView.setAdapter((PlanWorkoutDataSource) adapter);
    }

    /**
     * Drives loading and row building for the screen. The three request ids are distinct powers of
     * two and are passed to the base class's loading, loaded and failed bookkeeping.
     */
    private class PlanWorkoutDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        private static final int REQUEST_USER = 1;
        private static final int REQUEST_PLAN_WORKOUT = 2;
        private static final int REQUEST_EXERCISES = 4;

        /**
         * These are copies taken at construction. If the fragment later fills its own userId (as
         * showLogWorkout does), this field keeps the original value.
         */
        private Long userId;
        private Long planWorkoutId;

        private User user;
        private PlanWorkout planWorkout;
        /**
         * Holds exercises keyed by exercise id. It stays null until the exercise step finishes,
         * and is then replaced by a new map on every response.
         */
        private Map<Long, Exercise> exercises;
        private Plan plan;

        public PlanWorkoutDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate dataSourceDelegate,
                ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, Long userId, Long planWorkoutId) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.userId = userId;
            this.planWorkoutId = planWorkoutId;

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The first requests are posted 10 ms later on the current thread's looper.
            // initDataSource therefore stores and attaches the adapter before any request notifies
            // the delegate.
            new Handler().postDelayed(runnable, 10);
        }

        /**
         * The user and plan workout requests run side by side. Exercises are fetched only after
         * the plan workout arrives.
         */
        public void requestData() {
            if (userId != null) {
                requestUser();
            }
            requestPlanWorkout();
        }

        private void requestUser() {
            // A request already in flight is not duplicated. Each new attempt resets its loaded
            // and failed flags before starting.
            if (isLoading(REQUEST_USER)) return;
            setLoading(REQUEST_USER);
            clearLoaded(REQUEST_USER);
            clearFailed(REQUEST_USER);
            notifyDelegateRequestStarted("user");

            User.show(userId, null, Api.HTTPCachePolicy.XOR).done(new DoneCallback<Api.ApiResponse<User>>() {
                public void onDone(Api.ApiResponse<User> result) {
                    // Loading is cleared before processing so the readiness check in the view
                    // model build can pass inside this same callback. The always callback clears
                    // it again, and on failure that callback is the only path that does.
                    clearLoading(REQUEST_USER);
                    setLoaded(REQUEST_USER);
                    processUserResponse(result.getResult());
                    notifyDelegateDataUpdated("user");
                }
            }).fail(new FailCallback() {
                public void onFail(Object result) {
                    setFailed(REQUEST_USER);
                }
            }).always(new AlwaysCallback() {
                public void onAlways(Promise.State state, Object result, Object apiError) {
                    clearLoading(REQUEST_USER);
                    notifyDelegateRequestResolved("user");
                }
            });
        }

        private void requestPlanWorkout() {
            if (isLoading(REQUEST_PLAN_WORKOUT)) return;
            setLoading(REQUEST_PLAN_WORKOUT);
            clearLoaded(REQUEST_PLAN_WORKOUT);
            clearFailed(REQUEST_PLAN_WORKOUT);
            notifyDelegateRequestStarted("planWorkout");

            // processPlanWorkoutResponse starts the exercise fetch before the planWorkout update
            // is announced to the delegate.
            PlanWorkout.show(planWorkoutId, null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback<Api.ApiResponse<PlanWorkout>>() {
                public void onDone(Api.ApiResponse<PlanWorkout> result) {
                    clearLoading(REQUEST_PLAN_WORKOUT);
                    setLoaded(REQUEST_PLAN_WORKOUT);
                    PlanWorkout planWorkout = result.getResult();
                    processPlanWorkoutResponse(planWorkout);
                    notifyDelegateDataUpdated("planWorkout");
                }
            }).fail(new FailCallback() {
                public void onFail(Object result) {
                    setFailed(REQUEST_PLAN_WORKOUT);
                }
            }).always(new AlwaysCallback() {
                public void onAlways(Promise.State state, Object result, Object apiError) {
                    clearLoading(REQUEST_PLAN_WORKOUT);
                    notifyDelegateRequestResolved("planWorkout");
                }
            });
        }

        /**
         * An empty id list skips the network and builds immediately with an empty exercise map. An
         * exercise request already in flight makes this call return without building anything.
         */
        private void requestExercises(List<Long> exerciseIds) {
            if (isLoading(REQUEST_EXERCISES)) return;
            if (exerciseIds.size() < 1) {
                processExercisesResponse(null);
                return;
            }

            List<Promise> promises = new ArrayList<Promise>();
            for (Long exerciseId : exerciseIds) {
                Promise promise = Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR);
                promises.add(promise);
            }

            setLoading(REQUEST_EXERCISES);
            clearLoaded(REQUEST_EXERCISES);
            clearFailed(REQUEST_EXERCISES);
            notifyDelegateRequestStarted("exercises");

            final DeferredManager dm = new DefaultDeferredManager();
            // done fires only after every exercise promise resolves. The first rejection ends the
            // whole batch through fail with a OneReject, and then no exercises are stored.
            dm.when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
                public void onDone(MultipleResults results) {
                    List<Exercise> exercises = new ArrayList<Exercise>();
                    for (OneResult res : results) {
                        // Each result wraps an Api.ApiResponse, and the exercise is unwrapped from
                        // it. Because results are later keyed by exercise id, their order does not
                        // matter.
                        Exercise exercise = ((Api.ApiResponse<Exercise>) res.getResult()).getResult();
                        exercises.add(exercise);
                    }
                    clearLoading(REQUEST_EXERCISES);
                    setLoaded(REQUEST_EXERCISES);
                    processExercisesResponse(exercises);
                    notifyDelegateDataUpdated("exercises");
                }
            }).fail(new FailCallback<OneReject>() {

                public void onFail(OneReject result) {
                    setFailed(REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback<MultipleResults, OneReject>() {
                public void onAlways(Promise.State state, MultipleResults resolved, OneReject rejected) {
                    clearLoading(REQUEST_EXERCISES);
                    notifyDelegateRequestResolved("exercises");
                }
            });
        }

        private void processUserResponse(User user) {
            // Storing the user triggers a rebuild. The rebuild is skipped until the plan workout
            // is present too.
            this.user = user;
            generateViewModel();
        }

        private void processPlanWorkoutResponse(PlanWorkout planWorkout) {
            // The plan workout is stored here, but rows are not built until the exercise step
            // completes.
            this.planWorkout = planWorkout;
            requestExercises(planWorkout.allExerciseIds());
        }

        private void processExercisesResponse(List<Exercise> exercises) {
            // A null list leaves an empty map, so every row gets a null exercise. A repeated id
            // keeps the last exercise put.
            this.exercises = new HashMap<Long, Exercise>();
            if (exercises != null) {
                for (Exercise exercise : exercises) {
                    this.exercises.put(exercise.getExerciseId(), exercise);
                }
            }
            generateViewModel();
        }

        /**
         * Sections are rebuilt from scratch on every call. This puts every block back to expanded
         * and drops earlier toggles. Section order is instructions (if non-empty), then scoring
         * (if shown), then one section per block, so a block's section index is its block index
         * plus zero, one or two.
         */
        protected void generateViewModelDebounced() {
            if (!canShowData()) return;
            sections = new ArrayList<Map<String, Object>>();

            //add the instructions
            if (StringUtils.stringNotNullOrEmpty(planWorkout.getInstructions())) {
                final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                sections.add(new HashMap<String, Object>() {{
                    put("rows", rows);
                }});
                rows.add(new HashMap<String, Object>() {{
                    put("type", PlanWorkoutInstructionsCellView.class);
                    put("instructions", planWorkout.getInstructions());
                }});
            }

            // The scoring section's presence is decided by PlanWorkoutScoringCellView.shouldShow
            // for this workout.
            if (PlanWorkoutScoringCellView.shouldShow(planWorkout)) {
                final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                sections.add(new HashMap<String, Object>() {{
                    put("rows", rows);
                }});
                rows.add(new HashMap<String, Object>() {{
                    put("type", PlanWorkoutScoringCellView.class);
                    put("planWorkout", planWorkout);
                }});
            }

            //add a section per block
            for (int blockIndex = 0; blockIndex< planWorkout.getBlocks().size(); blockIndex++) {
                final PlanWorkoutBlock planWorkoutBlock = (PlanWorkoutBlock) planWorkout.getBlocks().get(blockIndex);

                final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                sections.add(new HashMap<String, Object>() {{
                    put("header", new HashMap() {{
                        put("type", PlanWorkoutBlockHeaderView.class);
                        put("expanded", true);
                        put("planWorkoutBlock", planWorkoutBlock);
                        // the section index is the count of sections added so far
                        put("tap", new HashMap<String, Object>() {{
                            put("action", "toggle");
                            put("type", "section");
                            // With both instructions and scoring present, the first block's header
                            // carries "2" and the next carries "3".
                            put("value", "" + sections.size());
                        }});
                    }});
                    put("rows", rows);
                }});

                for (int exerciseIndex = 0; exerciseIndex < planWorkoutBlock.getExercises().size(); exerciseIndex++) {
                    final PlanWorkoutBlockExercise planWorkoutBlockExercise = (PlanWorkoutBlockExercise) planWorkoutBlock.getExercises().get(exerciseIndex);
                    // An exercise id missing from the map, or a map not yet loaded, leaves a null
                    // exercise in the row.
                    final Exercise exercise = exercises == null ? null : exercises.get(planWorkoutBlockExercise.getExerciseId());
                    // The value uses the block's index in planWorkout.getBlocks(), not its section
                    // index. This matches the lookup done in selected.
                    final String itemId = blockIndex + ":" + exerciseIndex;
                    rows.add(new HashMap<String, Object>() {{
                        put("type", PlanWorkoutBlockExerciseCellView.class);
                        put("planWorkoutBlock", planWorkoutBlock);
                        put("planWorkoutBlockExercise", planWorkoutBlockExercise);
                        put("exercise", exercise);
                        put("planWorkoutHasSpecialBlocks", planWorkout.getHasSpecialBlocks());
                        put("tap", new HashMap<String, Object>() {{
                            put("action", "view");
                            put("type", "exercise");
                            put("value", itemId);
                        }});
                    }});

                }
            }

            // The adapter is told to redraw only after all sections are assembled.
            notifyDataSetChanged();
        }

        /**
         * Data is ready only when a requested user has arrived, the plan workout is present, and
         * the base class reports nothing loading.
         */
        public Boolean canShowData() {
            if (this.userId != null && this.user == null) {
                return false;
            }
            if (this.planWorkout == null) {
                return false;
            }
            return (!this.isLoading());
        }

        /**
         * The section index comes from a header tap value. Only block headers are flipped;
         * anything else returns unchanged, and a flip is followed by a redraw.
         */
        public void toggleSectionVisibility(Long section) {
            Map<String, Object> sectionHeaderData = (Map<String, Object>) sections.get(section.intValue()).get("header");
            if (((Class)sectionHeaderData.get("type")) != PlanWorkoutBlockHeaderView.class) return;
            sectionHeaderData.put("expanded", !((boolean) sectionHeaderData.get("expanded")));
            notifyDataSetChanged();
        }

    }

}
