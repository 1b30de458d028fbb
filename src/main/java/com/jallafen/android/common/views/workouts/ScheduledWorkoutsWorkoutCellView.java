/*
 * Renders one scheduled-workout row. setData takes the Event under the "event" key, shows its
 * trimmed text as the name and loads its image as a square thumbnail. A tap on the row's button
 * reports a "view"/"workout" selection, with the event's object id, to the selection delegate
 * passed to the constructor. PowerInflater fills the @PIView fields and calls the @PIMethod setups
 * during setupUI.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class ScheduledWorkoutsWorkoutCellView extends ItemView
{
    private final static String TAG = ScheduledWorkoutsWorkoutCellView.class.getSimpleName();

    private Event event;

    @PIView
    private TextView nameTextView;
    @PIView
    private AsyncImageView mainImageView;

    public ScheduledWorkoutsWorkoutCellView(final Context context, final ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, final MessageDelegate messageDelegate)
    {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(final Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_scheduled_workouts_workout_cell);
    }

    @PIMethod
    private void setupCaretImageView(final ImageView caretImageView)
    {
        caretImageView.setColorFilter(this.getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(final Button buttonView)
    {
        buttonView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The id is read when the click happens, so it comes from the most recent setData.
                // Concatenating with an empty string turns it into a string.
                ScheduledWorkoutsWorkoutCellView.this.notifySelectionDelegate("view", "workout", "" + ScheduledWorkoutsWorkoutCellView.this.event.getObjectId());
            }
        });
    }

    @Override
    public void setData(final Map data)
    {
        super.setData(data);
        // The map must hold an Event under "event", since any other type fails the cast.
        this.event = (Event) data.get("event");
        this.updateUi();
    }

    /**
     * ********************************
     * Data
     * ********************************
     */

    private void updateUi()
    {
        this.nameTextView.setText(this.event.getText().trim());

        this.updateImageUI();
    }

    private void updateImageUI()
    {
        String activeImageUrl = this.event.getImageUrl();

        this.mainImageView.setImage(activeImageUrl);
        // The dimension is truncated to whole pixels and used for both sides, so the image is
        // resized to a square before load starts fetching it.
        int resizeDimension = (int) this.getResources().getDimension(R.dimen.ex_item_image_width);
        this.mainImageView.resize(resizeDimension, resizeDimension).load();
    }
}
