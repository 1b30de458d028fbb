/*
 * Chooses which of its layout panels to show from the adapter's state whenever a request starts or
 * resolves, data updates, or the adapter reports a data change. updateMainUi also moves its
 * DataSetObserver to whichever adapter the field holds, so a replaced adapter takes over at the
 * next update. Selections are handed on to an outer delegate.
 */
package com.jallafen.android.common.fragments;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;

/**
 * Screen backed by a ScreenDataSourceAdapter: switches between the loading, error and content
 * panels of its layout as the adapter's requests start and resolve.
 */
public class ContentFragment extends AppFragment implements ScreenDataSourceAdapter.ScreenDataSourceDelegate,
		ScreenDataSourceAdapter.SelectionDelegate, MessageDelegate {
	private static final String TAG = "ContentFragment";

	protected ScreenDataSourceAdapter adapter;

	@PIView protected TextView emptyTextView;
	@PIView protected View emptyImageView;
	@PIView protected View contentPanelView;
	@PIView protected View loadingPanelView;
	@PIView protected View errorPanelView;

	@PIArg(argName = "ShowBack")
	protected boolean showBack = false;

	/**
	 * Receives the selections this screen hands on (notifySelectionDelegate).
	 */
	private ScreenDataSourceAdapter.SelectionDelegate selectionDelegate;

	/**
	 * Rows are built after the data arrives (debounced), so the panels follow the adapter's
	 * changes too.
	 */
	private ScreenDataSourceAdapter observedAdapter;
	/**
	 * Calls updateMainUi on each adapter change, and that call also checks that this observer sits
	 * on the current adapter.
	 */
	private final DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateMainUi();
		}
	};

	public void setSelectionDelegate(ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
		this.selectionDelegate = selectionDelegate;
	}

	/*
	 * Update UI
	 */

	protected void updateMainUi() {
		// A replaced adapter is unregistered first, so it no longer drives this screen.
		if (this.observedAdapter != this.adapter) {
			if (this.observedAdapter != null) {
				this.observedAdapter.unregisterDataSetObserver(this.adapterObserver);
			}
			this.observedAdapter = this.adapter;
			if (this.adapter != null) {
				this.adapter.registerDataSetObserver(this.adapterObserver);
			}
		}

		// The observer is moved even before the view exists, so later changes still update the
		// panels.
		if (getView() == null) {
			return;
		}

		boolean canShow = this.adapter != null && this.adapter.canShowData();
		// Loading is shown while there is no adapter or nothing to show yet; data that can be
		// shown hides the spinner even during a reload.
		boolean loading = this.adapter == null || (this.adapter.isLoading() && !canShow);
		// Errors show only when nothing is loading and nothing can be shown, so stale data hides a
		// failed refresh; with no adapter, loading is true and hasFailedRequests is never reached.
		boolean failed = !loading && !canShow && this.adapter.hasFailedRequests();

		setVisible(this.loadingPanelView, loading);
		setVisible(this.errorPanelView, failed);
		setVisible(this.contentPanelView, !loading && !failed);

		if (this.emptyTextView != null) {
			// adapter is non-null here because loading is false.
			boolean empty = !loading && !failed && this.adapter.getCount() == 0;
			this.emptyTextView.setVisibility(empty ? View.VISIBLE : View.GONE);
			setVisible(this.emptyImageView, empty);
		}

		// Rebuilds the menu on each update; AppFragment skips the rebuild while the search field
		// is open.
		supportInvalidateOptionsMenu();
	}

	private void setVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/*
	 * ScreenDataSourceDelegate
	 */

	@Override
	public void didStartRequest(ScreenDataSourceAdapter source, String action) {
		updateMainUi();
	}

	@Override
	public void didResolveRequest(ScreenDataSourceAdapter source, String action) {
		updateMainUi();
	}

	@Override
	public void didUpdateData(ScreenDataSourceAdapter source, String action) {
		updateMainUi();
	}

	/*
	 * SelectionDelegate and MessageDelegate
	 */

	@Override
	public void selected(String action, String type, String value) {
		notifySelectionDelegate(action, type, value);
	}

	protected void notifySelectionDelegate(String action, String type, String value) {
		if (this.selectionDelegate != null) {
			this.selectionDelegate.selected(action, type, value);
		}
	}

	@Override
	public void handleMessage(String name, Object data) {
	}
}
