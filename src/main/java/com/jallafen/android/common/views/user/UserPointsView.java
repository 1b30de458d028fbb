/*
 * Shows the current user's picture, name and points each time refresh is called. The two getters
 * give callers direct access to the name and points text views.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.AsyncImageView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * The signed-in user's name and points.
 */
public class UserPointsView extends LinearLayout {
	private static final String TAG = "UserPointsView";

	@PIView private AsyncImageView userImageView;
	@PIView private TextView userName;
	@PIView private TextView pointsForUser;

	public UserPointsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_user_points);
	}

	public TextView getUserName() {
		return this.userName;
	}

	public TextView getPointsForUser() {
		return this.pointsForUser;
	}

	public void refresh() {
		User user = User.currentUser();
		// When signed out, name and points are cleared and the method returns before loading any
		// picture.
		if (user == null) {
			this.userName.setText("");
			this.pointsForUser.setText("");
			return;
		}
		// The picture loads without a placeholder or error image, unlike the drawer header.
		this.userImageView.setImage(user.getImageUrl()).load();
		this.userName.setText(user.getDisplayName());
		Long points = user.getPoints();
		// Null points count as 0 before they are formatted with getThousands into the user_points
		// string.
		this.pointsForUser.setText(getResources().getString(R.string.user_points, UnitsWrapper.getThousands(points == null ? 0L : points)));
	}
}
