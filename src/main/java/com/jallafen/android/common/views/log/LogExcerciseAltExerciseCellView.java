/*
 * Shows one alternative exercise: its difficulty label, its name, and a summary split into a short
 * and a long part. setData takes the "altExercise" entry and fills the labels. The use button
 * forwards the action, type and item id found in the map's nested "tap" entry to the selection
 * delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.Map;

public class LogExcerciseAltExerciseCellView extends ItemView {
	private static final String TAG = LogExcerciseAltExerciseCellView.class.getSimpleName();
	
	@PIView private TypefacedTextView nameLabelView;
	@PIView private TextView difficultyLabelView;
	@PIView private TypefacedTextView shortDescriptionLabelView;
	@PIView private TypefacedTextView longDescriptionLabelView;
	
	private AltExercise altExercise;

	public LogExcerciseAltExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
			MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_log_exercise_alt_exercise_cell);
	}
	
	/**
	 * At click time the listener reads the nested "tap" map from the data this view was given. It
	 * expects string values under "action", "type" and "itemId" and passes them on unchanged.
	 */
	@PIMethod private void setupUseButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                @SuppressWarnings("rawtypes")
                Map map = (Map) data.get("tap");
                String action = (String) map.get("action");
                String type = (String) map.get("type");
                String itemId = (String) map.get("itemId");

                getSelectionDelegate().selected(action, type, itemId);
            }
        });
	}
	
	@SuppressWarnings("rawtypes")
	@Override public void setData(Map data) {
		super.setData(data);
		this.altExercise = (AltExercise) data.get("altExercise");
		updateUi();
	}
	
	private void updateUi() {
	    // The label value is shown in the difficulty label.
	    String difficulty = altExercise.getLabel();
	    String name = altExercise.getName();
	    String exerciseSummary = altExercise.exerciseSummary();
	    // The summary is split at the first colon. Index 0 is the text before it, and ": " is
	    // added back to it. Index 1 is all the text after the first colon, so
	    // "Easy: less load" gives "Easy: " and " less load".
	    String shortDescription = exerciseSummary.split(":",2)[0]+": ";
	    // The summary must contain at least one colon. Without one, split returns a single element
	    // and index 1 does not exist.
	    String longDescription = exerciseSummary.split(":",2)[1];
	    
	    this.difficultyLabelView.setText(difficulty);
	    this.nameLabelView.setText(name);
	    this.shortDescriptionLabelView.setText(shortDescription);
	    this.longDescriptionLabelView.setText(longDescription);
	}
	
}
