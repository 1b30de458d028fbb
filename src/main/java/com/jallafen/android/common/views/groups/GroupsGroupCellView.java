/*
 * Shows one group's name in a light-backed list row. When the row's button is clicked, it forwards
 * the action, type and value from the data's "tap" map to the selection delegate. setData fills
 * the name once, but the click handler reads the stored data map at click time.
 */
package com.jallafen.android.common.views.groups;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * List row of one group: its name; a tap sends the row's "tap" action.
 */
public class GroupsGroupCellView extends ItemView {

    @PIView
    private TextView nameTextView;

    public GroupsGroupCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                               MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_groups_group_cell);
        setBackgroundResource(R.drawable.cell_background_light);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // A null map or a missing "group" entry gives an empty name instead of failing; any other
        // value must be a Group for the cast to succeed.
        Group group = data == null ? null : (Group) data.get("group");
        nameTextView.setText(group == null ? "" : group.getName());
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        // Uses the shared accessory colour, the same tint the log's toggle header gives its caret.
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void onClickItemButtonView() {
        // A null data map or a missing "tap" entry turns the click into a no-op; the three entries
        // are cast to String before being sent.
        Map tap = data == null ? null : (Map) data.get("tap");
        if (tap != null) {
            notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("value"));
        }
    }
}
