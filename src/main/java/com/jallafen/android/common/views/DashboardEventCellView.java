package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Event;

import java.lang.ref.WeakReference;

/**
 * Base of the dashboard's event cells: holds the event and the delegate its taps are sent to, and
 * redraws through updateMainUi whenever the event is set.
 */
public abstract class DashboardEventCellView extends RelativeLayout {

    /**
     * Null until setEvent is called.
     */
    protected Event event;

    /**
     * Held weakly so a cell never keeps its screen alive.
     */
    protected WeakReference<MessageDelegate> messageDelegateRef;

    public DashboardEventCellView(Context context, MessageDelegate messageDelegate) {
        super(context);
        this.messageDelegateRef = new WeakReference<MessageDelegate>(messageDelegate);
    }

    public void setEvent(Event event) {
        this.event = event;
        // Every setEvent redraws, a null event as well, so updateMainUi has to handle null.
        this.updateMainUi();
    }

    protected abstract void updateMainUi();

    // **********************************************************************
    // Completion icons
    // **********************************************************************

    protected Drawable getCheckmarkDrawable() {
        return getResources().getDrawable(R.drawable.event_complete_indicator);
    }

    protected Drawable getExclamationDrawable() {
        return getResources().getDrawable(R.drawable.event_incomplete_indicator);
    }
}
