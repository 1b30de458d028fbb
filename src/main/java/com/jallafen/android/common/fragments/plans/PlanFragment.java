/*
 * Shows one workout plan as a stack of header views (image, details, objective grid, optional
 * description, section label) above an expandable list of its workouts grouped by week. Data comes
 * from a PlanDataSource held in the inherited adapter field. Once that source can show data,
 * updateMainUi calls showContent, which rebuilds every header and the list, then invalidates the
 * options menu so a Start or Stop action appears. Start opens a start-plan screen, while Stop asks
 * for confirmation, deletes the user's plan through a promise and builds a fresh data source. The
 * objective grid relies on getDetailGroup setting the screenWidth field before findLongestLength
 * measures against it.
 */
package com.jallafen.android.common.fragments.plans;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.PlanWorkoutCellView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

/**
 * Acts as its own child-click listener for the workout list, and passes itself as both the second
 * and third argument whenever it builds a PlanDataSource.
 */
public class PlanFragment extends ContentFragment implements ExpandableListView.OnChildClickListener {
    private static final String TAG = "PlanFragment";

    /**
     * Injected from the fragment arguments and passed unchanged to each new PlanDataSource; it is
     * typed Object and is not read anywhere else in this class.
     */
    @PIArg
    private Object planIdOrSlug;

    /**
     * Set by getDetailGroup from the display metrics and read by findLongestLength, so it only
     * holds a width after getDetailGroup has run; showContent declares its own local of the same
     * name.
     */
    private int screenWidth;

    /**
     * Every header view added by showContent is recorded here so the next rebuild can remove it
     * first; without this, each refresh would stack another copy of the headers above the list.
     */
    private List<View> headerViews = new ArrayList<>();

    @PIView
    private ExpandableListView listView;

    /**
     * Reused buffer filled by getDetailGroup; its height is passed to the objective measurements.
     */
    private DisplayMetrics metrics = new DisplayMetrics();

    public PlanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class's own
        // onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Title and layout are stored in inherited fields; the title text comes from the i18n
        // formatter.
        mTitle = Settings.getInstance().getI18n().format("%{workout plan.one}");
        mLayout = R.layout.fragment_plan;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Each time the screen returns, the back caret is shown, the bottom bar is hidden, a
        // screenView event is pushed to the Tag Manager data layer and a Crashlytics log line is
        // written.
        super.onResume();

