/*
 * Inflates the add-set row and wires its button so that a click reports the fixed selection
 * "pressed", "button", "add" to the selection delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Last row of the exercise log; its button asks the owner to add a set.
 */
public class LogExcerciseAddSetCellView extends ItemView {
    private static final String TAG = LogExcerciseAddSetCellView.class.getSimpleName();

    public LogExcerciseAddSetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
            MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_add_set_cell);
    }

    @PIMethod private void setupAddSetButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unlike the rows that read a "tap" map, this row sends constant values and reads
                // nothing from its data, so every add-set row sends the same selection whatever it
                // is bound to.
                getSelectionDelegate().selected("pressed", "button", "add");
            }
        });
    }
}
