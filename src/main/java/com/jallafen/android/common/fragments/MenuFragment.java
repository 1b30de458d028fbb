/*
 * Drives the navigation drawer's menu screen: a sticky-header list of menu entries from Settings,
 * a user profile header, and action-bar items for home, notifications and workout logging.
 * MenuDataSource loads the entries and turns each one into a row whose tap payload carries its
 * position. The list's click listener passes that payload to selected(), which looks the entry up
 * again by position and navigates. A settings-changed message from Messenger makes the data source
 * reload. One NotificationAdapter feeds both the unread badge and the popup list, and closing the
 * popup refreshes the count and rebuilds the options menu.
 */
package com.jallafen.android.common.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.NotificationAdapter;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.account.DebugFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.userprof.ProfileFragment;
import com.jallafen.android.common.fragments.workouts.ClientSelectorFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.menu.MenuItemCellView;
import com.jallafen.android.common.views.menu.MenuSectionHeaderView;
import com.jallafen.android.common.views.notifications.NotificationBadgeView;
import com.jallafen.android.common.views.notifications.NotificationPopupListView;
import com.jallafen.android.common.views.notifications.NotificationView;
import com.jallafen.android.common.views.user.UserMenuView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Listens for the notification popup's dismissal (onDismiss) and for Messenger broadcasts
 * (handleMessage), so the badge and the menu rows stay current.
 */
public class MenuFragment extends ContentFragment implements DialogInterface.OnDismissListener, Messenger.Observer {
    private static final String TAG = "MenuFragment";

    @PIView private StickyListHeadersListView listView;
    @PIView private UserMenuView userProfileView;

    private NotificationAdapter notificationAdapter;
    private NotificationBadgeView notificationBadgeView;
    private NotificationPopupListView notificationListView;

