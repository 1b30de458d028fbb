package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;

import java.util.Map;

/**
 * Row of a ScreenDataSourceAdapter list, created by reflection from the row's "type". Subclasses
 * inflate their layout in setupUI and read their row map in setData. A plain ItemView (a section
 * without header) draws nothing.
 */
public class ItemView extends LinearLayout {
	private static final String TAG = "ItemView";

	protected Map data;

	private ScreenDataSourceAdapter.SelectionDelegate selectionDelegate;
	private MessageDelegate messageDelegate;

	public ItemView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
		super(context);
		this.selectionDelegate = selectionDelegate;
		this.messageDelegate = messageDelegate;
		setOrientation(VERTICAL);
		// setupUI runs inside this constructor, before a subclass's own field initializers, so a
		// subclass's setupUI cannot rely on them and its initializers run after it.
		setupUI(context);
	}

	protected void setupUI(Context context) {
	}

	public void setData(Map data) {
		this.data = data;
	}

	public void setData(Object data) {
		// A value that is not a Map throws ClassCastException; null passes through as a null map.
		setData((Map) data);
	}

	public Map getData() {
		return this.data;
	}

	protected ScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate() {
		return this.selectionDelegate;
	}

	protected void notifySelectionDelegate(String action, String type, String value) {
		// Without a delegate the event is dropped.
		if (this.selectionDelegate != null) {
			this.selectionDelegate.selected(action, type, value);
		}
	}

	protected void postMessage(String name, Object content) {
		if (this.messageDelegate != null) {
			this.messageDelegate.handleMessage(name, content);
		}
	}
}
