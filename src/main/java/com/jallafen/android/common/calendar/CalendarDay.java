/*
 * Holds the events of one day in three lists chosen by each event's affinity string, and derives
 * filtered lists and a display state from them. addEvent and clearEvents change the lists and then
 * notify every registered listener still reachable through its weak reference, passing this day.
 * getState combines the lists with the current user's trainer flag and the trainer-mode setting to
 * pick the cell state. Listener registration, removal and notification all use the mListeners
 * lock.
 */
package com.jallafen.android.common.calendar;

import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

public class CalendarDay {

    private DateTime mDay;

    /**
     * Held weakly, so a listener kept alive only by this list can be garbage collected; its entry
     * then reads null and is skipped.
     */
    private final ArrayList<WeakReference<OnDayUpdatedListener>> mListeners = new ArrayList<>();

    public interface OnDayUpdatedListener {
        void onDayUpdated(final CalendarDay calDay);
    }

    public CalendarDay(DateTime day) {
        mDay = day;
    }


    public DateTime getDay() {
        return mDay;
    }

    private ArrayList<Event> scheduledWorkouts = new ArrayList<>();
    private ArrayList<Event> loggedWorkouts = new ArrayList<>();
    private ArrayList<Event> links = new ArrayList<>();

    public List<Event> allEvents() {
        List<Event> events = new ArrayList<>();
        events.addAll(scheduledWorkouts);
        events.addAll(loggedWorkouts);
        events.addAll(links);
        return events;
    }

    /**
     * Returns every scheduled event plus the logged ones with a positive planWorkoutId; logged
     * ones with planWorkoutId 0 or less go to extraWorkoutEvents instead, so the two methods split
     * the logged list without overlap.
     */
    public List<Event> planWorkoutEvents() {
        List<Event> events = new ArrayList<>();
        events.addAll(scheduledWorkouts);
        for(Event e: loggedWorkouts){
          if(e.planWorkoutId() > 0) {
              events.add(e);
          }
        }
        return events;
    }

    public List<Event> extraWorkoutEvents(){
        List<Event> events = new ArrayList<>();
        for(Event e: loggedWorkouts){
           if(e.planWorkoutId() < 1){
               events.add(e);
           }
        }

        return events;
    }

    /**
     * Returns the live list, not a copy: changes made through it skip the listeners, and after
     * clearEvents the returned list is no longer the one this day uses.
     */
    public List<Event> loggedWorkoutEvents(){
        return loggedWorkouts;
    }

    public ArrayList<Event> linkEvents(){
        return links;
    }

    /**
     * getAffinity() must be non-null. An event whose affinity is none of the three strings is
     * dropped, yet listeners are still notified.
     */
    public void addEvent(Event e) {
        if (e.getAffinity().equals("logger")) {
            addScheduledWorkout(e);
        } else if (e.getAffinity().equals("summary")) {
            addLoggedWorkout(e);
        } else if (e.getAffinity().equals("webview")) {
            addLink(e);
        }
        fireOnDayUpdatedListeners();
    }

    /**
     * Replaces any event with the same objectId: remove(null) does nothing when none exists, and
     * add appends, so a replaced event moves to the end of the list.
     */
    private void addScheduledWorkout(Event event) {
        Event existingEvent = eventByObjectId(event.getObjectId(), scheduledWorkouts);
        scheduledWorkouts.remove(existingEvent);
        scheduledWorkouts.add(event);
    }

    private void addLoggedWorkout(Event event) {
        Event existingEvent = eventByObjectId(event.getObjectId(), loggedWorkouts);
        loggedWorkouts.remove(existingEvent);
        loggedWorkouts.add(event);
    }

    private void addLink(Event event) {
        Event existingEvent = eventByObjectId(event.getObjectId(), links);
        links.remove(existingEvent);
        links.add(event);
    }

    public void clearEvents() {
        scheduledWorkouts = new ArrayList<>();
        loggedWorkouts = new ArrayList<>();
        links = new ArrayList<>();
        fireOnDayUpdatedListeners();
    }

    /**
     * Returns true for a day with no events, since the loop has nothing to reject; getState checks
     * the size before calling it.
     */
    public Boolean isComplete() {
        List<Event> events = allEvents();
        for (Event e : events) {
            if (!e.getCompleted()) {
                return false;
            }
        }
        return true;
    }

    public Boolean hasCompleteEvent() {
        List<Event> events = allEvents();
        for (Event e : events) {
            if(e.getCompleted()) {
               return true;
            }
        }
        return false;
    }

    /**
     * Linear scan returning the first event whose objectId equals the given one, or null; each
     * stored event needs a non-null objectId.
     */
    private Event eventByObjectId(Long objectId, Collection<Event> collection) {
        for (Event e : collection) {
            if (e.getObjectId().equals(objectId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Example: outside trainer mode, three events with one completed make isComplete false and
     * hasCompleteEvent true, so IN_PROGRESS. In trainer mode with a trainer user and any plan
     * event, NOT_EMPTY wins before completion is checked.
     */
    public CalendarCellView.State getState(){
        Boolean isTrainer = User.currentUser() != null ? User.currentUser().getIsTrainer() : false;
        if(planWorkoutEvents().size() > 0 && Settings.getInstance().getTrainerMode() && isTrainer){
             return CalendarCellView.State.NOT_EMPTY;
           }else if(allEvents().size() > 0 && isComplete()){
               return CalendarCellView.State.COMPLETE;
           }else if(allEvents().size() > 0 && hasCompleteEvent()){
               return CalendarCellView.State.IN_PROGRESS;
           }else if(allEvents().size() > 0 && !hasCompleteEvent() ){
               return CalendarCellView.State.NOT_STARTED;
           }else{
               return CalendarCellView.State.NONE;
           }
    }

    /**
     * Duplicates are detected with equals on the referenced listener, so registering the same
     * listener twice keeps one entry.
     */
    public void registerDayListener(OnDayUpdatedListener l) {
        synchronized (mListeners) {
            // WeakReference has identity equality, so compare the referenced listeners
            boolean alreadyRegistered = false;
            for (WeakReference<OnDayUpdatedListener> weakRef : mListeners) {
                if (weakRef != null && weakRef.get() != null && weakRef.get().equals(l)) {
                    alreadyRegistered = true;
                    break;
                }
            }
            if(!alreadyRegistered) {
                mListeners.add(new WeakReference<>(l));
            }
        }
    }

    /**
     * Removes only the first entry whose listener equals l; an unknown listener leaves the list
     * unchanged.
     */
    public void unregisterDayListener(OnDayUpdatedListener l) {
        synchronized (mListeners) {
            int i = -1;
            for (int a = 0; a < mListeners.size(); a++) {
                WeakReference<OnDayUpdatedListener> weakRef = mListeners.get(a);
                if (weakRef != null && weakRef.get() != null && weakRef.get().equals(l)){
                    i = a;
                    break;
                }
            }
            if (i != -1) {
                mListeners.remove(i);
            }
        }
    }

    /**
     * Callbacks run on the calling thread while the mListeners lock is held.
     */
    protected void fireOnDayUpdatedListeners() {
        synchronized (mListeners) {
            for (WeakReference<OnDayUpdatedListener> weakRef : mListeners) {
                if(weakRef != null) {
                    OnDayUpdatedListener listener = weakRef.get();
                    if (listener != null) {
                        listener.onDayUpdated(this);
                    }
                }
            }
        }
    }
}
