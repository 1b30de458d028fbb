package com.jallafen.android.common.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.notifications.NotificationView;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's notifications, newest first. refresh() loads them from the server into the local
 * store (keeping what was marked read here) and shows the store.
 */
public class NotificationAdapter extends BaseAdapter {
	private static final String TAG = "NotificationAdapter";

	private List<NotificationObject> notifications = new ArrayList<NotificationObject>();

	public void refresh(final Runnable done) {
		Api api = Api.getInstance();
		api.get(api.urlWithPath("notifications", null), null, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {
			@Override
			public void onResolved(Throwable error, Api.ApiResponse response) {
				if (error == null && response.getJson() instanceof JSONArray) {
					List<NotificationObject> fetched = Api.jsonArrayToList((JSONArray) response.getJson(), NotificationObject.class);
					SingleDBManager store = SingleDBManager.getSharedInstance();
					for (NotificationObject notification : fetched) {
						NotificationObject stored = store.getObjectById(NotificationObject.class, "" + notification.getId());
						if (stored != null && stored.isRead()) {
							notification.setRead(true);
						}
					}
					store.deleteAll(NotificationObject.class);
					store.addAllInBackground(fetched);
				}
				loadStored(done);
			}
		});
	}

	private void loadStored(final Runnable done) {
		SingleDBManager.getSharedInstance().fetchAllWithSort(NotificationObject.class, "time DESC", new CollectionReceiver<NotificationObject>() {
			@Override
			public void onCollectionReceived(List<NotificationObject> list) {
				notifications = list;
				notifyDataSetChanged();
				if (done != null) {
					done.run();
				}
			}
		});
	}

	public int getUnreadCount() {
		int count = 0;
		for (NotificationObject notification : this.notifications) {
			if (!notification.isRead()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int getCount() {
		return this.notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return this.notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationView view = convertView instanceof NotificationView ? (NotificationView) convertView : new NotificationView(parent.getContext());
		view.setObject(this.notifications.get(position));
		return view;
	}
}