        showBackCaret();
        getMainActivity().hideBottomBar();
        TagManager.getInstance(getContext()).getDataLayer().
                pushEvent("screenView", DataLayer.mapOf("screenName", "PlanFragment"));
        FirebaseCrashlytics.getInstance().log("PlanFragment");
    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);

        // When the base class reports the bar as not open, the back caret is restored.
        if (!isOpen)
            showBackCaret();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu stays empty until data is ready, the drawer is closed and no loading indicator
        // shows; showContent invalidates the menu later so this runs again once those hold.
        if (adapter == null || !adapter.canShowData())
            return;

        if (getMainActivity().isDrawerOpen())
            return;

        if (isShowingLoad())
            return;

        // A user plan means the plan is already followed, so only Stop is offered; otherwise only
        // Start.
        if (((PlanDataSource)adapter).getUserPlan() != null) {
            menu.add(
                    Menu.NONE,
                    R.id.stop,
                    0,
                    getString(R.string.stop)
            ).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS
            );
        }
        else {
            menu.add(
                    Menu.NONE,
                    R.id.start,
                    0,
                    getString(R.string.start)
            ).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Hands the menu to PowerMenu for click wiring; the two handlers below carry the
        // PIMenuMethod annotation.
        PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("%{plan.one} Not Found"));

        // The adapter survives view recreation, so an existing one is not reloaded; updateMainUi
        // redraws from it instead.
        if (adapter == null)
            adapter = new PlanDataSource(listView.getContext(), this, this, planIdOrSlug);
        else
            updateMainUi();
    }

    @PIMenuMethod
    private void onMenuItemClickStart() {
        if (!adapter.canShowData())
            return;

        Plan plan = ((PlanDataSource) adapter).getPlan();

        Boolean isLoggedIn = User.currentUser() != null;

        // Proceeds if the plan is free and the logged-in check passes, or if a user exists and the
        // authentication-and-network check passes. For a premium plan the first check is skipped
        // by short-circuit, so a logged-out user falls to the else branch.
        if ((!plan.getIsPremium() && canPerformActionWithLoggedIn()
            || (isLoggedIn) && (canPerformActionWithAuthenticationAndNetwork())))
        {
            Bundle b = new Bundle();
            // The numeric plan id is sent under the planIdOrSlug key.
            b.putLong("planIdOrSlug", plan.getPlanId());
            replaceFragment(
                    PlanStartFragment.class,
                    b,
                    true,
                    getString(R.string.tag_start_plan)
            );
        } else if (!isLoggedIn){
            // Called only for its side effects; its result is ignored here.
            canPerformActionWithLoggedIn();
        }
    }

    @PIMenuMethod
    private void onMenuItemClickStop() {
        if (!adapter.canShowData())
            return;

        Plan mPlan = ((PlanDataSource) adapter).getPlan();
        // Free plans skip the authentication and network check; premium plans must pass it before
        // the dialog is shown.
        if (!mPlan.getIsPremium() || canPerformActionWithAuthenticationAndNetwork()) {
            String alertMessage = Settings.getInstance().getI18n().format("Are you sure you want to stop following this %{plan.one}?");

            getMainActivity().getDialogModule().makeQuestion(
                    alertMessage,
                    getString(R.string.stop_plan_title),
                    getString(R.string.yes),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Runs when the confirmation's positive button is pressed; the delete
                            // uses the id of the user plan held by the current data source.
                            UserPlan.delete(((PlanDataSource) adapter).getUserPlan().getUserPlanId())
                            .done(new DoneCallback() {
                                @Override
                                public void onDone(Object result) {
                                    // The promise can settle after the fragment has lost its
                                    // activity, so each callback returns early when
                                    // getMainActivity is null.
                                    if (getMainActivity() == null)
                                        return;

                                    Toast.makeText(
                                            getActivity(),
                                            Settings.getInstance().getI18n().format("%{workout plan.one} was successfully stopped"),
                                            Toast.LENGTH_SHORT
                                    ).show();

                                    // A new data source is built so the plan state is loaded again
                                    // after the delete.
                                    adapter = new PlanDataSource(listView.getContext(), PlanFragment.this, PlanFragment.this, planIdOrSlug);
                                }
                            }).fail(new FailCallback() {
                                @Override
                                public void onFail(Object rejection) {
                                    if (getMainActivity() == null)
                                        return;

                                    Toast.makeText(
                                            getActivity(),
                                            Settings.getInstance().getI18n().format("There was a problem stopping this %{workout plan.one}."),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            }).always(new AlwaysCallback() {
                                @Override
                                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                                    if (getMainActivity() == null)
                                        return;

                                    // Runs after either outcome, turning off the loading
                                    // indicator.
                                    setShowLoad(false);
                                }
                            });
                        }
                    },
                    null
            );
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // groupPosition is mapped to a week key through the adapter, then childPosition indexes
        // that week's flattened list. Example: key 1 (shown as Week 2) with childPosition 3 gives
        // the fourth workout across all days of that week.
        WorkoutsAdapter woAdapter = (WorkoutsAdapter)listView.getExpandableListAdapter();

        int groupKey = woAdapter.getGroup(groupPosition);

        List<PlanWorkout> group = woAdapter.getGroupList(groupKey);

        PlanWorkout planWorkout = group.get(childPosition);

        Bundle b = new Bundle();
        // The target receives the current time as its date, the workout id and a flag to show
        // options.
        b.putSerializable("date", new DateTime());
        b.putLong("planWorkoutId", planWorkout.getPlanWorkoutId());
        b.putBoolean("shouldShowOptions", true);

        replaceFragment(
                PlanWorkoutFragment.class,
                b,
                true,
                getString(R.string.tag_plan_workout)
        );
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Content is built only when the data source can show data; before that only the base
        // class's handling runs.
        if (adapter != null && adapter.canShowData())
            showContent();
    }

    /**
     * Builds the whole screen from the loaded plan by removing old headers, adding header views in
     * display order, setting a fresh WorkoutsAdapter, switching panels and invalidating the
     * options menu. It returns without change when the content panel or adapter is missing or data
     * isn't ready.
     */
    private void showContent() {
        if (contentPanelView == null || adapter == null)
            return;

        if (!adapter.canShowData())
            return;

        final Plan plan = ((PlanDataSource)adapter).getPlan();

        // Empty header views so we don't add views that are already being shown in the list
        for (View view : headerViews) {
            listView.removeHeaderView(view);
        }
        headerViews = new ArrayList<>();

        listView.setBackgroundResource(android.R.color.white);

        // Example: a 1080-pixel-wide screen with the factor 864/1024 (0.84375) gives a header
        // image 911 pixels tall, keeping that width-to-height ratio on any screen.
        float screenWidth = listView.getContext().getResources().getDisplayMetrics().widthPixels;
        double screenWidthFactor = (864d / 1024d);

        // header image
        AsyncImageView plusHeader = new AsyncImageView(listView.getContext());

        int contentHeight = (int) ((float) (screenWidth * screenWidthFactor));

        plusHeader.setLayoutParams(new AbsListView.LayoutParams(
                                                                   AbsListView.LayoutParams.MATCH_PARENT,
                                                                   contentHeight
        ));
        // The image is stretched to the exact pixel size, with the default large image used both
        // while loading and on error.
        plusHeader.setScaleType(ImageView.ScaleType.FIT_XY).
                resize((int) screenWidth, contentHeight).
                setError(R.drawable.default_image_lg).
                setPlaceHolder(R.drawable.default_image_lg).
                setImage(plan.getLargePlanImage()).
                load();

        headerViews.add(plusHeader);
        listView.addHeaderView(plusHeader);

        // details cell
        GroupCell detailCell = new GroupCell(listView.getContext(), R.layout.view_detail_cell);

        detailCell.setPlan(plan);
        detailCell.setPressStateDisabled(true);
        detailCell.setClickable(true);

        // A null indicator hides the default expand arrow for every week group.
        listView.setGroupIndicator(null);

        headerViews.add(detailCell);
        listView.addHeaderView(detailCell);

        // plan objectives
        LinearLayout details = getDetailGroup();

        headerViews.add(details);
        listView.addHeaderView(details);

        // Setting the dp for padding
        int dps = DeviceInfo.dip(8, getMainActivity());

        String desc = plan.getPlanDescription();

        // The description header is added only when the text is non-empty; its HTML is rendered
        // and cut to four lines, and tapping it opens the full text with the plan name as title.
        if (StringUtils.stringNotNullOrEmpty(desc)) {
            TextView descriptionView = new TextView(listView.getContext());

            headerViews.add(descriptionView);
            listView.addHeaderView(descriptionView);

            descriptionView.setTextColor(getResources().getColor(R.color.exercise_detail_grey));
            descriptionView.setPadding(dps, dps, dps, dps);
            descriptionView.setText(Html.fromHtml(plan.getPlanDescription()));
            descriptionView.setMaxLines(4);

            // Built once and captured by the click listener below.
            final Bundle args = new Bundle();
            args.putString("Description", desc);
            args.putString("Title", plan.getName());

            descriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replaceFragment(
                            PlanDescriptionFragment.class,
                            args,
                            true,
                            getString(R.string.plan_description_filler)
                    );
                }
            });
        }

        // Section label above the workout list; padding is 5 dp, doubled on the left.
        TypefacedTextView textView = new TypefacedTextView(getMainActivity());
        textView.setText(R.string.included_workouts);
        textView.setTextSize(14);
        textView.setFontName(getResources().getString(R.string.font_roboto_light));
        textView.setTextColor(getResources().getColor(R.color.workout_day_header_color));
        int padding = DeviceInfo.dip(5, getMainActivity().getBaseContext());
        textView.setPadding(padding * 2, padding, padding, padding);
        textView.setBackgroundColor(getResources().getColor(R.color.section_header_light_color));
        textView.setLayoutParams(new AbsListView.LayoutParams(
                                                                 AbsListView.LayoutParams.MATCH_PARENT,
                                                                 AbsListView.LayoutParams.WRAP_CONTENT
        ));
        textView.setGravity(Gravity.LEFT);
        headerViews.add(textView);
        listView.addHeaderView(textView);

        // Created after all headers are added, since the header views are added to the list before
        // its adapter is set on each rebuild.
        final WorkoutsAdapter woAdapter = new WorkoutsAdapter(plan);
        listView.setAdapter(woAdapter);
        listView.setOnChildClickListener(this);

        // Only the content panel remains visible; the loading, error and empty views are hidden.
        loadingPanelView.setVisibility(View.GONE);
        errorPanelView.setVisibility(View.GONE);
        contentPanelView.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        // getActivity can return null when this runs after background work
        // and the fragment is no longer attached.

        Activity activity = getActivity();
        // Recreating the menu reruns onCreateOptionsMenu, which now finds data ready and adds
        // Start or Stop.
        if(activity != null)
            activity.invalidateOptionsMenu();
    }

    /**
     * Creates a LinearLayout object as a view for the listview in PlanFragment. Calls getCheckmarkDrawable
     * @return In essence, a LinearLayout with children TypefaceTextView objects for each objective.
     */
    private LinearLayout getDetailGroup() {
        // Lays objectives out in rows of equal-width cells, with the number per row given by the
        // screen width divided by the widest measured objective.
        Plan plan = ((PlanDataSource)adapter).getPlan();
        LinearLayout baseLayout = new LinearLayout(getActivity());
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setClickable(true);
        int padding = DeviceInfo.dip(5, getActivity());
        baseLayout.setPadding(padding, padding, padding, padding);
        List<String> objective = plan.getObjectives();
        int sWidth;
        MainActivity mainActivity = getMainActivity();
        // Without the activity the metrics can't be read, so an empty padded vertical layout is
        // returned.
        if(mainActivity == null)
            return baseLayout;
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Sets the screenWidth field here, which findLongestLength needs on the next line.
        sWidth = screenWidth = metrics.widthPixels;
        int widestString = findLongestLength(objective);
        // Integer division happens before floor. Example: width 1080 and widest 250 give 1080 /
        // 250 = 4 per row; if the widest is wider than the screen the result is 0.
        double numberToFit = Math.floor(screenWidth/widestString);

        LinearLayout buffer = new LinearLayout(getMainActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int count = 0;
        // The first row is created at index 0; later rows start when count reaches numberToFit.
        for(int i = 0; i < objective.size(); i++) {
            if(i == 0) {
                buffer.setOrientation(LinearLayout.HORIZONTAL);
                buffer.setLayoutParams(layoutParams);
                baseLayout.addView(buffer);
            }
            TypefacedTextView newEntry = new TypefacedTextView(getMainActivity());
            // Null objectives are skipped and take no cell.
            if(objective.get(i) != null) {
                newEntry.setText(objective.get(i).trim());
                newEntry.setCompoundDrawablesWithIntrinsicBounds(getCheckmarkDrawable(), null, null, null);
                newEntry.setPadding(8, 0, 8, 0);
                newEntry.setSingleLine(true);
                newEntry.measure(sWidth, metrics.heightPixels);
                newEntry.setGravity(Gravity.LEFT);

                // Zero width with weight 1 makes every cell in a row share its width equally.
                LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                txtLayoutParams.gravity = Gravity.LEFT;
                // Example with 4 per row and six objectives: the first four fill row one, the
                // fifth starts a new row with count reset to 1, and the sixth brings count to 2.
                if(count < numberToFit) {
                    buffer.addView(newEntry, txtLayoutParams);
                    count++;
                } else {
                    buffer = new LinearLayout(getMainActivity());
                    buffer.setOrientation(LinearLayout.HORIZONTAL);
                    buffer.setLayoutParams(layoutParams);
                    baseLayout.addView(buffer);
                    buffer.addView(newEntry, txtLayoutParams);
                    count = 1;
                }
            }
        }
        // Continuing the example, 4 - 2 leaves two blank weighted views appended to the last row,
        // so its two objectives keep the same width as cells in full rows.
        int blanks = (int) (numberToFit - count);
        if(blanks > 0) {
            while(blanks > 0) {
                View emptyEntry = new View(getMainActivity());
                emptyEntry.setPadding(8, 0, 8, 0);
                LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                txtLayoutParams.gravity = Gravity.LEFT;
                buffer.addView(emptyEntry, txtLayoutParams);
                blanks--;
            }
        }
        return baseLayout;
    }

    /**
     * Helper method for getDetailGroup(). This takes in a list of strings and finds the widest one.
     * This width is used to calculate how many boxes can fit in each row of the detail group section.
     * @param objectives Objectives of a workout plan
     * @return		 Largest measured width of all the strings, plus 10
     */
    private int findLongestLength(List<String> objectives){
        // Each objective is built and measured the same way as its cell in getDetailGroup,
        // checkmark and padding included, so the measured widths match what is displayed. An empty
        // or all-null list yields just the 10 margin.
        int value = 0;
        for(int i = 0; i < objectives.size(); i++) {

            TypefacedTextView newEntry = new TypefacedTextView(getMainActivity());
            if(objectives.get(i) != null) {
                newEntry.setText(objectives.get(i).trim());
                newEntry.setCompoundDrawablesWithIntrinsicBounds(getCheckmarkDrawable(), null, null, null);
                newEntry.setPadding(8, 0, 8, 0);
                newEntry.setSingleLine(true);
                // Measures against the screenWidth field, which getDetailGroup sets before calling
                // this.
                newEntry.measure(screenWidth, metrics.heightPixels);
                LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                txtLayoutParams.gravity = Gravity.LEFT;
                if (newEntry.getMeasuredWidth() > value) value = newEntry.getMeasuredWidth();
            }
        }
        value += 10;
        return value;
    }

    /**
     * Creates the tinted checkmarks that are used before the objectives in the detail group section.
     * @return A checkmark as a drawable object
     */
    public Drawable getCheckmarkDrawable()
    {
        // SRC_ATOP paints the checkmark color only where the mask is opaque, keeping the mask's
        // shape.
        Drawable topTransform = getResources().getDrawable(R.drawable.checkmark_mask);
        topTransform.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);
        return topTransform;
    }

    /**
     * Groups are weeks keyed by index and children are that week's workouts with all days
     * flattened in order; headers use HeaderView and rows use PlanWorkoutCellView.
     */
    private class WorkoutsAdapter extends PowerExpandableCollectionViewAdapter<TreeMap<Integer, List<PlanWorkout>>, List<PlanWorkout>, Integer, PlanWorkout, HeaderView, PlanWorkoutCellView> {
        Plan plan;

        public WorkoutsAdapter(Plan plan) {
            super(HeaderView.class, PlanWorkoutCellView.class);

            this.plan = plan;

            // Ascending integer order, so week 0 is the first group.
            mMap = new TreeMap<>(new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            // Example: a week of three days holding 1, 2 and 1 workouts becomes one list of four
            // under that week's index.
            for (int i = 0; i < plan.getWeeks().size(); i++) {
                List<List<PlanWorkout>> planWorkout = plan.getWeeks().get(i);

                List<PlanWorkout> eachDayVersion = new ArrayList<>();

                for (int k = 0; k < planWorkout.size(); k++) {
                    List<PlanWorkout> workoutList = planWorkout.get(k);

                    eachDayVersion.addAll(workoutList);
                }

                mMap.put(i, eachDayVersion);
            }
        }

        /**
         * Looks up by week key, not by group position; callers map a position through getGroup
         * first.
         */
        public List<PlanWorkout> getGroupList(int i) {
            return mMap.get(i);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void setGroupViewData(int groupPosition, HeaderView view, Integer key, boolean isExpanded) {
            // Keys start at 0, so key 0 is labelled "Week 1".
            view.setGroupMode(isExpanded, "Week " + (key + 1));

            view.getGroupName().setTypeface(null, Typeface.BOLD);
        }

        @Override
        public void setChildViewData(int groupPosition, int childPosition, PlanWorkoutCellView cellView, PlanWorkout workout, boolean isLastChild) {
            // The day label is not stored on the workout, so it is found by searching every week
            // and day for the same object by identity; k is the day index and z is the position
            // within that day.
            for (int i = 0; i < plan.getWeeks().size(); i++) {
                List<List<PlanWorkout>> planWorkouts = plan.getWeeks().get(i);

                for (int k = 0; k < planWorkouts.size(); k++) {
                    List<PlanWorkout> workoutList = planWorkouts.get(k);

                    for (int z = 0; z < workoutList.size(); z++) {
                        PlanWorkout planWorkout = workoutList.get(z);

                        boolean isMatch = planWorkout == workout;

                        if (isMatch) {
                            String dayNumber = "" + (k + 1);

                            // Days holding several workouts get letter suffixes starting from 97,
                            // the code for 'a'. Example: the third day with two workouts labels
                            // them "Day 3a" and "Day 3b", while a single workout on day three is
                            // just "Day 3".
                            if (workoutList.size() > 1) {
                                char additionalString = (char) (97 + z);
                                dayNumber = dayNumber + Character.toString(additionalString);
                            }

                            cellView.setText("Day " + dayNumber + ": ", workout.getName());

                            // Leaves only the innermost loop; the outer loops keep scanning.
                            break;
                        }
                    }
                }
            }

            // The white background is set on every row whether or not a match was found.
            cellView.setBackgroundResource(android.R.color.white);
        }
    }
}
