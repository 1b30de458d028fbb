/*
 * Draws one day of a calendar grid: the day number, a bottom divider or top selection bar, and a
 * coloured dot for that day's workout state. setDay binds the cell to a date, gets the shared
 * CalendarDay from CalendarCache and listens to it, so state changes repaint the dot. The listener
 * is removed when the cell moves to another day or leaves the window. The selection methods switch
 * the background, the text colour and whether the bar replaces the divider.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.widgets.TypefacedTextView;

import org.joda.time.DateTime;

public class CalendarCellView extends TypefacedTextView {

    public enum State {
        NOT_STARTED,
        NOT_EMPTY,
        IN_PROGRESS,
        COMPLETE,
        NONE;

        /**
         * Maps each state to its dot bitmap; NONE falls through to the separator-coloured dot.
         */
        public static Bitmap getDrawableState(State mState) {
            switch (mState) {
                case IN_PROGRESS:
                    return mInProgressDot;
                case NOT_STARTED:
                    return mTodoDot;
                case NOT_EMPTY:
                    return mNotEmptyDot;
                case COMPLETE:
                    return mDoneDot;
            }

            return mNoneDot;
        }
    }

    private DateTime mDay;

    /**
     * The dot bitmaps are static and shared by all cells, and each new cell rebuilds and
     * overwrites them in setupUI.
     */
    private static Bitmap mTodoDot;
    private static Bitmap mNotEmptyDot;
    private static Bitmap mDoneDot;
    private static Bitmap mNoneDot;
    private static Bitmap mInProgressDot;

    private static Paint paint = new Paint();
    private static Paint sDividerPaint = new Paint();
    static {
        // Both paints draw 2dip lines: the chrome colour for the selection bar and the separator
        // colour for the bottom divider.
        paint.setColor(Application.getColorForResource(R.color.main_chrome_color));
        paint.setStrokeWidth(DeviceInfo.dip(2, Application.getInstance()));
        sDividerPaint.setColor(Application.getColorForResource(R.color.separator_color));
        sDividerPaint.setStrokeWidth(DeviceInfo.dip(2, Application.getInstance()));
    }

    private CalendarDay mCalendarDay;

    private State mState;

    private boolean showBar = false;
    private boolean showIndicator = false;

    public CalendarCellView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {

        setGravity(Gravity.CENTER);
        // The calendar_cell_height dimension sets both the layout height and the minimum height.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.calendar_cell_height));
        setMinimumHeight((int) context.getResources().getDimension(R.dimen.calendar_cell_height));
        setLayoutParams(layoutParams);

        // Each dot is the same mask tinted with SRC_ATOP, which colours only the mask's opaque
        // pixels; the in-progress dot uses a hollow mask instead.
        Drawable background = getResources().getDrawable(R.drawable.calendar_dot_solid_mask);
        background.setColorFilter(getResources().getColor(R.color.schedule_dot_todo_color), PorterDuff.Mode.SRC_ATOP);
        mTodoDot = drawableToBitmap(background);

        Drawable notEmptyBg = getResources().getDrawable(R.drawable.calendar_dot_solid_mask);
        notEmptyBg.setColorFilter(getResources().getColor(R.color.main_chrome_color), PorterDuff.Mode.SRC_ATOP);
        mNotEmptyDot = drawableToBitmap(notEmptyBg);

        Drawable background2 = getResources().getDrawable(R.drawable.calendar_dot_solid_mask);
        background2.setColorFilter(getResources().getColor(R.color.schedule_dot_done_color), PorterDuff.Mode.SRC_ATOP);
        mDoneDot = drawableToBitmap(background2);

        Drawable background3 = getResources().getDrawable(R.drawable.calendar_dot_hollow_mask);
        background3.setColorFilter(getResources().getColor(R.color.schedule_dot_inprogress_color), PorterDuff.Mode.SRC_ATOP);
        mInProgressDot = drawableToBitmap(background3);

        Drawable noneDot = getResources().getDrawable(R.drawable.calendar_dot_solid_mask);
        noneDot.setColorFilter(getResources().getColor(R.color.separator_color), PorterDuff.Mode.SRC_ATOP);
        mNoneDot = drawableToBitmap(noneDot);
    }

    public void setDay(final DateTime day) {
        // The cell detaches from its previous day first; otherwise a recycled cell would still
        // repaint for its old date.
        if (this.mDay != null && mDayUpdatedListener != null) {
            CalendarCache.getCalendarDayForDay(mDay).unregisterDayListener(mDayUpdatedListener);
        }

        this.mDay = day;

        setText(day.getDayOfMonth() + "");

        // Without a current user, no day is looked up and the cell shows no dot.
        if (User.currentUser() != null) {
            mCalendarDay = CalendarCache.getCalendarDayForDay(mDay);
            mCalendarDay.registerDayListener(mDayUpdatedListener);
            mState = mCalendarDay.getState();
        } else {
            mState = State.NONE;
        }

        // Do this after measure is called
        post(new Runnable() {
            @Override
            public void run() {
                setCircleIndicatorEnabled(!mState.equals(State.NONE));
            }
        });

    }

    private CalendarDay.OnDayUpdatedListener mDayUpdatedListener = new CalendarDay.OnDayUpdatedListener() {
        @Override
        public void onDayUpdated(final CalendarDay day) {
            // Runs whenever the bound CalendarDay reports a change, updating the state and hiding
            // the dot once the state becomes NONE.
            mState = day.getState();
            setCircleIndicatorEnabled(!mState.equals(State.NONE));
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mCalendarDay != null)
            mCalendarDay.unregisterDayListener(mDayUpdatedListener);
    }

    /**
     * Only records the flag and requests a redraw; onDraw reads the flag.
     */
    public void setCircleIndicatorEnabled(boolean enabled) {
        showIndicator = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // An unselected cell draws the divider at getBottom(). A selected cell draws the bar
        // offset by half its stroke, so the whole 2dip line sits inside the top edge.
        if (!showBar) {
            canvas.drawLine(0, getBottom(), canvas.getWidth(), getBottom(), sDividerPaint);
        } else {
            canvas.drawLine(0, paint.getStrokeWidth() / 2, canvas.getWidth(), paint.getStrokeWidth() / 2, paint);
        }

        // Draw the state above the expected stuff
        if (showIndicator) {
            Bitmap icon = State.getDrawableState(mState);
            // Centres the dot horizontally and places its top 12dip above getBottom().
            canvas.drawBitmap(icon, (getMeasuredWidth() - icon.getWidth()) / 2, getBottom() - DeviceInfo.dip(12, getContext()), null);
        }
        canvas.restore();
    }

    public boolean initialize(DateTime day){
        // Returns whether this cell shows the given day, selecting the cell if so and deselecting
        // it otherwise.
        if(DateUtils.isSameDay(mDay, day)) {
            setIsSelected();
            return true;
        }else {
            setIsDeselected();
            return false;
        }
    }

    public void setAsCurrentDay() {
        this.setBackgroundResource(R.drawable.calendar_cell_background_current);
    }

    public void setIsSelected() {
        showBar = true;
        this.setBackgroundResource(R.drawable.calendar_cell_background_selected);
        this.setTextColor(getResources().getColor(R.color.main_chrome_color));
    }

    public void setIsDeselected() {
        showBar = false;
        this.setBackgroundResource(R.drawable.calendar_cell_background_normal);
        this.setTextColor(getResources().getColor(R.color.calendar_deselected_text));

        // Today keeps its own background even when deselected, overriding the normal one set
        // above.
        if(DateUtils.isCurrentDay(mDay))
            setAsCurrentDay();
    }

    /**
     * Cells outside the shown month lose the bar and take their own text colour, without the
     * current-day check.
     */
    public void setIsDifferentMonth() {
        showBar = false;
        this.setBackgroundResource(R.drawable.calendar_cell_background_normal);
        this.setTextColor(getResources().getColor(R.color.calendar_different_month_text));
    }

    public DateTime getDay() {
        return mDay;
    }

    public CalendarDay.OnDayUpdatedListener getDayUpdatedListener() {
        return mDayUpdatedListener;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1
        else
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        // The drawable is stretched to the bitmap's bounds and drawn into it, so the bitmap holds
        // the tinted image at its intrinsic size.
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
