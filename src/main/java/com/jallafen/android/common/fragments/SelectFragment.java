/*
 * Shows a single-choice list built from the options argument, checks the row whose value matches
 * the selection argument, and titles the screen with the first option's prompt. A tap stores the
 * tapped value as the selection and passes it to the delegate.
 */
package com.jallafen.android.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the "options" ({label, value, prompt}) with the "selection" checked; a tap hands
 * ("selected", "option", value) to the selection delegate.
 */
public class SelectFragment extends ContentFragment {
	private static final String TAG = "SelectFragment";

	@PIArg private ArrayList<HashMap> options;
	@PIArg private String selection;

	@PIView private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, because that is where AppFragment loads the PIArg fields.
		setLoadArgs(true);
		super.onCreate(savedInstanceState);

		// Setting this after super.onCreate still works, because inflation happens later in
		// onCreateView.
		mLayout = R.layout.fragment_select;
		if (this.options == null) {
			this.options = new ArrayList<HashMap>();
		}
		// Only the first option's prompt becomes the title; without one, the Title argument stays.
		if (!this.options.isEmpty() && this.options.get(0).get("prompt") != null) {
			mTitle = String.valueOf(this.options.get(0).get("prompt"));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		List<String> labels = new ArrayList<String>();
		int checked = -1;
		for (int i = 0; i < this.options.size(); i++) {
			labels.add(String.valueOf(this.options.get(i).get("label")));
			// Values are compared as strings, so the number 5 matches the selection "5"; with
			// duplicate values the last match is checked, and a missing value compares as "null".
			if (String.valueOf(this.options.get(i).get("value")).equals(this.selection)) {
				checked = i;
			}
		}

		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, labels));
		if (checked >= 0) {
			this.listView.setItemChecked(checked, true);
		}
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selection = String.valueOf(options.get(position).get("value"));
				notifySelectionDelegate("selected", "option", selection);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// showBack comes from the ShowBack argument, which onCreate loads.
		if (showBack) {
			showBackCaret();
		}
		getMainActivity().hideBottomBar();
	}
}
