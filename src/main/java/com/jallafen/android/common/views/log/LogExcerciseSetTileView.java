package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;

import java.util.Map;

/**
 * Define the behavior of the tile used to represent a user exercise
 * form entity.
 */
public abstract class LogExcerciseSetTileView extends ItemView {

    @SuppressWarnings("unused")
    private static final String TAG = LogExcerciseSetTileView.class.getSimpleName();


    /**
     * The exercise set form backing this tile.
     */
    protected UserWorkoutBlockExerciseSetForm setForm;


    /**
     * Define a new instance of the exercise form tile.
     * @param context The context to use.
     */
    public LogExcerciseSetTileView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }


    /**
     * Define the overlay view, shown while editing.
     */
    @PIView private View overlayView;


    /**
     * Define the text prompt for the current set.
     */
    @PIView private TextView promptView;


    /**
     * Define the icon to use for toggling the exercise set.
     */
    @PIView private ImageView toggleIconView;


    /**
     * Define the state of the overlay view.
     *
     * @param overlayView The view to modify the state of.
     */
    @PIMethod
    private void setupOverlayView(View overlayView) {
        overlayView.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                // The "select" entry must be a map holding "action", "type" and "value" strings; a
                // missing entry throws here when the overlay is tapped, not when the data is set.
                Map<String, Object> modifiedData = (Map<String, Object>) data.get("select");

                String action = (String) modifiedData.get("action");
                String type = (String) modifiedData.get("type");
                String value = (String) modifiedData.get("value");

                // The overlay itself carries no state; the selection delegate decides what the
                // action means and is expected to push new data back through setData.
                getSelectionDelegate().selected(action, type, value);
            }
        });
    }


    // ==========================================================================================
    // Update the view state
    // ==========================================================================================


    @Override
    public void setData(final Map data) {
        super.setData(data);

        // This runs after the parent has stored the map, so updateUi can read both data and
        // setForm.
        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");

        updateUi();
    }


    /**
     * Update the UI based on the state of the local data.
     */
    private void updateUi() {

        /*
         * Display the overlay region.  We want to hide it if we're not editing, and let
         * it show otherwise, but modify its appearance/contents, based on the selected state.
         */
        overlayView.setVisibility(View.GONE);

        // The "editing" entry must be present: unboxing a null Boolean throws, so data without
        // this key cannot be displayed.
        Boolean editing = (Boolean) data.get("editing");

        // The overlay is hidden first, so leaving edit mode always removes it, even when the view
        // is reused for another row.
        if (!editing) {
            return;
        }

        overlayView.setVisibility(View.VISIBLE);

        // Update the state of the overlay view
        Boolean selected = (Boolean) data.get("selected");
        // The "selected" entry is unboxed as well and must be present whenever "editing" is true.
        if (selected) {

            // Display normally
            overlayView.setBackgroundColor(Color.TRANSPARENT);

            // Show / set the prompt and toggle icon.
            promptView.setText("");
            // Selected sets show a minus icon in the delete colour, unselected ones a plus icon in
            // the add colour, so the icon shows what a tap would do.
            toggleIconView.setImageResource(R.drawable.icon_minus_filled);
            toggleIconView.setColorFilter(getResources().getColor(R.color.delete_color));

        } else {

            // Fade the color on the overlay and display a custom message
            overlayView.setBackgroundColor(getResources().getColor(R.color.cell_normal_light_background_color));

            // Show / set the prompt and toggle icon.
            promptView.setText("Add " + data.get("title"));
            // The prompt text comes from the "title" entry; a missing title shows as "Add null".
            toggleIconView.setImageResource(R.drawable.icon_plus_filled);
            toggleIconView.setColorFilter(getResources().getColor(R.color.add_color));

        }
    }


}
