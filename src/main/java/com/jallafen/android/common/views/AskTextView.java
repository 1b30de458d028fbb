/*
 * Ask-screen row with an editable text field. setData applies the line limits and hint from the
 * row map, then fills the text while a flag is set. The text watcher reports each user edit to the
 * selection delegate as a "changed" "text" event with the whole current text, and skips the fill
 * done by setData. getValue reads the field's current text.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Text row of the ask screen (subject or body); every edit is reported so the screen keeps the
 * text across rebuilds.
 */
public class AskTextView extends ItemView {

    @PIView
    private EditText textEditView;

    // True while setData fills the field, which is no edit of the user's.
    private boolean filling = false;

    public AskTextView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                       MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_ask_text);
    }

    @PIMethod
    private void setupTextEditView(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText in setData also triggers this watcher. The flag keeps that fill from
                // being reported as a user edit, which would send the row's own value straight
                // back to the screen.
                if (!filling) {
                    notifySelectionDelegate("changed", "text", s.toString());
                }
            }
        });
    }

    /**
     * Keys "value", "hint", "lines", "minLines" and "maxLines"; a maxLines below minLines is
     * ignored.
     */
    @Override
    public void setData(Map data) {
        super.setData(data);
        if (data == null) {
            return;
        }

        // These values are cast to Number, so the map must hold them as numbers, not strings.
        if (data.get("lines") != null) {
            this.textEditView.setLines(((Number) data.get("lines")).intValue());
        }
        int minLines = 0;
        if (data.get("minLines") != null) {
            minLines = ((Number) data.get("minLines")).intValue();
            this.textEditView.setMinLines(minLines);
        }
        // A maxLines below minLines is skipped: minLines 3 with maxLines 2 leaves the maximum
        // unchanged. Without minLines the bound is 0, so any non-negative maxLines is applied.
        if (data.get("maxLines") != null && ((Number) data.get("maxLines")).intValue() >= minLines) {
            this.textEditView.setMaxLines(((Number) data.get("maxLines")).intValue());
        }
        this.textEditView.setHint(data.get("hint") == null ? "" : data.get("hint").toString());

        this.filling = true;
        this.textEditView.setText(data.get("value") == null ? "" : data.get("value").toString());
        this.filling = false;
    }

    public String getValue() {
        return this.textEditView.getText().toString();
    }
}
