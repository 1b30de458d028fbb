/*
 * Renders an exercise as a list row with a thumbnail, its trimmed name and a description built
 * from its types and difficulty. The "isBrowsing" flag in the data map chooses one of two modes:
 * browsing shows the caret, and otherwise a checkbox reflects "isSelected" and can be toggled.
 * Tapping the row or the checkbox wrapper passes the action, type and value strings from the "tap"
 * or "toggle" sub-map to the selection delegate, so the data map decides what each gesture means.
 * setData must run before any click, since the handlers read the inherited data field.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExerciseGroupExerciseCellView extends ItemView {
    private static final String TAG = ExerciseGroupExerciseCellView.class.getSimpleName();

    @PIView private View caretImageView;
    @PIView private AsyncImageView mainImageView;
    @PIView private TextView nameTextView;
    @PIView private TextView descriptionTextView;
    @PIView private RatingBar ratingBarView;
    @PIView private View checkboxWrapperView;
    @PIView private CheckBox checkboxView;
    private Exercise exercise;

    public ExerciseGroupExerciseCellView(Context context,
                                         ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                         MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_group_exercise_cell);
    }

    @PIMethod
    private void setupRatingBarView(RatingBar ratingBar) {
        // The method returns early unless the progress drawable is a LayerDrawable with both a
        // background and a progress layer; in those cases the default star colours stay.
        if (ratingBar.getProgressDrawable() == null) return;
        if (!(ratingBar.getProgressDrawable() instanceof LayerDrawable)) return;

        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        Drawable background = stars.findDrawableByLayerId(android.R.id.background);
        Drawable progress = stars.findDrawableByLayerId(android.R.id.progress);

        if (background == null) return;
        if (progress == null) return;

        int onColor = getResources().getColor(R.color.star_rating_on_color);
        int offColor = getResources().getColor(R.color.star_rating_off_color);

        // SRC_ATOP keeps each layer's shape and alpha but replaces its colour, so empty stars take
        // the off colour and filled stars the on colour.
        background.setColorFilter(offColor, PorterDuff.Mode.SRC_ATOP);
        progress.setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null data map or a missing "tap" entry makes the tap a no-op.
                if (data == null) return;

                Map tapAction = (Map) data.get("tap");
                if (tapAction == null) return;

                String action = (String) tapAction.get("action");
                String type = (String) tapAction.get("type");
                String value = (String) tapAction.get("value");
                notifySelectionDelegate(action, type, value);
            }
        });
    }

    @PIMethod
    private void onClickCheckboxContainerView(PressStateFrameLayout wrapper) {
        // The checkbox flips before the delegate is told, so the row reflects the change at once.
        // The "toggle" map is read without a null check, so the data must hold it whenever the
        // wrapper can be tapped.
        checkboxView.setChecked(!checkboxView.isChecked());

        Map toggleAction = (Map) data.get("toggle");
        String action = (String) toggleAction.get("action");
        String type = (String) toggleAction.get("type");
        String value = (String) toggleAction.get("value");
        notifySelectionDelegate(action, type, value);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        this.exercise = (Exercise) data.get("exercise");
        updateMainUi();
    }

    private void updateMainUi() {
        // The name must be non-null; trim strips leading and trailing whitespace before display.
        String exerciseTitle = this.exercise.getName().trim();

        List<String> descriptionArrayList = new ArrayList<String>();
        if (this.exercise.getTypes() != null) {
            descriptionArrayList.addAll(this.exercise.getTypes());
        }

        if (exercise.getDifficultyLevel() != null)
            descriptionArrayList.add(exercise.getDifficultyLevel());

        // For example, types ["Strength", "Core"] with difficulty "Beginner" give "Strength / Core
        // / Beginner". With no types and no difficulty, the result is an empty string.
        String exerciseDescription = Joiner.on(" / ").join(descriptionArrayList);

        nameTextView.setText(exerciseTitle);
        descriptionTextView.setText(exerciseDescription);
        ratingBarView.setVisibility(GONE);

        updateImageUI();

        // A missing "isBrowsing" flag counts as not browsing. In that case "isSelected" is unboxed
        // inside setSelected, so it must be present.
        if (this.data.get("isBrowsing") != null && (Boolean) this.data.get("isBrowsing")) {
            caretImageView.setVisibility(View.VISIBLE);
            checkboxWrapperView.setVisibility(View.GONE);
        } else {
            setSelected((Boolean) this.data.get("isSelected"));
        }
    }

    private void updateImageUI() {
        String thumbnail = exercise.getThumbnail();

        // A null or empty thumbnail falls back to the bundled default image, which also serves as
        // the placeholder and error image below.
        if (StringUtils.stringNotNullOrEmpty(thumbnail)) {
            mainImageView.setImage(thumbnail);
        } else {
            mainImageView.setImage(R.drawable.default_image_sm);
        }

        int imageWidth = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int imageHeight = (int) getResources().getDimension(R.dimen.ex_item_image_height);
        mainImageView.resize(imageWidth, imageHeight)
                .setPlaceHolder(R.drawable.default_image_sm)
                .setError(R.drawable.default_image_sm)
                .load();
    }

    /**
     * The parameter is a boxed Boolean, so this method overloads View.setSelected(boolean) rather
     * than overriding it, and a call with a primitive argument resolves to the View method. While
     * browsing it returns at once, so the checkbox stays hidden.
     */
    public void setSelected(Boolean selected) {
        if (this.data.get("isBrowsing") != null && (Boolean) this.data.get("isBrowsing")) {
            return;
        }

        caretImageView.setVisibility(View.GONE);
        checkboxWrapperView.setVisibility(View.VISIBLE);
        checkboxView.setChecked(selected);
    }
}