    /**
     * Used only for the five-second long-press timer. removeCallbacksAndMessages(null) clears
     * everything pending on it, so posting other work here would let a touch release cancel that
     * work too.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the superclass's
        // onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_menu;
        mTitle = "";

        notificationAdapter = new NotificationAdapter();
        // Inherited runnable that reloads notifications with no completion callback; unlike
        // onDismiss, it does not rebuild the menu afterwards.
        mUserNotificationsRunnable = new Runnable() {
            @Override
            public void run() {
                notificationAdapter.refresh(null);
            }
        };

        // Pairs with handleMessage, which reloads the menu rows when this message arrives.
        Messenger.getInstance().register("services::settings::data::changed", this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText("");

        // holding the profile view for 5 seconds opens the debug screen
        userProfileView.setOnTouchListener(new View.OnTouchListener() {

            // Reset on every press and set only by the five-second timer. Until the timer fires,
            // onTouch returns false and the view keeps its normal touch handling; after it fires,
            // the rest of that gesture is consumed.
            private boolean consumed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    consumed = false;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            consumed = true;

                            selected("show", "screen", "debug");
                        }
                    }, 5000);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Releasing before five seconds cancels the pending debug-screen post.
                    handler.removeCallbacksAndMessages(null);
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    // A cancelled gesture, such as the drawer taking over a drag, also drops the
                    // pending timer.
                    handler.removeCallbacksAndMessages(null);
                }

                return consumed;
            }
        });

        // add item click listener to the list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows are the maps built in generateViewModelDebounced. Views with no data or no
                // "tap" map are ignored, so only menu rows navigate.
                Map data = ((ItemView)view).getData();
                if (data == null) {
                    return;
                }
                Map tap = (Map)data.get("tap");
                if (tap == null) {
                    return;
                }
                String action = (String)tap.get("action");
                String type = (String)tap.get("type");
                String value = (String)tap.get("value");
                selected(action, type, value);
            }
        });

        // The adapter field outlives the view, so a recreated view reuses the loaded rows.
        // MenuDataSource.canShowData always returns true, so any existing adapter is reused and
        // initDataSource runs only the first time.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        }
        else {
            // initialize adapter
            initDataSource();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (notificationListView != null) {
            notificationListView.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        hideBackCaret();

        getMainActivity().hideBottomBar();

        // Each resume pushes a screen-view event to the Tag Manager data layer and leaves a
        // Crashlytics log breadcrumb.
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dl = tagManager.getDataLayer();
        dl.pushEvent("screenView", DataLayer.mapOf("screenName", "MenuFragment"));

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("MenuFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // These items are added only while the drawer is open; otherwise only the superclass's
        // items appear.
        if (!getMainActivity().isDrawerOpen()) {
            return;
        }
        // The badge view is created once and reused across menu rebuilds, and its count is reset
        // from the adapter on each rebuild.
        if (notificationBadgeView == null) {
            notificationBadgeView = new NotificationBadgeView(getMainActivity());
            notificationBadgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onMenuItemClickNotifications();
                }
            });
        }
        notificationBadgeView.setNotificationCount(notificationAdapter.getUnreadCount());
        menu.add(0, R.id.home, 0, getString(R.string.home)).setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.notification, 0, getString(R.string.notification)).setActionView(notificationBadgeView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.log, 0, getString(R.string.log)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Routes item clicks to the @PIMethod handlers. The notification item shows the badge as
        // its action view, and the badge's own click listener opens the popup.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void actionBarForFragment(boolean active) {
        userProfileView.refresh();
        if (active) hideBackCaret();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After the popup closes, notifications are reloaded, and only once that finishes is the
        // options menu invalidated, so the badge shows the new unread count.
        notificationAdapter.refresh(new Runnable() {
            @Override
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter != null && adapter.canShowData()) {
            Log.i(TAG, "");
        }
    }

    @Override
    public void selected(String action, String type, String value) {

        // The value is the decimal row position written in generateViewModelDebounced. For
        // example, the third row carries "2", which becomes menu.get(2), whose title, public flag
        // and target are handed to NavigationMediator. parseInt throws on a non-numeric value.
        if (action.equals("open") && type.equals("item")) {

            Integer index = Integer.parseInt(value, 10);
            Map menuItem = getAdapter().menu.get(index);
            String title = (String)menuItem.get("title");
            Boolean isPublic = (Boolean)menuItem.get("public");
            String target = (String)menuItem.get("target");

            NavigationMediator.navigate(getMainActivity(), target, title, isPublic, true);
            return;
        }
        else if (action.equals("show") && type.equals("user")) {
            // Opening the profile needs a signed-in user; otherwise the login dialog is shown
            // instead.
            if (User.currentUser() == null) {
                showLoginDialog();
            }
            else {
                replaceFragment(ProfileFragment.class, null, true, getString(R.string.tag_profile));
                getMainActivity().getDrawerLayout().closeDrawers();
            }
            return;
        }

        // Unlike the two branches above, this one does not return, so after opening the debug
        // screen the call still reaches super.selected. Any other action also falls through to the
        // superclass.
        if (action.equals("show") && type.equals("screen") && value.equals("debug")) {
            replaceFragment(DebugFragment.class, null, true, getString(R.string.tag_debug));
            getMainActivity().getDrawerLayout().closeDrawers();
        }

        super.selected(action, type, value);
    }

    @Override
    public void handleMessage(String message, Map<String, ?> data) {
        // The same message name that onCreate registered for.
        if (message.equals("services::settings::data::changed")) {
            getAdapter().refresh();
        }
    }

    @PIMethod private void onMenuItemClickLog() {
        if (User.currentUser() == null) {
            showLoginDialog();
        }
        else {
            Bundle bundle = new Bundle();
            // A trainer in trainer mode first picks a client, and the day goes under "date".
            // Everyone else logs for themselves with "selectedDate" and their own userId. The two
            // target fragments read different keys.
            if (Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer()) {
                bundle.putSerializable("date", DateUtils.getLenientDay());
                getMainActivity().getDrawerLayoutModule().replaceFragment(ClientSelectorFragment.class, bundle, true, R.id.ContentView, getString(R.string.tag_select_client));
            }
            else {
                bundle.putSerializable("selectedDate", DateUtils.getLenientDay());
                bundle.putSerializable("userId", User.currentUser().getUserId());
                getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class, bundle, true, R.id.ContentView, getString(R.string.tag_select_workout));
            }
            getMainActivity().getDrawerLayout().closeDrawers();
        }
    }

    private void onMenuItemClickNotifications() {
        if (User.currentUser() == null) {
            showLoginDialog();
        }
        else {
            // A new popup is built on each open. The field keeps the latest one so onPause can
            // dismiss it.
            notificationListView = new NotificationPopupListView(getMainActivity());
            notificationListView.setAdapter(notificationAdapter);
            notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NotificationObject notification = (NotificationObject)notificationAdapter.getItem(position);
                    NotificationView notificationView = (NotificationView)view;
                    // Marks the notification read locally, saves it in the background, and reports
                    // a read range from its time to its time, which covers just this one. It then
                    // updates the row, closes the popup (which triggers onDismiss) and follows the
                    // notification's link.
                    notification.setRead(true);
                    SingleDBManager.getSharedInstance().addInBackground(notification);
                    UserRequest.readNotifications(notification.getTime(), notification.getTime());
                    notificationView.setObject(notification);
                    notificationListView.dismiss();
                    String link = notification.getLink();
                    NavigationMediator.navigate(getMainActivity(), link, true);
                }
            });
            // Reloaded after the adapter is attached, so the open popup shows the latest list.
            notificationAdapter.refresh(null);
            notificationListView.setOnDismissListener(MenuFragment.this);
            notificationListView.show();
        }
    }

    @PIMethod private void onMenuItemClickHome() {
        // 1 = pop back stack inclusive
        getFragmentManager().popBackStack(null, 1);
        getMainActivity().getDrawerLayoutModule().replaceFragment(DashboardParentFragment.class, null, false, R.id.ContentView, getString(R.string.tag_dashboard));
        getMainActivity().getDrawerLayout().closeDrawers();
    }

    @PIMethod private void onClickUserProfileView() {
        selected("show", "user", "profile");
    }

    /**
     * Reuses the badge's click path. It does nothing until the options menu has been built while
     * the drawer was open.
     */
    public void showNotificationsList() {
        if (notificationBadgeView != null)
            notificationBadgeView.invokeClick();
    }

