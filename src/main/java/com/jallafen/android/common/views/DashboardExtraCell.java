/*
 * Shows one event as a dashboard cell: an image, a title, a completion icon and an accessory that
 * is either dots or a caret. `updateMainUi` redraws everything from the inherited `event`, and the
 * accessory button sends a named message to the inherited message delegate based on whether the
 * event has actions.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.EventAction;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class DashboardExtraCell extends DashboardEventCellView {
    
    @PIView(id=R.id.completionIndicatorView)
    protected ImageView completionIndicatorView;
    @PIView(id=R.id.titleLabelView)
    protected TextView titleLabelView;
    @PIView(id=R.id.caretImageView)
    protected View caretImageView;
    @PIView(id=R.id.dotsImageView)
    protected View dotsImageView;
    @PIView(id=R.id.eventImageView)
    protected AsyncImageView eventImageView;
    
    public DashboardExtraCell(Context context, MessageDelegate message) {
        super(context, message);
        PowerInflater.inflate(this, context, R.layout.view_dashboard_extra_cell);
        setBackgroundResource(R.drawable.cell_background_light);
    }

    @Override
    protected void updateMainUi() {
        
        // The title is cleared before the null check, so a cell with no event shows no leftover
        // text.
        titleLabelView.setText("");
        
        if (event == null) {
            return;
        }

        setImageURL(event.getImageUrl());

        // Completed events get the checkmark drawable and all others get the exclamation drawable,
        // both supplied by the parent cell.
        if (event.getCompleted()) {
            completionIndicatorView.setImageDrawable(getCheckmarkDrawable());
        } else {
            completionIndicatorView.setImageDrawable(getExclamationDrawable());
        }

        titleLabelView.setText(event.getText());

        Map<String, EventAction> actions = event.getActions();
        // A non-empty action map shows the dots and hides the caret; a null or empty map does the
        // opposite.
        Boolean isPlus = (actions != null && actions.size() > 0);
        dotsImageView.setVisibility(isPlus ? VISIBLE : GONE);
        caretImageView.setVisibility(isPlus ? GONE : VISIBLE);
    }

    private void setImageURL(final String imageURL) {
        if (eventImageView == null) {
            return;
        }
        // Dimensions are read in pixels and cut down to ints before the async image is resized and
        // loaded.
        int width = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int height = (int) getResources().getDimension(R.dimen.ex_item_image_height);
        eventImageView
                .resize(width, height)
                .setImage(imageURL)
                .load();
    }

    public void setText(String text) {
        titleLabelView.setText(text);
    }

    public String getText() {
        return titleLabelView.getText().toString();
    }
    
    // **********************************************************************
    // PowerInflater Methods
    // **********************************************************************
    
    @PIMethod(id=R.id.eventImageView)
    protected void setupEventImageView(AsyncImageView iv) {
        iv.setBackgroundResource(R.color.cell_normal_medium_background_color);
    }

    @PIMethod
    private void setupPlusImageView(ImageView imageView) {
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupCaretImageView(ImageView imageView) {
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }
    
    @PIMethod 
    private void setupDotsImageView(ImageView view) {
        view.setColorFilter(getResources().getColor(R.color.accessory_color));
    }
    
    @PIMethod
    private void onClickAccessoryButtonView(Button button) {
        // When the delegate reference gives null, the click is ignored.
        if (messageDelegateRef.get() == null) {
            return;
        }
        // Events that have actions ask the delegate to show an action list; others ask it to open
        // the event itself.
        if (event.getActions().size() > 0) {
            messageDelegateRef.get().handleMessage("showActions", super.event);
        } else {
            messageDelegateRef.get().handleMessage("showEvent", super.event);
        }
    }
}
