/*
 * List cell with an image, a name and a details line, plus a caret or a checkbox depending on
 * select mode. Every constructor ends in setupUI, which inflates a layout and sets the light
 * background. The layout is view_object_item_complex unless a layout id is passed. Content setters
 * cover plans, exercises, users and plain text. Tapping the check container flips the checkbox.
 * The checkbox's @PIMethod hook passes changes to the registered OnCheckStateChangedListener. The
 * background reflects the disabled and checked state, and only setChecked and
 * setPressStateDisabled recompute it.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.objects.search.UserObject;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.PressStateFrameLayout;

import java.util.Objects;

import org.joda.time.DateTime;

/**
 * A list view cell implementation with a embedded checkbox.
 */
public class GroupCell extends RelativeLayout {

    @PIView(id = R.id.caretImage)
    private ImageView caretImage;

    @PIView(id = R.id.playImage)
    protected ImageView playImage;

    @PIView(id = R.id.objImageComplex)
    protected AsyncImageView cellImage;

    @PIView(id = R.id.objNameComplex)
    protected TextView cellName;

    @PIView(id = R.id.objDetailsComplex)
    protected TextView cellDetails;

    @PIView(id = R.id.detailRating)
    private RatingBar detailRating;

    @PIView(id = R.id.objCheckComplex)
    private CheckBox checkBox;

    @PIView(id = R.id.checkboxWrapper)
    private ViewGroup checkboxWrapper;

    @PIView(id = R.id.accessoryWrapper)
    private ViewGroup accessoryWrapper;

    /**
     * Set to default_image_sm by setupCellImage during inflation. It serves as the placeholder and
     * error image for the image loads below.
     */
    private int placeholderResource;

    /**
     * Stored and returned only; this class never displays it.
     */
    private DateTime mDate;

    /**
     * When true, updateBackground removes the background whatever the checkbox state.
     */
    private boolean isDisabled;

    private OnCheckStateChangedListener mOnCheckedChangedListener;

    public GroupCell(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setUI(context);
    }

    public GroupCell(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setUI(context);
    }

    /**
     * Uses the caller's layout directly instead of going through setUI, so the layout may lack
     * some of the bound views.
     */
    public GroupCell(Context context, final int layout) {
        super(context);
        setupUI(context, layout);
    }

    public GroupCell(Context context) {
        super(context);
        setUI(context);
    }

    /**
     * Overridable hook that picks the default layout for the other constructors.
     */
    protected void setUI(Context context) {
        setupUI(context, R.layout.view_object_item_complex);
    }

    protected void setupUI(Context context, final int layout) {
        PowerInflater.inflate(this, context, layout);
        setBackgroundResource(R.drawable.cell_background_light);
    }

    public void setPlan(Plan plan) {
        cellName.setText(plan.getName().trim());
        // For a plan with length 30, three day entries and level "Beginner", this gives "30 Days /
        // 3 Days per week / Beginner". The middle number is the size of getDays.
        cellDetails.setText(plan.getRecommendedLength() + " Days / " + plan.getDays().size()  + " Days per week / " + plan.getDifficultyLevel());
        detailRating.setVisibility(View.GONE);
    }

    public void setDetailExerciseObject(final Exercise object) {
        // A null exercise throws NullPointerException before any view is changed.
        Objects.requireNonNull(object, "Exercise was null");
        cellName.setText(object.getName().trim());
        String details = object.getTypeString();
        // The type string and difficulty level are joined with no separator.
        cellDetails.setText(details + object.getDifficultyLevel());
        detailRating.setVisibility(View.GONE);
    }

    public void setImageURL(final String imageURL) {
        // Skips loading when the inflated layout has no cellImage view.
        if (cellImage == null) { return; }

        int displayWidth = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int displayHeight = (int) getResources().getDimension(R.dimen.ex_item_image_height);

        cellImage.resize(displayWidth, displayHeight)
                .setPlaceHolder(placeholderResource)
                .setError(placeholderResource)
                .setImage(imageURL)
                .load();
    }