    /**
     * The cast holds because initDataSource assigns a MenuDataSource to adapter.
     */
    private MenuDataSource getAdapter() {
        return (MenuDataSource)adapter;
    }

    protected void initDataSource() {
        adapter = new MenuDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Holds the raw menu entries and builds the one-section view model that the sticky list
     * renders.
     */
    private class MenuDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Each entry is read for "name" when rows are built, and for "title", "public" and
         * "target" when a row is tapped.
         */
        private List<JSONObject> menu = new ArrayList<>();

        public MenuDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);

            Runnable requestRunnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // The first load is posted 10 ms later, so it runs after initDataSource has attached
            // this adapter to the list.
            new Handler().postDelayed(requestRunnable, 10);
        }

        @Override
        public void requestData() {
            // Replaces the whole list on each request, then rebuilds the rows from it.
            menu = Settings.getInstance().getMenu();
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {

            if (!canShowData()) {
                return;
            }

            // A new sections list is built each time: a single "Navigation" header with one row
            // per menu entry.
            sections = new ArrayList<>();

            final List<Map<String, Object>> rows = new ArrayList<>();

            for (int i = 0; i < menu.size(); i++) {

                final JSONObject item = menu.get(i);
                // The position is captured as a string, so the tap payload stays all strings. For
                // example, the fourth entry gets "3".
                final String value = "" + i;

                // The row's "type" picks the cell view class, and "name" is its label. The nested
                // "tap" map is the payload that the fragment's item click listener unpacks.
                rows.add(new HashMap<String, Object>() {{
                    put("type", MenuItemCellView.class);
                    put("name", item.getString("name"));
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "open");
                        put("type", "item");
                        put("value", value);
                    }});
                }});
            }

            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", MenuSectionHeaderView.class);
                    put("text", "Navigation");
                }});
                put("rows", rows);
            }});

            // The list is refreshed first, then the delegate is told the data changed.
            notifyDataSetChanged();
            notifyDelegateDataUpdated("");
        }

        @Override
        public Boolean canShowData() {
            // Always true, so every canShowData check in this fragment passes once the adapter
            // exists.
            return true;
        }

        /**
         * Called from handleMessage, it reloads from Settings right away on the caller's thread,
         * without the initial delay.
         */
        public void refresh() {
            requestData();
        }
    }
}
