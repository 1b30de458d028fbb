/*
 * Inflates the notes row and, on each setData, copies the "instructions" string from the data map
 * into its text view.
 */
package com.jallafen.android.common.views.log;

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
 * Row showing the exercise's instructions ("instructions" in the data).
 */
public class LogExcerciseNotesCellView extends ItemView {
    private static final String TAG = LogExcerciseNotesCellView.class.getSimpleName();

    @PIView private TextView instructionsTextView;

    public LogExcerciseNotesCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
            MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_notes_cell);
    }

    @Override public void setData(Map data) {
        super.setData(data);
        // Every binding overwrites the text, so a reused row never keeps an earlier exercise's
        // instructions; a missing entry casts to null, which TextView shows as empty text.
        this.instructionsTextView.setText((String) data.get("instructions"));
    }
}
