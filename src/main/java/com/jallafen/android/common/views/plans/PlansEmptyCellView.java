/*
 * Placeholder row for a plans list with nothing to show; it displays the data map's "text" string
 * and otherwise only hands the map to the ItemView base class.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Row telling that a plans list has nothing to show, with the text from "text".
 */
public class PlansEmptyCellView extends ItemView {
    private static final String TAG = "PlansEmptyCellView";

    @PIView
    private TextView textLabelView;

    public PlansEmptyCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plans_empty_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The entry must be a String or absent; an absent one leaves the label empty.
        textLabelView.setText((String) data.get("text"));
    }
}
