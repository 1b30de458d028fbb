/*
 * Inflates a fixed layout for the prompt row. It overrides neither setData nor any click handling,
 * so the data it is bound to does not change what it shows.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Static prompt above the alternate exercises, telling the user they may swap the exercise.
 */
public class LogExcerciseAltPromptCellView extends ItemView {
    private static final String TAG = LogExcerciseAltPromptCellView.class.getSimpleName();

    public LogExcerciseAltPromptCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
            MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override protected void setupUI(Context context) {
        // The layout alone supplies the prompt text; no text is set from code.
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_alt_prompt_cell);
    }
}
