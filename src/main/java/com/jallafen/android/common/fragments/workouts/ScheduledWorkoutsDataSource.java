/*
 * Loads one user's scheduled workouts for a single day and turns them into list rows.
 * apiParamsEventsForUser builds the calendar query for that day. loadEventsWithUserId runs the
 * query and keeps only uncompleted logger events. Shortly after construction the adapter calls it
 * through requestEvents, stores the filtered list in events, and generateViewModelDebounced
 * rebuilds sections from it. The base class holds the loading, loaded and failed flags for the one
 * request under REQUEST_EVENTS, and the delegate is told when the "events" request starts, updates
 * and resolves.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Handler;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.workouts.ScheduledWorkoutsWorkoutCellView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The workouts scheduled for one user on one day that are still to be logged, one row each.
 */
public class ScheduledWorkoutsDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Key under which the base class tracks this adapter's only request.
     */
    private static final int REQUEST_EVENTS = 1;

    private Long userId;
    private DateTime day;
    /**
     * Stays null until the first response arrives, and canShowData refuses until then.
     */
    private List<Event> events;

    /**
     * Calendar query for the scheduled ("logger") events of a user's day. Event dates are the day's
     * midnight in UTC, so the window is that UTC day, in epoch seconds.
     */
    public static Map<String, Object> apiParamsEventsForUser(Long userId, DateTime day) {
        // Year, month and day are read in day's own zone, so the window follows the date the user
        // sees. For example, 00:30 at UTC+2 is 22:30 UTC on the previous day, yet the local date
        // is the one used.
        final long start = new LocalDate(day.getYear(), day.getMonthOfYear(), day.getDayOfMonth())
                .toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("start", start);
        // Adding 86399 seconds gives the last second of the same UTC day, so the window is
        // inclusive on both ends.
        params.put("end", start + 24 * 60 * 60 - 1);
        params.put("affinity", "logger");
        params.put("user_id", userId);
        return params;
    }

    /**
     * Resolves with an ApiResponse whose result is the user's scheduled events of that day that
     * are not completed yet.
     */
    public static Promise loadEventsWithUserId(Long userId, DateTime day) {
        final Deferred deferred = new DeferredObject();

        Event.index(apiParamsEventsForUser(userId, day), Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                Api.ApiResponse response = (Api.ApiResponse) result;
                List<Event> scheduled = new ArrayList<Event>();
                for (Event event : (List<Event>) response.getResult()) {
                    // The affinity is checked again on each result. A null completed flag counts
                    // as not completed, because only Boolean.TRUE is excluded.
                    if ("logger".equals(event.getAffinity()) && !Boolean.TRUE.equals(event.getCompleted())) {
                        scheduled.add(event);
                    }
                }
                // The same response object is passed on with its result swapped for the filtered
                // list, so callers get everything else in it unchanged.
                response.setResult(scheduled);
                deferred.resolve(response);
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                // The rejection is forwarded unchanged, so callers see the same failure value as
                // Event.index gave.
                deferred.reject(rejection);
            }
        });

        return deferred.promise();
    }

    public ScheduledWorkoutsDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Long userId, DateTime day) {
        super(context, dataSourceDelegate, selectionDelegate);

        this.userId = userId;
        this.day = day;

        // Loading starts after the caller has attached this adapter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        }, 10);
    }

    @Override
    public void requestData() {
        requestEvents();
    }

    private void requestEvents() {
        // A call made while this request is pending is dropped, not queued.
        if (isLoading(REQUEST_EVENTS)) return;

        setLoading(REQUEST_EVENTS);
        // Clearing the loaded and failed flags makes them describe only this attempt.
        clearLoaded(REQUEST_EVENTS);
        clearFailed(REQUEST_EVENTS);
        notifyDelegateRequestStarted("events");

        loadEventsWithUserId(userId, day).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                // Loading is cleared before processing because canShowData returns false while
                // isLoading() is true.
                clearLoading(REQUEST_EVENTS);
                setLoaded(REQUEST_EVENTS);
                processEventsResponse((List<Event>) ((Api.ApiResponse) result).getResult());
                notifyDelegateDataUpdated("events");
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                // On failure events keeps its previous value, and the always callback still clears
                // loading and reports the request as resolved.
                setFailed(REQUEST_EVENTS);
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                clearLoading(REQUEST_EVENTS);
                notifyDelegateRequestResolved("events");
            }
        });
    }

    private void processEventsResponse(List<Event> events) {
        // The whole list is replaced, never merged.
        this.events = events;
        generateViewModel();
    }

    @Override
    protected void generateViewModelDebounced() {
        // With no events, an empty list or a load in progress, sections is left exactly as it was.
        if (!canShowData()) return;

        // One section with no header, one row per event in server order; the row's type names the
        // cell view that draws it.
        sections = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (final Event event : events) {
            rows.add(new HashMap<String, Object>() {{
                put("type", ScheduledWorkoutsWorkoutCellView.class);
                put("event", event);
            }});
        }
        sections.add(new HashMap<String, Object>() {{
            put("rows", rows);
        }});

        notifyDataSetChanged();
    }

    @Override
    public Boolean canShowData() {
        // An empty day has nothing to show, so the screen's empty text appears.
        return events != null && events.size() > 0 && !isLoading();
    }
}
