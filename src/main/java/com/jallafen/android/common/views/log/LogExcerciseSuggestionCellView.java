/*
 * Shows a suggestion as two labels and a button whose enabled state comes from the data's
 * "enabled" flag. setData sets both labels and then calls refreshSuggestionStatusUi. The owner can
 * also call that method on its own after changing "enabled" in the same map, so the row updates
 * without a rebind. The click handler checks the flag again at tap time and forwards the "tap"
 * map's action, type and itemId.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Row applying one suggested set (or all of them); reads "enabled", "leadingText", "trailingText"
 * and the "tap" map (action, type, itemId). A disabled row is dimmed and ignores taps.
 */
public class LogExcerciseSuggestionCellView extends ItemView {
    private static final String TAG = LogExcerciseSuggestionCellView.class.getSimpleName();

    @PIView private TextView leadingTextView;
    @PIView private TextView trailingTextView;
    @PIView private Button itemButtonView;

    public LogExcerciseSuggestionCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
            MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_suggestion_cell);
    }

    @PIMethod private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Checking here as well as disabling the button means a flag cleared in the data,
                // but not yet refreshed into the view, still blocks the tap.
                if (!isEnabledSuggestion()) return;

                Map tap = (Map) data.get("tap");
                getSelectionDelegate().selected((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("itemId"));
            }
        });
    }

    @Override public void setData(Map data) {
        super.setData(data);
        updateUi();
    }

    /**
     * Re-reads "enabled" from the data after the owner changed it.
     */
    public void refreshSuggestionStatusUi() {
        Boolean enabled = isEnabledSuggestion();
        this.itemButtonView.setEnabled(enabled);
        // Example: a disabled row draws both labels at 40% opacity, and an enabled one at full
        // opacity.
        this.leadingTextView.setAlpha(enabled ? 1f : 0.4f);
        this.trailingTextView.setAlpha(enabled ? 1f : 0.4f);
    }

    private Boolean isEnabledSuggestion() {
        Boolean enabled = (Boolean) data.get("enabled");
        // A missing or null "enabled" counts as disabled, so a row becomes tappable only when it
        // holds Boolean.TRUE.
        return enabled != null && enabled;
    }

    private void updateUi() {
        this.leadingTextView.setText((String) data.get("leadingText"));
        this.trailingTextView.setText((String) data.get("trailingText"));
        refreshSuggestionStatusUi();
    }
}
