package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * EditText that gives up its focus when the keyboard's Done/Next action or the back key is used,
 * so the blur handlers of the set tiles commit the typed value.
 */
public class ClearFocusEditText extends EditText implements TextView.OnEditorActionListener {

    public ClearFocusEditText(Context context) {
        super(context);
        setupUI();
    }

    protected void setupUI() {
        this.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            this.clearFocus();
        }
        // Returning false leaves the editor action unconsumed, so the default handling still runs
        // after the focus is dropped.
        return false;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release counts, so one back press clears the focus once; the key is still
        // passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            this.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
