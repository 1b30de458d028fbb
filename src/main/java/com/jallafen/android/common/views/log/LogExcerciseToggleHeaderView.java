/*
 * Shows a section header with two labels and a caret, and forwards taps on its button using the
 * "tap" map's action, type and itemId. setData stores the map, and updateUi redraws the labels and
 * turns the caret according to "expanded". The header never flips that flag itself, so the caret
 * changes only when the owner rebinds the row with new data.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
 * Header of a collapsible section of the exercise log; reads "expanded", "leadingText",
 * "trailingText" and the "tap" map (action, type, itemId) from its data.
 */
public class LogExcerciseToggleHeaderView extends ItemView {
    private static final String TAG = LogExcerciseToggleHeaderView.class.getSimpleName();

    @PIView private TextView leadingTextView;
    @PIView private TextView trailingTextView;
    @PIView private ImageView caretImageView;

    public LogExcerciseToggleHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
            MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_toggle_header);
    }

    @PIMethod private void setupCaretImageView(ImageView caretImageView) {
        // Uses the same accessory tint as the group list's caret, so the two carets match.
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The map is read at click time rather than at setup, so a reused header sends the
                // values of its current binding.
                Map tap = (Map) data.get("tap");
                getSelectionDelegate().selected((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("itemId"));
            }
        });
    }

    @Override public void setData(Map data) {
        super.setData(data);
        updateUi();
    }

    private void updateUi() {
        this.leadingTextView.setText((String) data.get("leadingText"));
        this.trailingTextView.setText((String) data.get("trailingText"));

        // The caret points down while the section is open and right while it is closed.
        Boolean expanded = (Boolean) data.get("expanded");
        // A null or false flag leaves the caret at 0 degrees; only true turns it by 90.
        this.caretImageView.setRotation(expanded != null && expanded ? 90f : 0f);
    }
}
