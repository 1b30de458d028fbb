/*
 * Lets the user choose people to tag on a workout and returns the choice to the workout screen.
 * The chosen users live in mImageAdapter, shown as a horizontal strip of images. Its callback
 * marks the current choice as tagged in both the recent-users and the search adapters, and
 * onSearchAction decides which of the two the list shows. Done works in two stages: with search
 * open it adds the search selections to the strip and closes search; otherwise it adds the recent
 * selections, saves the strip's users in the background, hands them to UserWorkoutFragment and
 * goes back.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.users.TaggedUsersAdapter;
import com.jallafen.android.common.adapters.users.TaggedUsersImageAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.utils.ViewUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used to tag users on a workout.
 */
public class TagUsersFragment extends AppFragment implements AdapterView.OnItemClickListener{
	/**
	 * Used as the screen name sent to Tag Manager and as the Crashlytics log line in onResume.
	 */
	private static final String TAG = "TagUsersFragment";

	/**
	 * The strip's object list is the tagged set that Done passes back to the workout screen.
	 */
	private TaggedUsersImageAdapter mImageAdapter;
	private TaggedUsersAdapter mRecentAdapter;
	private TaggedUsersAdapter mSearchAdapter;

	/**
	 * Filled from the fragment arguments because onCreate calls setLoadArgs(true);
	 * UserWorkoutFragment.onTagUsers puts the workout's buddy ids under "users".
	 */
	@PIArg
	ArrayList<Long> users;

	@PIView
	private ListView listView;

	/**
	 * Toggles a user from the search list: if the user is already in the strip, it is removed and
	 * the strip redrawn, otherwise it is inserted at the front.
	 */
	private AdapterView.OnItemClickListener mSearchUserTagListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			UserObject user = mSearchAdapter.getItem(position);
			if(mImageAdapter.getObjects().contains(user)){
				mImageAdapter.getObjects().remove(user);
				mImageAdapter.notifyDataSetChanged();
			}else{
				mImageAdapter.insertObject(user, 0);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLoadArgs(true);
		super.onCreate(savedInstanceState);

		setShowSearch(true);

		mLayout = R.layout.fragment_tag_users;
	}

	@PIMethod
	private void setupListView(ListView listView) {
		// The recent adapter is shown by default; onSearchAction swaps the search adapter in while
		// a search is open.
		mSearchAdapter = new TaggedUsersAdapter(false);
		mRecentAdapter = new TaggedUsersAdapter(true);

		mRecentAdapter.setOnItemClickListener(this);
		mSearchAdapter.setOnItemClickListener(mSearchUserTagListener);

		listView.setAdapter(mRecentAdapter);
		// The adapter itself receives list clicks, and the fragment's handlers are attached to
		// each adapter above.
		listView.setOnItemClickListener(mRecentAdapter);
	}

	@PIMethod(id = R.id.scrollView)
	private void setupScrollView(HorizontalScrollView scrollView) {
		// 20dp left and right, and half of that (10dp) above and below.
		int padding = DeviceInfo.dip(20, listView.getContext());

		scrollView.setPadding(padding, padding / 2, padding, padding / 2);

		// Height is one tagged-user image plus 20dp, which is the 10dp top plus 10dp bottom
		// padding set above; the strip ends left of the Clear All button.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.tagged_user_height) + DeviceInfo.dip(20, scrollView.getContext()));

		layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.clearAll);
		scrollView.setLayoutParams(layoutParams);

		LinearLayout linearRecent = new LinearLayout(listView.getContext());
		linearRecent.setOrientation(LinearLayout.HORIZONTAL);

		// Seeded with the incoming user ids. The callback casts the list to ArrayList and uses
		// both list adapters, so setupListView must already have built them.
		mImageAdapter = new TaggedUsersImageAdapter(users, new CollectionReceiver<UserObject>() {
			@Override
			public void onCollectionReceived(List<UserObject> object) {
				mRecentAdapter.setTagged((ArrayList<UserObject>) object);
				mSearchAdapter.setTagged((ArrayList<UserObject>) object);
			}
		}, this);

