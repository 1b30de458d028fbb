/*
 * Shows one plan as a row with its name, a summary of length, days per week and difficulty, and a
 * thumbnail loaded from the plan's small image URL. At inflation, the @PIMethod hooks tint the
 * rating stars and the caret and wire the row button. setData then takes the Plan from the row map
 * and stores it in the plan field, which both updateUi and the click handler read. A tap sends the
 * plan id to the selection delegate, so setData must have run before the button is clicked.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class PlansPlanCellView extends ItemView {

    private static final String TAG = "PlansPlanCellView";

    @PIView
    private ImageView bannerImageView;
    @PIView
    private AsyncImageView mainImageView;
    @PIView
    private TextView nameTextView;
    @PIView
    private TextView descriptionTextView;
    @PIView
    private RatingBar ratingBarView;

    /**
     * Replaced on every setData and read later by the click handler and getPlan; it is null until
     * the first setData.
     */
    private Plan plan;

    public PlansPlanCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }


    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plans_plan_cell);
    }

    @PIMethod
    private void setupRatingBarView(RatingBar ratingBarView) {
        // Tinting needs a layered drawable with both a background layer and a progress layer. In
        // any other case the stars keep their default look.
        if (ratingBarView.getProgressDrawable() == null) return;
        if (!(ratingBarView.getProgressDrawable() instanceof LayerDrawable)) return;

        LayerDrawable layerDrawable = (LayerDrawable) ratingBarView.getProgressDrawable();
        Drawable emptyDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
        Drawable fullDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
        if (emptyDrawable == null) return;
        if (fullDrawable == null) return;

        int colorOn = getResources().getColor(R.color.star_rating_on_color);
        int colorOff = getResources().getColor(R.color.star_rating_off_color);

        // SRC_ATOP keeps each star's shape and replaces its color, so empty stars take the off
        // color and filled stars the on color.
        emptyDrawable.setColorFilter(colorOff, PorterDuff.Mode.SRC_ATOP);
        fullDrawable.setColorFilter(colorOn, PorterDuff.Mode.SRC_ATOP);
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plan is read at tap time, so the id comes from the most recent setData.
                notifySelectionDelegate("view", "plan", "" + plan.getPlanId());
            }
        });
    }

    public Plan getPlan() {
        return plan;
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        plan = (Plan) data.get("plan");
        updateUi();
    }

    private void updateUi() {
        // A 28-day plan with 3 entries in getDays() gives "28 Days / 3 x Week / " followed by the
        // difficulty level. The days-per-week figure is the size of the plan's days list.
        String planInformation = plan.getRecommendedLength() +
                " Days / " +
                plan.getDays().size() +
                " x Week / " +
                plan.getDifficultyLevel();

        // trim drops whitespace around the stored name, and a null name throws.
        nameTextView.setText(plan.getName().trim());
        descriptionTextView.setText(planInformation);
        ratingBarView.setVisibility(View.GONE);


        updateImageUI();

        // When no banner view was bound, the banner steps are skipped.
        if (bannerImageView == null) {
            return;
        }
        if (plan.getIsPremium()) {
            bannerImageView.setImageResource(R.drawable.plan_banner_pro);
        } else {
            bannerImageView.setImageResource(R.drawable.plan_banner_free);
        }
        bannerImageView.setVisibility(View.GONE);
    }

    private void updateImageUI() {
        String imageUrl = plan.getSmallPlanImage();
        // getDimension returns pixels as a float, and the cast truncates them. The same value is
        // used for both sides, so the thumbnail is requested square.
        int dimen = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        mainImageView.resize(dimen, dimen).setImage(imageUrl).load();
    }
}
