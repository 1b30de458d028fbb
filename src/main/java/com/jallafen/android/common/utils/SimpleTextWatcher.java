package com.jallafen.android.common.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that hands over just the new text on each change.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    public abstract void onTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change, before afterTextChanged, and passes the whole text, not just the
        // changed range.
        this.onTextChanged(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
