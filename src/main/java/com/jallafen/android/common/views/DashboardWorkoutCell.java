/*
 * Renders one workout event as a dashboard cell. The constructor inflates the given layout with
 * PowerInflater, which ties the @PIView fields and the @PIMethod hooks to views by id, and then
 * sets the light cell background. updateMainUi fills the cell from the inherited event: the image,
 * a completion icon, the title, and either a dots or a caret accessory. A tap on the accessory
 * button sends "showActions" or "showEvent" to the message delegate. Both choices use the same
 * test on the event's actions map.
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

public class DashboardWorkoutCell extends DashboardEventCellView {

    @PIView(id = R.id.titleLabelView)
    protected TextView titleLabelView;

    @PIView(id = R.id.completionIndicatorView)
    protected ImageView completionIndicatorView;

    @PIView(id = R.id.caretImageView)
    protected View caretImageView;

    @PIView(id = R.id.dotsImageView)
    protected View dotsImageView;

    @PIView(id = R.id.eventImageView)
    protected AsyncImageView eventImageView;

    /**
     * Drawable id used as both the loading placeholder and the error image in setImageURL.
     * setupEventImageView first sets it at inflation, and each updateMainUi run replaces it.
     */
    protected int placeholderResource;

    public DashboardWorkoutCell(Context context, MessageDelegate messageDelegate, int viewLayoutId) {
        super(context, messageDelegate);
        PowerInflater.inflate(this, context, viewLayoutId);
        setBackgroundResource(R.drawable.cell_background_light);
    }

    @Override
    protected void updateMainUi() {
        // These resets run before the null check, so a cell given no event still ends up with an
        // empty title. The clipboard placeholder overrides the default_image_sm value set at
        // inflation.
        setPlaceholderResource(R.drawable.placeholder_clipboard);
        titleLabelView.setText("");

        if (event == null) { return; }

        setImageURL(event.getImageUrl());

        // A completed event shows the checkmark drawable and any other event shows the exclamation
        // drawable. Both come from the parent's getters.
        if (event.getCompleted()) {
            completionIndicatorView.setImageDrawable(getCheckmarkDrawable());
        } else {
            completionIndicatorView.setImageDrawable(getExclamationDrawable());
        }

        titleLabelView.setText(event.getText());


        Map<String,EventAction> actions = event.getActions();
        // Dots appear only for a non-null, non-empty actions map; a map with two entries shows
        // dots and hides the caret. A null or empty map shows the caret instead, so exactly one of
        // the two accessories is visible.
        Boolean showDots = (actions != null && actions.size() > 0);
        dotsImageView.setVisibility(showDots ? View.VISIBLE : View.GONE);
        caretImageView.setVisibility(showDots ? View.GONE : View.VISIBLE);

    }

    private void setImageURL(final String imageURL) {
        // Returns quietly when the inflated layout has no eventImageView.
        if (eventImageView == null) { return; }

        // getDimension returns pixels as a float and the cast truncates it, so 48.7 becomes 48.
        int displayWidth = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int displayHeight = (int) getResources().getDimension(R.dimen.ex_item_image_height);

        eventImageView.resize(displayWidth, displayHeight)
                .setPlaceHolder(placeholderResource)
                .setError(placeholderResource)
                .setImage(imageURL)
                .load();
    }

    public void setText(String aText) {
        titleLabelView.setText(aText);
    }

    public String getText() {
        return titleLabelView.getText().toString();
    }

    /**
     * Runs during inflation. It sets the starting placeholder and a medium background behind the
     * image while it loads.
     */
    @PIMethod(id = R.id.eventImageView)
    protected void setupEventImageView(AsyncImageView eventImageView) {
        placeholderResource = R.drawable.default_image_sm;
        eventImageView.setBackgroundResource(R.color.cell_normal_medium_background_color);
    }

    /**
     * This method and the two setup methods after it tint their accessory icons with the shared
     * accessory color.
     */
    @PIMethod
    private void setupPlusImageView(ImageView plusImageView) {
        plusImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupDotsImageView(ImageView dotsImageView) {
        dotsImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    /**
     * Click hook for the accessory button. It returns early when the delegate reference yields
     * null.
     */
    @PIMethod
    private void onClickAccessoryButtonView(Button accessoryButtonView) {
        if (messageDelegateRef.get() == null) {
            return;
        }
        // Uses the same non-null, non-empty test as showDots, so a cell showing dots sends
        // "showActions" and a cell showing the caret sends "showEvent".
        if (event.getActions() != null && event.getActions().size() > 0) {
            messageDelegateRef.get().handleMessage("showActions", event);
        } else {
            messageDelegateRef.get().handleMessage("showEvent", event);
        }
    }

    public void setPlaceholderResource(int placeholderResource) {
        this.placeholderResource = placeholderResource;
    }

}