		// Each user image gets the tagged_user_width and the strip's full height.
		ViewUtils.fillLinearLayout(linearRecent, mImageAdapter, new LinearLayout.LayoutParams((int) Application.getDimension(R.dimen.tagged_user_width), LinearLayout.LayoutParams.MATCH_PARENT));

		scrollView.addView(linearRecent);
	}

	@Override
	public void onResume() {
		super.onResume();
		showBackCaret();
		getMainActivity().hideBottomBar();


		TagManager tagManager = TagManager.getInstance(getContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
		FirebaseCrashlytics.getInstance().log(TAG);
	}

	@Override
	public void actionBarForFragment(boolean showList) {
		super.actionBarForFragment(showList);

		// When the list is hidden, the back caret is restored and the bottom bar hidden again, as
		// in onResume.
		if(!showList){
			showBackCaret();
			getMainActivity().hideBottomBar();
		}
	}

	@PIMethod
	private void onClickClearAll() {
		// Empties the strip and the selections of both list adapters, so nothing is added on the
		// next Done.
		mImageAdapter.clear();
		mSearchAdapter.getSelected().clear();
		mRecentAdapter.getSelected().clear();
		mRecentAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// While the drawer is open, no Done item is added and the title is left unchanged.
		if (getMainActivity().isDrawerOpen()) {
			return;
		}

		menu.add(0, R.id.done, 0, getString(R.string.done))
				.setIcon(R.drawable.ic_white_check)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		if(mImageAdapter != null){
			// The title counts the users in the strip, e.g. three tagged users gives "3 Selected".
			mTitle = mImageAdapter.getCount() + " Selected";
		}

		PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
	}

	@PIMenuMethod
	private void onMenuItemClickDone() {
		// First stage: only the strip is updated, and the menu is rebuilt so the title shows the
		// new count.
		if(mSearchView != null && isSearchViewOpen){
			mImageAdapter.insertAll(mSearchAdapter.getSelected());
			search.collapseActionView();

			this.supportInvalidateOptionsMenu();
		}else{
			mImageAdapter.insertAll(mRecentAdapter.getSelected());
			// Marks the strip's users with the current time and saves them in the background, then
			// gives the list to the workout screen and pops back to it.
			mImageAdapter.markRecentTime();
			SingleDBManager.getSharedInstance().addAllInBackground(mImageAdapter.getObjects());
			getWorkoutSummaryParent().setTaggedUsers((ArrayList<UserObject>) mImageAdapter.getObjects());
			getMainActivity().onBackPressed();
		}
	}

	@Override
	protected void onSearchAction(boolean isSearching) {
		if(isSearching){
			listView.setAdapter(mSearchAdapter);
			listView.setOnItemClickListener(mSearchAdapter);
		}else{
			listView.setAdapter(mRecentAdapter);
			listView.setOnItemClickListener(mRecentAdapter);
		}
	}

	@Override
	protected void onQuery(String query) {
		mSearchAdapter.setTerm(query);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks from the recent list toggle the user in the strip, as the search listener does.
		// Clicks from anywhere else, such as the strip, which gets this fragment as its listener,
		// read the user from the view's tag and only drop it from the recent list's selection.
		if(parent != null && parent.getAdapter().equals(mRecentAdapter)) {
			UserObject user = mRecentAdapter.getItem(position);
			if (mImageAdapter.getObjects().contains(user)) {
				mImageAdapter.getObjects().remove(user);
				mImageAdapter.notifyDataSetChanged();
			} else {
				mImageAdapter.insertObject(user, 0);
			}
		}else{
			UserObject user = (UserObject) view.getTag();
			if (mRecentAdapter.getObjects().contains(user)) {
				mRecentAdapter.getSelected().remove(user);
				mRecentAdapter.notifyDataSetChanged();
			}
		}
	}

    protected UserWorkoutFragment getWorkoutSummaryParent(){
        // Looks up the workout screen by its fragment tag; the result is null if no fragment with
        // that tag is in the manager.
        return (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));
    }
}
