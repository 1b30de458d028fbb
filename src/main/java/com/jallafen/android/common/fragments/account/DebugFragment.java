/*
 * Runs a debug screen that shows one list section: a status row, an actions row, then one row per
 * stored log entry. While the screen is visible, the rows on screen are re-bound every second so
 * their views redraw from their current data. The "email" button builds a send intent with
 * resource timestamps and attaches the logs as a JSON file. The "reset" button clears the logs and
 * rebuilds the list. The adapter lives in the inherited adapter field and is reused when the view
 * is recreated.
 */
package com.jallafen.android.common.fragments.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Debug;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.android.common.views.DebugActionsCellView;
import com.jallafen.android.common.views.DebugLogLineCellView;
import com.jallafen.android.common.views.DebugStatusCellView;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class DebugFragment extends ContentFragment {
	private static final String TAG = "DebugFragment";

	@PIView private StickyListHeadersListView listView;

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLoadArgs(true);
		super.onCreate(savedInstanceState);
		
		mLayout = R.layout.fragment_debug;
		mTitle = Settings.getInstance().getI18n().format("Debug");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView.setDividerHeight(0);
		// DebugDataSource.canShowData always returns true, so any adapter that already exists is
		// reattached instead of being rebuilt.
		if (adapter != null && adapter.canShowData()) {
			listView.setAdapter(adapter);
			updateMainUi();
		} else
			initDataSource();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		showBackCaret();
		// Refresh the visible rows every second while the screen is shown
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				Window window = activity == null ? null : activity.getWindow();
				// If the activity is gone or its window is hidden, the chain is not reposted and
				// stays stopped until the next onResume.
				if (window != null && window.getDecorView().isShown()) {
					refresh();
					// Reposts this same Runnable, so only one refresh chain runs per resume. The
					// chain is removed in onPause, before the next onResume starts another.
					handler.postDelayed(this, 1000);
				}
			}
		}, 1000);
		
		TagManager tagManager = TagManager.getInstance(getContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
		FirebaseCrashlytics.getInstance().log(TAG);
	}

	@Override
	public void onPause() {
		// Passing null removes every pending callback on this handler, which ends the refresh
		// chain. The delayed requestData in DebugDataSource uses its own Handler, so it is not
		// cancelled here.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// While the drawer is open, native click handling for the menu items is not wired up.
		if (getMainActivity().isDrawerOpen())
			return;
		PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
	}
	
	@Override
	protected void updateMainUi() {
		super.updateMainUi();
		
		if (adapter == null || adapter.canShowData())
			return;
	}

	@Override
	public void selected(String control, String controlDetail, String value) {
		// The equals calls run on control first, so control must not be null; controlDetail and
		// value are reached only when the earlier checks match.
		if (control.equals("pressed") && controlDetail.equals("button") && value.equals("email")) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@debug-reports.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "Debug Info");
			String body = "";
			// A missing pref reads as 0, which format turns into an empty string, so that label is
			// left blank.
			Long seededTimestamp = StaticPrefs.getLong("RESOURCE_SEEDED_TIMESTAMP", 0L);
			Long augmentedTimestamp = StaticPrefs.getLong("RESOURCE_AUGMENTED_TIMESTAMP", 0L);
			Long syncedTimestamp = StaticPrefs.getLong("RESOURCE_SYNCED_TIMESTAMP", 0L);
			Long userResourcesTimestamp = StaticPrefs.getLong("RESOURCE_USER_RESOURCES_TIMESTAMP", 0L);
			Long imageResourcesTimestamp = StaticPrefs.getLong("RESOURCE_IMAGE_RESOURCES_TIMESTAMP", 0L);
			body += "Domain name: " + Settings.webBaseUrl() + "\n";
			body += "Bundle ID: com.example.fitnessapp\n";
			body += "App version: 4.22.1(42201045)\n";
			body += "User ID: " + (User.currentUser() == null ? "none" : User.currentUser().getUserId()) + "\n";
			body += "\n";
			body += "Seed: " + format(seededTimestamp) + "\n";
			body += "Acct data: " + format(augmentedTimestamp) + "\n";
			body += "Synced: " + format(syncedTimestamp) + "\n";
			body += "User data: " + format(userResourcesTimestamp) + "\n";
			body += "Image data: " + format(imageResourcesTimestamp) + "\n";
			i.putExtra(Intent.EXTRA_TEXT, body);
			
			try {
				// The logs are written as pretty-printed JSON to the same cache file each time,
				// replacing the last dump. FileProvider gives a content Uri, and the read-grant
				// flag lets the chosen app open it. Any failure here is only logged, and the
				// chooser is not shown.
				String json = JSON.toJSONString(Debug.getInstance().getLogs(), SerializerFeature.PrettyFormat);
				File file = new File(getContext().getCacheDir(), "debug.v1.json");
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(json.getBytes());
				fos.close();
				Uri fileUri = FileProvider.getUriForFile(getContext(), "com.example.fitnessapp.provider", file);
				i.putExtra(Intent.EXTRA_STREAM, fileUri);
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(i, "Debug Info"));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				Log.e(TAG, e.getStackTrace() + "");
			}
		} else if (control.equals("pressed") && controlDetail.equals("button") && value.equals("reset")) {
			// The list is rebuilt right away so the cleared log rows disappear.
			Debug.getInstance().reset();
			adapter.generateViewModel();
		} else
			super.selected(control, controlDetail, value);
	}
	
	/**
	 * Zero or negative values give an empty string; a null value would throw when unboxed. For
	 * example, 1000 on a device set to UTC gives "1970-01-01 00:00:01" followed by the zone
	 * offset.
	 */
	protected String format(Long timestamp) {
		if (timestamp < 1)
			return "";
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ").format(new Date(timestamp));
	}

	/**
	 * Each visible ItemView is given back its own data, which makes it redraw with no new model.
	 * The cast assumes every list child is a WrapperView, and children whose item is not an
	 * ItemView are skipped.
	 */
	protected void refresh() {
		for (int i = 0; i < listView.getListChildCount(); i++) {
			WrapperView wrapper = (WrapperView) listView.getListChildAt(i);
			if (!(wrapper.getItem() instanceof ItemView))
				continue;
			ItemView view = (ItemView)wrapper.getItem();
			Object data = view.getData();
			view.setData(data);
		}
	}
	
	protected void initDataSource() {
		// The fragment is passed as both the data source delegate and the selection delegate, so
		// button selections arrive in selected above.
		adapter = new DebugDataSource(listView.getContext(), this, this);
		listView.setAdapter(adapter);
	}
		
	private class DebugDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
		public DebugDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate) {
			super(context, dataSourceDelegate, selectionDelegate);

			Runnable runnable = new Runnable() {
			    @Override
			    public void run() {
			        requestData();
			    }
			};
			// A Handler made with no arguments posts to the current thread's looper. Data is
			// therefore built about 10 ms later, after the constructor and setAdapter have
			// returned.
			new Handler().postDelayed(runnable, 10);
		}
		
		@Override
		public void requestData() {
			generateViewModel();
		}
		
		@Override
		protected void generateViewModelDebounced() {
			if (!canShowData())
				return;
			
			// A new sections list is made on each build, so rows from the previous build are
			// dropped.
			sections = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			
			rows.add(new HashMap<String, Object>() {{
				put("type", DebugStatusCellView.class);
			}});

			rows.add(new HashMap<String, Object>() {{
				put("type", DebugActionsCellView.class);
			}});

			// Newest log lines first
			List<List<Object>> logs = Debug.getInstance().getLogs();
			// Each log entry must hold at least four items, in this order: timestamp, level,
			// source, message. For example, stored logs A, B, C give the rows status, actions, C,
			// B, A.
			for (int i = logs.size() - 1; i >= 0; i--) {
				final List<Object> log = logs.get(i);
				rows.add(new HashMap<String, Object>() {{
					put("type", DebugLogLineCellView.class);
					put("timestamp", log.get(0));
					put("level", log.get(1));
					put("source", log.get(2));
					put("message", log.get(3));
				}});
			}
				
			sections.add(new HashMap<String, Object>() {{
				put("rows", rows);
			}});
			
			// The list view is notified first, then the delegate, which is given an empty string.
			notifyDataSetChanged();
			notifyDelegateDataUpdated("");
		}
		
		@Override
		public Boolean canShowData() {
			// Always true, so builds are never skipped and an existing adapter is always reused in
			// onViewCreated.
			return true;
		}
	}
}
