/*
 * Debug row that shows when each resource stage last ran and how many debug logs exist. setData is
 * the refresh point: it passes the data to ItemView and then rebuilds every label. Five timestamps
 * come from StaticPrefs with a default of 0, and each label shows a formatted local date-time or
 * stays empty. The log count comes from the Debug singleton.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.services.Debug;
import com.jallafen.android.common.utils.StaticPrefs;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DebugStatusCellView extends ItemView {

    private static final String TAG = "DebugStatusCellView";

    @PIView private TextView seedRecourcesLabelView;

    @PIView private TextView syncedRecourcesLabelView;

    @PIView private TextView imageRecourcesLabelView;

    @PIView private TextView acctRecourcesLabelView;

    @PIView private TextView userRecourcesLabelView;

    @PIView private TextView logsLabelView;

    public DebugStatusCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        // ItemView setup hook. It inflates the debug layout into this view so the @PIView labels
        // are bound.
        PowerInflater.inflate(this, context, R.layout.view_debug_status_cell);
    }

    @Override
    public void setData(Map data) {
        // The parent's setData runs first. The labels are then rebuilt from preferences rather
        // than from the map.
        super.setData(data);
        updateMainUi();
    }

    /*
     * Update UI
     */

    private void updateMainUi() {
        // No locale or time zone is given, so the device defaults apply. The values are read as
        // epoch milliseconds through new Date(long).
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // A default of 0L makes a missing key read as "never happened".
        Long seededTime = StaticPrefs.getLong("RESOURCE_SEEDED_TIMESTAMP", 0L);
        Long augmentedTime = StaticPrefs.getLong("RESOURCE_AUGMENTED_TIMESTAMP", 0L);
        Long syncedTime = StaticPrefs.getLong("RESOURCE_SYNCED_TIMESTAMP", 0L);
        Long userResourcesTime = StaticPrefs.getLong("RESOURCE_USER_RESOURCES_TIMESTAMP", 0L);
        Long imageResourcesTime = StaticPrefs.getLong("RESOURCE_IMAGE_RESOURCES_TIMESTAMP", 0L);
        List logs = Debug.getInstance().getLogs();

        // Only positive timestamps are formatted. For example, 0 or a negative value gives an
        // empty label.
        if(seededTime > 0) {
            seedRecourcesLabelView.setText(sdf.format(new Date(seededTime)));
        } else {
            seedRecourcesLabelView.setText("");
        }

        // The augmented timestamp is displayed in acctRecourcesLabelView.
        if(augmentedTime > 0) {
            acctRecourcesLabelView.setText(sdf.format(new Date(augmentedTime)));
        } else {
            acctRecourcesLabelView.setText("");
        }

        if(syncedTime > 0) {
            syncedRecourcesLabelView.setText(sdf.format(new Date(syncedTime)));
        } else {
            syncedRecourcesLabelView.setText("");
        }

        if(userResourcesTime > 0) {
            userRecourcesLabelView.setText(sdf.format(new Date(userResourcesTime)));
        } else {
            userRecourcesLabelView.setText("");
        }

        if(imageResourcesTime > 0) {
            imageRecourcesLabelView.setText(sdf.format(new Date(imageResourcesTime)));
        } else {
            imageRecourcesLabelView.setText("");
        }

        // Concatenating with "" turns the count into text. Passing a bare int to setText would be
        // read as a string resource id.
        logsLabelView.setText(logs.size() + "");
    }
}
