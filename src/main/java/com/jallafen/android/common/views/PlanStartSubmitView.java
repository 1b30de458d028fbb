/*
 * A submit view whose click is reported to a selection delegate as the three strings "pressed",
 * "button" and "submit". The delegate is held through a weak reference, so this view never keeps
 * it alive. Once the delegate has been collected, a click does nothing.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.ref.WeakReference;

public class PlanStartSubmitView extends LinearLayout
{
    private static final String TAG = "PlanStartSubmitView";

    private Plan workoutPlan;

    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;

    public PlanStartSubmitView(Context context, Plan plan, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context);
        selectionDelegateRef = new WeakReference<ScreenDataSourceAdapter.SelectionDelegate>(delegate);
        workoutPlan = plan;
        setupUI(context);
    }

    public PlanStartSubmitView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupUI(context);
    }

    public PlanStartSubmitView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_submit);
    }


    @PIMethod
    private void onClickSubmit(View view) {
        // get() returns null once the delegate has been garbage collected, and the click is then
        // dropped without any call.
        if (getSelectionDelegate() != null) {
            getSelectionDelegate().selected("pressed", "button", "submit");
        }
    }

    protected ScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate()
    {
        return selectionDelegateRef.get();
    }
}
