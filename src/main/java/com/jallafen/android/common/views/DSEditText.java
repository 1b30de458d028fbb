/*
 * Builds a numeric input row from code: an edit text that fills the remaining width, followed by a
 * short label on its right. The layout intercepts every touch event, so its own touch listener
 * handles all taps and the child edit text never sees them directly. A tap that ends without a
 * horizontal drag past the paging touch slop focuses the input, clears its text and shows the
 * keyboard. The public methods pass label, hint, text, watchers and input type through to the two
 * child views.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewConfigurationCompat;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.SimpleTextWatcher;
import com.jallafen.android.common.utils.ViewUtils;
import com.jallafen.android.common.views.log.ClearFocusEditText;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widgets.TypefacedTextView;

public class DSEditText extends LinearLayout {
    
    @PIView
    protected TypefacedTextView label;
    @PIView
    protected ClearFocusEditText input;

    public DSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public DSEditText(Context context) {
        super(context);
        setupUI(context);
    }

    public DSEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(HORIZONTAL);

        // A width of 0 with weight 1 makes the input take all the space the wrap-content label
        // leaves over.
        input = new ClearFocusEditText(context);
        input.setTypeface(null, Typeface.BOLD);
        input.setBackgroundResource(0);
        input.setTextColor(context.getResources().getColor(R.color.input_edit_text));
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Integer-only entry by default; `setAsDecimal` widens this to allow a decimal point.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams editLP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        input.setLayoutParams(editLP);

        addView(input);

        label = new TypefacedTextView(context);
        label.setTextColor(context.getResources().getColor(R.color.input_edit_text_label));
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        LinearLayout.LayoutParams labelLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        labelLP.gravity = Gravity.CENTER_VERTICAL;
        labelLP.leftMargin = DeviceInfo.dp(10);
        labelLP.rightMargin = DeviceInfo.dp(5);
        label.setLayoutParams(labelLP);

        addView(label);

        // In the layout editor the views are still built for preview, but no touch handling is
        // attached.
        if (isInEditMode()) {
            return;
        }

        // A DOWN event falls through to the last else and returns true, which consumes it so the
        // rest of the gesture reaches this listener; MOVE and UP return false.
        super.setOnTouchListener(new OnTouchListener() {
            private float mPreviousX;
            private boolean wasFromMove = false;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mPreviousX = event.getX();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A plain tap puts the focus in the input and clears any existing value, so
                    // the user always types a new number instead of editing the old one.
                    if (!wasFromMove) {
                        ViewUtils.showKeyboard(view.getContext());
                        ((DSEditText) view).getInputEditText().requestFocus();
                        ((DSEditText) view).getInputEditText().setText("");
                    }
                    // Reset after each UP so that a drag in one gesture does not block the tap in
                    // the next.
                    wasFromMove = false;
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                     float deltaX = event.getX() - mPreviousX;
                     int touchSlop = ViewConfigurationCompat
                             .getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
                     // A drag only counts when the horizontal distance is larger than the paging
                     // touch slop; a DOWN at exactly x = 0 leaves mPreviousX at 0, so that gesture
                     // is never treated as a drag.
                     if (mPreviousX != 0 && Math.abs(deltaX) > touchSlop) {
                         wasFromMove = true;
                     }
                } else {
                    return true;
                }
                return false;
            }
        });
        this.getInputEditText().setFocusable(true);
    }
    
    // **********************************************************************
    // Public API
    // **********************************************************************
    
    public void setLabel(String labelText) {
        // An empty or null label is set to INVISIBLE rather than GONE, so it keeps its margins and
        // the input width stays the same.
        label.setText(labelText);
        if (StringUtils.stringNullOrEmpty(labelText)) {
            label.setVisibility(View.INVISIBLE);
        }
        else {
            label.setVisibility(View.VISIBLE);
        }
    }
    
    public void setHint(String hint) {
        input.setHint(hint);
    }
    
    public TypefacedTextView getLabel() {
        return label;
    }
    
    public ClearFocusEditText getInputEditText() {
        return input;
    }
    
    public String getInputText() {
        return input.getText().toString();
    }
    
    public void setInputText(String text) {
        input.setText(text);
    }

    /**
     * Adds a watcher and keeps any earlier ones, so calling this twice fires both watchers on each
     * change.
     */
    public void setSimpleTextWatcher(SimpleTextWatcher simpleTextWatcher) {
        input.addTextChangedListener(simpleTextWatcher);
    }

    public void addTextChangedListener(TextWatcher logExerciseSetRepsWatcher) {
        input.addTextChangedListener(logExerciseSetRepsWatcher);
    }

    public void setAsDecimal() {
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        return true;
    }
}
