package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Picker row of the ask screen: shows the chosen option's label (or the hint while none is
 * chosen); a tap asks for the list of options.
 */
public class AskSelectView extends ItemView {

    @PIView
    private TextView labelTextView;

    private String label;
    private String value;
    /**
     * Empty until some option brings a hint.
     */
    private String hint = "";

    public AskSelectView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                         MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_ask_select);
    }

    /**
     * Keys "label" and "value" of the option; "hint" is kept when a later option has none.
     */
    @Override
    public void setData(Map data) {
        super.setData(data);
        // With a null map the row keeps what it showed before.
        if (data == null) {
            return;
        }

        // Values of any type are kept as their toString(); a missing key gives null.
        this.label = data.get("label") == null ? null : data.get("label").toString();
        this.value = data.get("value") == null ? null : data.get("value").toString();
        if (data.get("hint") != null) {
            this.hint = data.get("hint").toString();
        }

        // An empty label counts as nothing chosen, so the hint is shown in the hint colour.
        boolean chosen = this.label != null && this.label.length() > 0;
        this.labelTextView.setText(chosen ? this.label : this.hint);
        this.labelTextView.setTextColor(getResources().getColor(chosen ? R.color.black : R.color.ask_hint_color));
    }

    public String getLabel() {
        return this.label;
    }

    public String getValue() {
        return this.value;
    }

    @PIMethod
    private void onClickItemButtonView() {
        // The value is always "recipient", never the chosen option; getValue gives the option.
        notifySelectionDelegate("pressed", "button", "recipient");
    }
}
