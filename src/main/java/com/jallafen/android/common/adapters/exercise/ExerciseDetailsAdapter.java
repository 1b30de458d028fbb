package com.jallafen.android.common.adapters.exercise;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Exercise;
import com.lorretor.android.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable sections of an exercise's instructions: Steps (numbered), Tips and Variations. Only
 * the sections the exercise has entries for are listed.
 */
public class ExerciseDetailsAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "ExerciseDetailsAdapter";

    private List<String> titles = new ArrayList<>();
    private List<List<String>> entries = new ArrayList<>();

    public ExerciseDetailsAdapter(Exercise exercise) {
        List<String> steps = new ArrayList<>();
        if (exercise.getSteps() != null) {
            for (int i = 0; i < exercise.getSteps().size(); i++) {
                steps.add((i + 1) + ". " + exercise.getSteps().get(i));
            }
        }
        addGroup("Steps", steps);
        addGroup("Tips", exercise.getTips());
        addGroup("Variations", exercise.getVariations());
    }

    private void addGroup(String title, List<String> items) {
        if (items == null || items.isEmpty()) return;
        titles.add(title);
        entries.add(items);
    }

    @Override
    public int getGroupCount() {
        return titles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return entries.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return titles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return entries.get(groupPosition).get(childPosition);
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
        TextView textView = textView(convertView, parent);
        textView.setText((isExpanded ? "\u25BE " : "\u25B8 ") + titles.get(groupPosition));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setBackgroundColor(parent.getResources().getColor(R.color.section_header_light_color));
        return textView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView textView = textView(convertView, parent);
        textView.setText(entries.get(groupPosition).get(childPosition));
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setBackgroundColor(parent.getResources().getColor(android.R.color.white));
        return textView;
    }

    private TextView textView(View convertView, ViewGroup parent) {
        if (convertView instanceof TextView) return (TextView) convertView;

        Context context = parent.getContext();
        TextView textView = new TextView(context);
        int padding = DeviceInfo.dip(8, context);
        textView.setPadding(padding * 2, padding, padding, padding);
        textView.setTextColor(context.getResources().getColor(R.color.exercise_detail_grey));
        return textView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
