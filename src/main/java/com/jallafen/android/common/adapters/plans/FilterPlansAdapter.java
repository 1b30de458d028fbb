package com.jallafen.android.common.adapters.plans;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.lorretor.android.device.DeviceInfo;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Plan filter categories as groups and their options as checkable children. A tap on an option
 * toggles it. The adapter works on its own copy of the filter, so the plans list sees nothing
 * until the copy is handed back (Apply).
 */
public class FilterPlansAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {
    private static final String TAG = "FilterPlansAdapter";

    private PlanFilterObject planFilterObject;

    public FilterPlansAdapter(PlanFilterObject planFilterObject) {
        this.planFilterObject = planFilterObject == null ? new PlanFilterObject() : SerializationUtils.clone(planFilterObject);
    }

    public PlanFilterObject getPlanFilterObject() {
        return planFilterObject;
    }

    public void reset() {
        planFilterObject.clear();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        String category = getGroup(groupPosition);
        String option = getChild(groupPosition, childPosition);
        planFilterObject.setSelected(category, option, !planFilterObject.isSelected(category, option));
        notifyDataSetChanged();
        return true;
    }

    @Override
    public int getGroupCount() {
        return planFilterObject.getCategories().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return planFilterObject.getOptions(getGroup(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return planFilterObject.getCategories().get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return planFilterObject.getOptions(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            Context context = parent.getContext();
            textView = new TextView(context);
            int padding = DeviceInfo.dip(12, context);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(context.getResources().getColor(R.color.black));
            textView.setBackgroundColor(context.getResources().getColor(R.color.section_header_light_color));
        }
        textView.setText((isExpanded ? "\u25BE " : "\u25B8 ") + getGroup(groupPosition));
        return textView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CheckedTextView checkedTextView = (CheckedTextView) convertView;
        if (checkedTextView == null) {
            checkedTextView = (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        String option = getChild(groupPosition, childPosition);
        checkedTextView.setText(option);
        checkedTextView.setChecked(planFilterObject.isSelected(getGroup(groupPosition), option));
        return checkedTextView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
