/*
 * Hosts one of three dashboard views (day, calendar or list) in a child frame and switches between
 * them through the action bar's list navigation, whose adapter also shows the current month and
 * year. It passes "Today", refreshes and action-bar animation steps down to whichever children are
 * attached, finding each one by its fragment tag. Children send it messages through handleMessage
 * to open an event, open a workout logger or show an event's actions. The move and delete actions
 * call Event.move or Event.delete behind a loading dialog and refresh the children when the call
 * succeeds. On creation it also offers to resume a workout form that was saved earlier.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.cocosw.bottomsheet.BottomSheet;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.dashboard.DashboardAdapter;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.workouts.ClientSelectorFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutDataSource;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.EventAction;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.user.UserPointsView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.TimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;
import org.joda.time.format.DateTimeFormat;

public class DashboardParentFragment extends AppFragment implements DrawerLayoutModule.ActionBarListener,
                ActionBar.OnNavigationListener, MessageDelegate {
    public static final String SCREENS_DASHBOARD_CALENDAR_CHANGED = "SCREENS_DASHBOARD_CALENDAR_CHANGED";
    private static final String TAG = "DashboardParentFragment";
    /**
     * Navigation list adapter. It holds the month and year that setCurrentMonthYear and
     * setCurrentDay keep updated.
     */
    private DashboardAdapter mDashboardAdapter;
    /**
     * Tab index: 0 is the day view, 1 is the calendar, and any other value is the list view.
     */
    private int mCurrentTab;
    @PIView(id = R.id.userPointsView)
    private UserPointsView userPointsView;
    /**
     * Selected day. It stays null until getCurrentDay creates it lazily or setCurrentDay or the
     * Today item sets it.
     */
    private DateTime mCurrentDay;

    /**
     * The adapter starts on the current lenient day's month and year, and tab 0 makes the day view
     * the first child shown.
     */
    public DashboardParentFragment() {
        mDashboardAdapter = new DashboardAdapter(DateUtils.getLenientDay()
                        .getMonthOfYear(), DateUtils.getLenientDay().getYear());
        mCurrentTab = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_empty;

        // Looks the points view up again when it runs, because the view may have been rebuilt
        // since injection. It does nothing if this fragment no longer has a view.
        mUserInfoRunnable = new Runnable() {
            public void run() {
                if (getView() != null) {
                    userPointsView = (UserPointsView) getView().findViewById(R.id.userPointsView);
                    if (userPointsView != null) {
                        userPointsView.refresh();
                    }
                }

            }
        };

        // Two saved states decide the startup path: an in-progress flag plus a form resumes the
        // form at once, while a form alone asks the user first.
        final Boolean unsavedInProgressWorkout = LogWorkoutDataSource.loadWorkoutInProgressFlag();
        final UserWorkoutFormObject savedUserWorkoutForm = LogWorkoutDataSource.loadSavedUserWorkoutForm();
        // When the in-progress flag is set, the saved in-progress form is removed before the
        // logger opens with it, so the logger is not offered the same form twice.
        if (unsavedInProgressWorkout && savedUserWorkoutForm != null) {
            LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();
            Bundle b = new Bundle();
            b.putSerializable("workoutForm", savedUserWorkoutForm);
            getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutFragment.class, b, true,
                            R.id.ContentView, getString(R.string.tag_log_workout));

        }
        else if (savedUserWorkoutForm != null) {
            // Whatever the answer, the form cache is erased afterward, so a "no" throws away the
            // saved workout.
            getMainActivity().getDialogModule().makeQuestion(getString(R.string.saved_workout_message),
                            getString(R.string.saved_workout_title),
                            getString(R.string.yes),
                            getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        Bundle b = new Bundle();
                                        b.putSerializable("workoutForm", savedUserWorkoutForm);
                                        getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutFragment.class, b,
                                                        true, R.id.ContentView, getString(R.string.tag_log_workout));
                                    }
                                    InProgressWorkoutFormCache.getSharedInstance().erase();
                                }
                            });
        }
    }

    @PIMethod
    private void setupChildFrame(FrameLayout frameLayout) {
        // Shows whichever child matches mCurrentTab each time this frame is set up, so rebuilding
        // the view restores the last tab.
        goToChild(mCurrentTab);
    }

    /**
     * Replaces the child by class under a fixed tag; the getXChild lookups below depend on those
     * tags. It always returns false, and onNavigationItemSelected passes that value on.
     */
    private boolean goToChild(int intCurrenttab) {
        if (getActivity() != null) {

            if (intCurrenttab == 0) {
                replaceChildFragment(DashDayFragment.class, null, false, R.id.childFrame,
                                getString(R.string.tag_dash_day));
            }
            else if (intCurrenttab == 1) {
                replaceChildFragment(CalendarDashboardFragment.class, null, false, R.id.childFrame,
                                getString(R.string.tag_calendar_dashboard));
            }
            else {
                replaceChildFragment(ListDashboardFragment.class, null, false, R.id.childFrame,
                                getString(R.string.tag_list_dashboard));
            }

            // The tab is recorded only when an activity is attached, so a call made while detached
            // changes nothing.
            mCurrentTab = intCurrenttab;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        hideBackCaret();

        // The Log button always uses today's date, not the selected day, and asks for login when
        // no user is signed in.
        getMainActivity().showBottomBar(getString(R.string.log), new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (User.currentUser() == null) {
                    showLoginDialog();
                }
                else {
                    // launch
                    Bundle args = new Bundle();

                    // A trainer in trainer mode picks a client first, with the date under "date".
                    // Everyone else goes straight to workout types with "selectedDate" and their
                    // own "userId".
                    if (Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer()) {
                        args.putSerializable("date", DateUtils.getLenientDay());
                        getMainActivity().getDrawerLayoutModule().replaceFragment(ClientSelectorFragment.class, args, true,
                                        R.id.ContentView, getString(R.string.tag_select_client));
                    }
                    else {
                        args.putSerializable("selectedDate", DateUtils.getLenientDay());
                        args.putSerializable("userId", User.currentUser().getUserId());

                        getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class, args, true,
                                        R.id.ContentView, getString(R.string.tag_select_workout));
                    }
                }
            }
        });

        // Below API 17, the options menu is invalidated again 500 ms after resuming.
        if (!DeviceInfo.isAboveOrEqualToApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            // below API 17, invalidate the options menu again shortly after resuming
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    supportInvalidateOptionsMenu();
                }
            }, 500);
        }

        // refresh user points after a delay
        handler.postDelayed(mUserInfoRunnable, 5000);

        // Records a screen view for analytics, and the Crashlytics log entry leaves a breadcrumb
        // of this screen.
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The Today item is added only while the drawer is closed.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(0, R.id.today, 0, getString(R.string.today)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // Links the menu's item clicks to this fragment, which is how the Today item reaches
            // the annotated onMenuItemClickToday below.
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int intCurrentTab, long itemId) {
        // Tab positions in the navigation list match goToChild's indices (0 day, 1 calendar,
        // others list).
        return goToChild(intCurrentTab);
    }

    @Override
    public void handleMessage(String what, Object object) {
        // The object's type depends on the message: an Event for "showActions" and "showEvent", a
        // DateTime for "showLoggerOptions". Other messages are only logged.
        if (what.equals("showActions")) {
            Event event = (Event) object;

            showActions(event);
        }
        else if (what.equals("showEvent")) {

            Event event = (Event) object;

            showEvent(event);
        }
        else if (what.equals("showLoggerOptions")) {
            // Returns before the log line below, so this case is not logged.
            if (User.currentUser() == null) {
                showLoginDialog();
                return;
            }
            else {
                DateTime date = (DateTime) object;
                // launch
                Bundle args = new Bundle();

                // Same routing as the bottom Log button, but it uses the date the child sent
                // instead of today.
                if (Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer()) {
                    args.putSerializable("date", date);
                    getMainActivity().getDrawerLayoutModule().replaceFragment(ClientSelectorFragment.class, args, true,
                                    R.id.ContentView, getString(R.string.tag_select_client));
                }
                else {
                    args.putSerializable("selectedDate", date);
                    args.putSerializable("userId", User.currentUser().getUserId());

                    getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class, args, true,
                                    R.id.ContentView, getString(R.string.tag_select_workout));
                }

            }
        }

        Log.i(TAG, what);
    }

    private void showEvent(final Event event) {

        // Affinity picks the screen. Any value other than summary, logger or webview does nothing.
        if (event.getAffinity().equals("summary")) {
            // The event's date becomes midnight UTC, which is the "date" argument the workout
            // screens receive.
            DateTime startDate = event.getDate().toDateTimeAtStartOfDay(DateTimeZone.UTC);

            Bundle args = new Bundle();
            args.putLong("userId", event.getOwnerId());
            args.putSerializable("date", startDate);
            args.putLong("userWorkoutId", event.getObjectId());

            replaceFragment(UserWorkoutFragment.class, args, true, getString(R.string.tag_workout_details));
        }
        else if (event.getAffinity().equals("logger")) {
            showLoggerEvent(event);
        }
        else if (event.getAffinity().equals("webview")) {

            // The event's text becomes the page title, and its url is the page to load.
            Bundle args = new Bundle();
            args.putString("Title", event.getText());
            args.putString("Url", event.url());
            replaceFragment(WebFragment.class, args, true, getString(R.string.tag_web));

        }

    }

    /**
     * The event's object id is passed as a plan workout id, so the logger opens on that plan for
     * the event's owner and day.
     */
    private void showLoggerEvent(final Event event) {
        DateTime startDate = event.getDate().toDateTimeAtStartOfDay(DateTimeZone.UTC);

        Bundle args = new Bundle();
        args.putLong("userId", event.getOwnerId());
        args.putSerializable("date", startDate);
        args.putLong("planWorkoutId", event.getObjectId());

        replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
    }

    private void showActions(final Event event) {

        // The map values are copied into a list once, so the index of each sheet item matches the
        // list position that the click handler reads back.
        final List<EventAction> actions = new ArrayList<EventAction>(event.getActions().values());

        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity()).title(event.getText()).listener(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Only "move" and "delete" action ids do anything; any other
                                // action closes the sheet and nothing else happens.
                                EventAction action = actions.get(which);

                                if (action.getActionId().equals("move")) {

                                    moveEvent(event);

                                }
                                else if (action.getActionId().equals("delete")) {

                                    showDeleteConfirmation(event);
                                }
                            }
                        });

        // Sheet item ids are the list positions 0..n-1, so that which maps straight to
        // actions.get(which).
        for (int i = 0; i < actions.size(); i++) {
            builder.sheet(i, actions.get(i).getName());
        }

        builder.show();
    }

    private void showDeleteConfirmation(final Event event) {

        getMainActivity().getDialogModule().makeQuestion("Are you sure you want to delete this workout?",
                        "Delete Workout?",
                        "Delete",
                        "Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Only the positive "Delete" button deletes; cancel or dismiss
                                // does nothing.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    deleteEvent(event);

                                }

                            }
                        });

    }

    private void moveEvent(final Event event) {

        Calendar cal = Calendar.getInstance();

        // The picker opens on today in the device's default time zone. The null listener means
        // only the Confirm button below acts on the choice.
        final DatePickerDialog dialog = new DatePickerDialog(getMainActivity(), null, cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle("Select a Date");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The picked day is rebuilt in UTC so the formatted string cannot move to the next
                // or previous day.
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.set(Calendar.YEAR, dialog.getDatePicker().getYear());
                // Calendar.MONTH and DatePicker's month are both zero-based, so the value is
                // copied across unchanged.
                calendar.set(Calendar.MONTH, dialog.getDatePicker().getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, dialog.getDatePicker().getDayOfMonth());

                // DateTime keeps the calendar's UTC zone, and withMillisOfDay(0) clears the time
                // left from getInstance. For example, picking 5 March 2024 gives midnight UTC on
                // that day.
                final DateTime date = new DateTime(calendar).withMillisOfDay(0);
                // Formats the date as the request string, so the example above sends "03/05/2024".
                final String dateString = DateTimeFormat.forPattern("MM/dd/yyyy")
                                .withZoneUTC()
                                .print(date);

                // The server finds the event by id and type; the date says where to move it.
                JSONObject params = new JSONObject();
                params.put("id", event.getObjectId());
                params.put("type", event.getObjectType());
                params.put("date", dateString);

                // The dialog uses the longest request timeout, and either callback sets a final
                // message before dismissing it.
                final LoadingDialog loading = new LoadingDialog(getMainActivity()).setMessage("Moving workout...")
                                .setTimeOut(AppRequest.LONGEST_TIMEOUT);
                loading.show();

                // On success the children are refreshed to show the moved workout; on failure only
                // the message is shown.
                Event.move(params).done(new DoneCallback() {
                    @Override
                    public void onDone(Object o) {
                        loading.setFinalMessage("This workout was successfully moved to " + dateString + "!");
                        loading.dismiss();

                        // refresh dashboard
                        refresh();
                    }
                }).fail(new FailCallback() {
                    @Override
                    public void onFail(Object o) {
                        loading.setFinalMessage("Failed to move workout. Please try again later.");
                        loading.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Same flow as moveEvent but without a date. The children are refreshed only after the server
     * reports success.
     */
    private void deleteEvent(final Event event) {

        JSONObject params = new JSONObject();
        params.put("id", event.getObjectId());
        params.put("type", event.getObjectType());

        final LoadingDialog loading = new LoadingDialog(getMainActivity()).setMessage("Deleting workout...")
                        .setTimeOut(AppRequest.LONGEST_TIMEOUT);
        loading.show();

        Event.delete(params).done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                loading.setFinalMessage("This workout was successfully deleted.");
                loading.dismiss();

                // refresh dashboard
                refresh();
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                loading.setFinalMessage("Failed to delete workout. Please try again later.");
                loading.dismiss();
            }
        });
    }

    @PIMethod
    private void setupUserPointsView(final UserPointsView userPointsView) {
        // Sets both text views to black, then refreshes the points right away instead of waiting
        // for the delayed runnable.
        userPointsView.getPointsForUser().setTextColor(getResources().getColor(android.R.color.black));
        userPointsView.getUserName().setTextColor(getResources().getColor(android.R.color.black));
        userPointsView.refresh();
    }

    @Override
    public void actionBarForFragment(boolean halfAnimationPassed) {
        // The navigation setup runs only in the first half of the drawer animation.
        if (!halfAnimationPassed) {
            // List navigation and its callbacks are set only when the mode differs, and the stored
            // tab is selected again so it matches the shown child.
            if (getActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {

                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                getActionBar().setListNavigationCallbacks(mDashboardAdapter, this);
                getActionBar().setSelectedNavigationItem(mCurrentTab);
            }

            // The title is hidden because the navigation list shows the month and year instead.
            getActionBar().setDisplayShowTitleEnabled(false);
            hideBackCaret();
        }

        // forward to child fragment
        CalendarDashboardFragment child;

        // The call is passed on to the calendar and day children when they are attached; the list
        // child does not receive it.
        child = getCalendarChild();

        if (child != null) {
            child.actionBarForFragment(halfAnimationPassed);
        }

        DashDayFragment childDashDay;

        childDashDay = getDashDayChild();

        if (childDashDay != null) {
            childDashDay.actionBarForFragment(halfAnimationPassed);
        }
    }

    /**
     * The calendar child calls this at setup and on each page change, so the navigation label
     * follows the visible month.
     */
    public void setCurrentMonthYear(int month, int year) {
        mDashboardAdapter.setMonthYear(month, year);
    }

    @PIMenuMethod
    private void onMenuItemClickToday() {
        // Today is stored and pushed into the calendar and day children. Each one then moves its
        // view and reloads its workouts.
        mCurrentDay = DateUtils.getLenientDay();

        CalendarDashboardFragment child;
        child = getCalendarChild();

        if (child != null) {
            child.setCurrentDay(mCurrentDay);
        }

        DashDayFragment childDash;
        childDash = getDashDayChild();

        if (childDash != null) {
            childDash.setCurrentDay(mCurrentDay);
        }
    }

    /**
     * Each child is looked up by tag and skipped when it is not attached, so only children that
     * exist are refreshed.
     */
    private void refresh() {
        DashDayFragment child;
        child = getDashDayChild();

        if (child != null) {
            child.refresh();
        }

        CalendarDashboardFragment childCalendar;
        childCalendar = getCalendarChild();

        if (childCalendar != null) {
            childCalendar.refresh();
        }

        ListDashboardFragment listChild;
        listChild = getListChild();

        if (listChild != null) {
            listChild.refresh();
        }
    }

    /**
     * The cast is by tag alone. It returns null when no fragment with the calendar tag is
     * attached.
     */
    protected CalendarDashboardFragment getCalendarChild() {
        return ((CalendarDashboardFragment) getChildFragmentManager().findFragmentByTag
                        (getString(R.string.tag_calendar_dashboard)));
    }


    protected DashDayFragment getDashDayChild() {
        return ((DashDayFragment) getChildFragmentManager().findFragmentByTag
                        (getString(R.string.tag_dash_day)));
    }


    protected ListDashboardFragment getListChild() {
        return ((ListDashboardFragment) getChildFragmentManager().findFragmentByTag
                        (getString(R.string.tag_list_dashboard)));
    }

    /**
     * The adapter is only touched when the month or year changes. With the adapter on March 2024,
     * 15 March changes nothing, while 1 April 2024 calls setMonthYear(4, 2024).
     */
    protected void setCurrentDay(DateTime currentDay) {
        mCurrentDay = currentDay;

        if (mDashboardAdapter.getMonth() != mCurrentDay
                        .getMonthOfYear() || mDashboardAdapter.getYear() != mCurrentDay
                        .getYear()) {
            mDashboardAdapter.setMonthYear(mCurrentDay
                            .getMonthOfYear(), mCurrentDay.getYear());

        }
    }

    public DateTime getCurrentDay() {
        // Created lazily in the lenient Gregorian chronology using the current time and default
        // zone. After that the same value is returned until setCurrentDay or the Today item
        // replaces it.
        if (mCurrentDay == null) {
            mCurrentDay = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
        }
        return mCurrentDay;
    }
}