    public void setText(String aText) {
        cellName.setText(aText);
    }

    public String getText() {
        return cellName.getText().toString();
    }

    public void setSelectMode(boolean select) {
        // The caret and the checkbox wrapper get opposite conditions, so select mode favors the
        // checkbox and normal mode favors the caret.
        ViewUtils.setViewVisibilityWithCondition(!select, caretImage);
        ViewUtils.setViewVisibilityWithCondition(select, checkboxWrapper);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
        // Recomputes the background so a checked cell switches to the medium background.
        updateBackground();
    }

    public void setDate(DateTime date) {
        mDate = date;
    }

    public DateTime getDate() {
        return mDate;
    }

    public void setUserObject(UserObject user) {
        // Loads the user image at the tagged-user size. Only an error drawable is set, with no
        // loading placeholder.
        cellImage
                .setImage(user.getImage())
                .resize((int) getResources().getDimension(R.dimen.tagged_user_width),
                        (int) getResources().getDimension(R.dimen.tagged_user_height))
                .setError(placeholderResource)
                .load();

        cellName.setText(user.getSlug());
    }

    @PIMethod
    private void onClickCheckContainer(PressStateFrameLayout checkContainer) {

        // Inverts the checkbox whenever its container is tapped. The background is not recomputed
        // here.
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void setOnCheckedChangeListener(OnCheckStateChangedListener listener) {
        mOnCheckedChangedListener = listener;
    }

    @PIMethod(id = R.id.objCheckComplex)
    private void onCheckedChangedCheckBox(CheckBox checkBox, boolean isChecked) {
        if (mOnCheckedChangedListener != null) {
            // Passes this cell as well, so one listener can serve many cells and tell them apart.
            mOnCheckedChangedListener.onCheckStateChanged(this, isChecked);
        }
    }

    @PIMethod(id = R.id.objImageComplex)
    protected void setupCellImage(AsyncImageView imageView) {
        placeholderResource = R.drawable.default_image_sm;
        imageView.setBackgroundResource(R.color.cell_normal_medium_background_color);
    }

    @PIMethod
    private void setupCaretImage(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    /**
     * Empty hook bound to playImage for subclasses to override.
     */
    @PIMethod(id = R.id.playImage)
    protected void setupPlayImage(ImageView playImageView) {
    }

    @PIMethod
    private void setupDetailRating(RatingBar ratingBar) {
        LayerDrawable layerDrawable;
        Drawable background;
        Drawable progressFill;

        // The method leaves the default star colors when the progress drawable is missing, is not
        // layered, or lacks a background or progress layer.
        if (ratingBar.getProgressDrawable() == null) { return; }
        if (!(ratingBar.getProgressDrawable() instanceof LayerDrawable)) { return; }

        layerDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
        background = layerDrawable.findDrawableByLayerId(android.R.id.background);
        progressFill = layerDrawable.findDrawableByLayerId(android.R.id.progress);

        if (background == null) { return; }
        if (progressFill == null) { return; }

        int onColor = getResources().getColor(R.color.star_rating_on_color);
        int offColor = getResources().getColor(R.color.star_rating_off_color);

        // SRC_ATOP tints only the opaque star pixels: the off color for the empty background layer
        // and the on color for the filled progress layer.
        background.setColorFilter(offColor, PorterDuff.Mode.SRC_ATOP);
        progressFill.setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
    }

    public interface OnCheckStateChangedListener {
        void onCheckStateChanged(GroupCell groupCell, boolean checked);
    }

    public void setPressStateDisabled(boolean pressStateDisabled) {
        isDisabled = pressStateDisabled;
        updateBackground();
    }

    private void updateBackground() {
        if (isDisabled) {
            // A resource id of 0 removes the background entirely.
            setBackgroundResource(0);
        } else if (checkBox != null && checkBox.isChecked()) {
            setBackgroundResource(R.drawable.cell_background_medium);
        } else {
            setBackgroundResource(R.drawable.cell_background_light);
        }
    }

}
