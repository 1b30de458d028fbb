/*
 * Vertical header row inflated from a layout, showing a group's name and an icon for its expanded
 * or collapsed state.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Group header of an expandable list: the group's name and an indicator of its open state.
 */
public class HeaderView extends LinearLayout {
	private static final String TAG = "HeaderView";

	@PIView private TextView groupName;
	@PIView private ImageView groupIndicator;

	public HeaderView(Context context) {
		super(context);
		setupUI(context);
	}

	protected void setupUI(Context context) {
		setOrientation(VERTICAL);
		PowerInflater.inflate(this, context, R.layout.view_header);
	}

	/**
	 * Each call sets the name and the icon together, so a reused header shows the state of the
	 * group it is currently bound to.
	 */
	public void setGroupMode(boolean expanded, String name) {
		this.groupName.setText(name);
		this.groupIndicator.setImageResource(expanded ? R.drawable.ic_group_expanded : R.drawable.ic_group_collapsed);
	}

	/**
	 * Hands out the TextView itself so callers can style it beyond the name.
	 */
	public TextView getGroupName() {
		return this.groupName;
	}
}
