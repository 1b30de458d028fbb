/*
 * Builds the time-zone list once per onCreate: region zones only, labelled with their offset at a
 * single instant and sorted by that offset, then by id. The view shows it as a single-choice list,
 * checks and scrolls to the row whose id equals the SelectedZone argument, and on a tap passes
 * that row's label to the settings screen found by tag, then pops the back stack.
 */
package com.jallafen.android.common.fragments.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists the time zones as "(GMT+hh:mm) Area/City", the user's one checked; a tap hands the
 * choice to the settings screen and goes back to it.
 */
public class SelectTimeZoneFragment extends AppFragment {
	private static final String TAG = "SelectTimeZoneFragment";

	/**
	 * A bare zone id such as Europe/Paris, matched against the end of each label.
	 */
	@PIArg(argName = "SelectedZone")
	private String selectedZone;

	@PIView private ListView listView;

	/**
	 * Labels in display order, so a list position maps straight to the label the settings screen
	 * receives.
	 */
	private final List<String> zones = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLoadArgs(true);
		super.onCreate(savedInstanceState);

		mLayout = R.layout.fragment_select;
		mTitle = getString(R.string.time_zone);

		// One instant serves every offset, so sort order and labels agree; getOffset includes
		// daylight saving at that moment.
		final long now = System.currentTimeMillis();
		List<TimeZone> timeZones = new ArrayList<TimeZone>();
		for (String id : TimeZone.getAvailableIDs()) {
			// Only ids under these region prefixes are kept, so ids like UTC or Etc/GMT+5 are left
			// out.
			if (id.matches("(Africa|America|Antarctica|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.+")) {
				timeZones.add(TimeZone.getTimeZone(id));
			}
		}
		Collections.sort(timeZones, new Comparator<TimeZone>() {
			@Override
			public int compare(TimeZone a, TimeZone b) {
				// Example: Asia/Tokyo at +9h sorts after Europe/Paris at +1h or +2h; zones with
				// equal offsets fall back to id order.
				int order = Integer.compare(a.getOffset(now), b.getOffset(now));
				return order != 0 ? order : a.getID().compareTo(b.getID());
			}
		});
		for (TimeZone timeZone : timeZones) {
			// Example: an offset of -12600000 ms is 210 minutes, printed as (GMT-03:30), since
			// 210/60 is 3 and 210%60 is 30.
			int minutes = Math.abs(timeZone.getOffset(now)) / 60000;
			String sign = timeZone.getOffset(now) < 0 ? "-" : "+";
			// Locale.US keeps the digits in ASCII whatever the device locale is.
			this.zones.add(String.format(Locale.US, "(GMT%s%02d:%02d) %s", sign, minutes / 60, minutes % 60, timeZone.getID()));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, this.zones));
		for (int i = 0; i < this.zones.size(); i++) {
			// The match needs ") " right before the id, so "Paris" does not match Europe/Paris,
			// and a null selectedZone matches nothing.
			if (this.zones.get(i).endsWith(") " + this.selectedZone)) {
				this.listView.setItemChecked(i, true);
				// setSelection scrolls the checked row into view.
				this.listView.setSelection(i);
				break;
			}
		}
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SettingsFragment settings = (SettingsFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_settings));
				if (settings != null) {
					// The settings screen gets the whole label, including its offset prefix.
					settings.setTimeZone(zones.get(position));
				}
				// Pops back whether or not the settings screen was found.
				getFragmentManager().popBackStack();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		showBackCaret();
		getMainActivity().hideBottomBar();
	}
}
