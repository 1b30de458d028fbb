/*
 * A tappable navigation row. setData shows the map's "text" entry. A click on the row's button
 * reads the map's "tap" entry and passes its "action", "type" and "value" strings to
 * notifySelectionDelegate. The @PIMethod setup methods run during inflation to tint the caret and
 * attach the click listener. The listener reads data at click time, so it always sees the latest
 * map.
 */
package com.jallafen.android.common.views.exercises;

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
 * Navigation row with a label ("text") and a caret; a tap sends the row's "tap" action to the
 * selection delegate.
 */
public class ExerciseHomeGroupCellView extends ItemView {
    private static final String TAG = ExerciseHomeGroupCellView.class.getSimpleName();

    @PIView private TextView textLabelView;

    public ExerciseHomeGroupCellView(Context context,
                                     ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                     MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_home_group_cell);
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        // The tint replaces the caret drawable's own color with the accessory color.
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click before any setData, or on a row whose map has no "tap", does nothing.
                if (data == null) return;

                Map tapAction = (Map) data.get("tap");
                if (tapAction == null) return;

                // Each of the three entries must be a String or absent; an absent one is passed as
                // null.
                notifySelectionDelegate((String) tapAction.get("action"), (String) tapAction.get("type"), (String) tapAction.get("value"));
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        textLabelView.setText((String) data.get("text"));
    }
}
