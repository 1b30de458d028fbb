/*
 * A labelled switch row. setText and setChecked drive the inner TextView and Switch. A check
 * change is passed on to one stored listener, after the switch is tagged with this row.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class TextSwitchView extends LinearLayout
{
    @PIView
    private TextView text;
    @PIView
    private Switch switcher;

    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;

    public TextSwitchView(Context context)
    {
        super(context);
        setupUI(context);
    }

    public TextSwitchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupUI(context);
    }

    public TextSwitchView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_text_switch);
    }

    public void setText(String tex)
    {
        text.setText(tex);
    }

    /**
     * Overrides View.setSelected, so only the inner switch's selected state changes and this
     * layout's own selected state is left alone; selected is separate from checked.
     */
    public void setSelected(boolean selected) {
        switcher.setSelected(selected);
    }

    @PIMethod
    private void onCheckedChangedSwitcher(Switch s, boolean isChecked) {
        if (mCheckedChangeListener != null) {
            // Tagging the switch with this row before calling out lets a listener shared by many
            // rows find the sending TextSwitchView through getTag; with no listener set, the tag
            // is not written.
            s.setTag(R.id.checked_tag, this);
            mCheckedChangeListener.onCheckedChanged(s, isChecked);
        }
    }

    public void setChecked(boolean isChecked)
    {
        switcher.setChecked(isChecked);
    }

    @PIMethod
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        mCheckedChangeListener = listener;
    }
}
