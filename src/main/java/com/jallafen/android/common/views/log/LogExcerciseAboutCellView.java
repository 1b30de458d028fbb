/*
 * Shows one exercise row in a workout log: its name, its thumbnail (or a default image), and a
 * coloured label for the block it belongs to. Callers pass a map to setData holding "blockForm"
 * and "exercise". updateMainUi then fills the name and image, and updateBlockTypeUi picks the
 * label colour, text and visibility. The item button reports a "view" "exercise" selection with
 * the exercise id.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

public class LogExcerciseAboutCellView extends ItemView {
	private static final String TAG = LogExcerciseAboutCellView.class.getSimpleName();
	
	@PIView private AsyncImageView mainImageView;
	@PIView private TextView blockTitleLabelView;
	@PIView private TextView nameTextView;
	
	private Exercise exercise;
	private UserWorkoutBlockForm blockForm;
	
	public LogExcerciseAboutCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
			MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_log_exercise_about_cell);
	}

	/**
	 * The listener reads the exercise field when clicked, not when set up, so it reports the
	 * exercise from the latest setData call.
	 */
	@PIMethod private void setupItemButtonView(Button buttonView) {
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				notifySelectionDelegate("view", "exercise", exercise.getExerciseId() + "");
			}
		});
	}
	
	@SuppressWarnings("rawtypes")
	@Override public void setData(Map data) {
		super.setData(data);
		this.blockForm = (UserWorkoutBlockForm) data.get("blockForm");
		this.exercise = (Exercise) data.get("exercise");
		updateMainUi();
	}
	
	private void updateMainUi() {
		this.nameTextView.setText(exercise.getName());
		// A null or empty thumbnail falls back to the bundled default image.
		if(StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) {
			this.mainImageView.setImage(exercise.getThumbnail()).load();	
		} else {
			this.mainImageView.setImage(R.drawable.default_image_sm).load();
		}
		this.updateBlockTypeUi();
	}

	private void updateBlockTypeUi() {
		// Grey is the default for any block type other than "superset" or "circuit".
		String blockColor = "#BBBBBB";
		if (blockForm.getBlockType().equals("superset")) {
			blockColor = "#6ED0E4";
		} else if (blockForm.getBlockType().equals("circuit")) {
			blockColor = "#95B537";
		}
		blockTitleLabelView.setBackgroundColor(Color.parseColor(blockColor));
		
		// With an empty summary the label is hidden (GONE) and the name gets a 12-pixel top margin
		// instead of 0, since the label no longer takes that space.
		if (blockForm.blockSummary().length() > 0) {
			this.blockTitleLabelView.setText(blockForm.blockSummary());
			this.blockTitleLabelView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nameTextView.getLayoutParams();
			lp.setMargins(4, 0, 10, 0);
			this.nameTextView.setLayoutParams(lp);
			
		} else {
			this.blockTitleLabelView.setText("");
			this.blockTitleLabelView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nameTextView.getLayoutParams();
			lp.setMargins(4, 12, 10, 0);
			this.nameTextView.setLayoutParams(lp);
		}
	}
}
