/*
 * Row for one client in a selector list: setData shows the client's display name, and the button
 * listener set up at inflation passes the stored map's "tap" action, type and value to the
 * selection delegate. The caret is tinted with the accessory colour.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Client;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Row of a trainer's client; a tap sends the row's "tap" selection.
 */
public class ClientSelectorClientCellView extends ItemView {
    private final static String TAG = ClientSelectorClientCellView.class.getSimpleName();

    @PIView
    private TextView nameTextView;

    public ClientSelectorClientCellView(final Context context, final ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, final MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_client_selector_client_cell);
    }

    @PIMethod
    private void setupCaretImageView(final ImageView caretImageView) {
        caretImageView.setColorFilter(this.getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(final Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map stored by setData is read at click time, so the row sends whatever
                // selection its latest data holds; that map must contain a "tap" entry by then.
                Map tap = (Map) ClientSelectorClientCellView.this.data.get("tap");
                ClientSelectorClientCellView.this.notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("value"));
            }
        });
    }

    @Override
    public void setData(final Map data) {
        super.setData(data);
        // The "client" entry must be present and a Client; a null display name shows as empty
        // text.
        String name = ((Client) data.get("client")).displayName();
        this.nameTextView.setText(name != null ? name : "");
    }
}
