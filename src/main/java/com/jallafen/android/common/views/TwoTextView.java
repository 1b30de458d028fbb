/*
 * A vertical two-line view, with a main text over a smaller sub text, built from XML through the
 * AttributeSet constructor. setupUI sets the orientation and the tappable row background, then
 * inflates the two text views. The setters restyle those views, and setPressStateDisabled removes
 * the background or puts it back.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedTextView;

/**
 * A main text with a smaller sub text below it; a settings row or a stat tile.
 */
public class TwoTextView extends LinearLayout {
	private static final String TAG = "TwoTextView";

	@PIView private TypefacedTextView mainText;
	@PIView private TypefacedTextView subText;

	public TwoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	protected void setupUI(Context context) {
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.row_background);
		PowerInflater.inflate(this, context, R.layout.view_two_text);
	}

	@Override
	public void setGravity(int gravity) {
		super.setGravity(gravity);
		// The LinearLayout constructor can call setGravity while reading XML attributes, before
		// inflation binds the text views, so the check skips that call. After inflation, gravity
		// is passed on to both texts.
		if (this.mainText != null) {
			this.mainText.setGravity(gravity);
			this.subText.setGravity(gravity);
		}
	}

	public void setMainText(String text) {
		this.mainText.setText(text);
	}

	public TypefacedTextView getMainText() {
		return this.mainText;
	}

	public void setMainTextColor(int color) {
		this.mainText.setTextColor(color);
	}

	public void setSubText(String text) {
		this.subText.setText(text);
	}

	public void setSubTextColor(int color) {
		this.subText.setTextColor(color);
	}

	public void setTextSizes(int mainSize, int subSize) {
		// Sizes are in scaled pixels, so setTextSizes(18, 12) follows the user's font size
		// setting.
		this.mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSize);
		this.subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, subSize);
	}

	/**
	 * True: no pressed look (the view is a plain tile, not a row to tap).
	 */
	public void setPressStateDisabled(boolean disabled) {
		if (disabled) {
			setBackground(null);
		} else {
			setBackgroundResource(R.drawable.row_background);
		}
	}
}
