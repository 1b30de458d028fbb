/*
 * Clickable drawer header that, on each refresh, reads the current user and shows their display
 * name, points and picture, or the login title and default avatar when nobody is signed in.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.AsyncImageView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateRelativeLayout;

/**
 * Drawer header: the signed-in user's picture and name.
 */
public class UserMenuView extends PressStateRelativeLayout {
	private static final String TAG = "UserMenuView";

	@PIView private AsyncImageView menuUserImageView;
	@PIView private TextView menuUserNameView;
	@PIView private TextView menuUserPointsView;

	public UserMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_user_menu);
		// Made clickable so the whole header takes taps, not just its children.
		setClickable(true);
	}

	public void refresh() {
		User user = User.currentUser();
		// With no user, the name slot shows the login title, points are blanked and the default
		// avatar is loaded.
		if (user == null) {
			this.menuUserNameView.setText(R.string.login_title);
			this.menuUserPointsView.setText("");
			this.menuUserImageView.setImage(R.drawable.default_avatar).load();
			return;
		}
		this.menuUserNameView.setText(user.getDisplayName());
		Long points = user.getPoints();
		// Null points show as 0; the count is formatted by UnitsWrapper.getThousands before it is
		// put into the user_points string.
		this.menuUserPointsView.setText(getResources().getString(R.string.user_points, UnitsWrapper.getThousands(points == null ? 0L : points)));
		this.menuUserImageView.setImage(user.getImageUrl())
				.setPlaceHolder(R.drawable.default_avatar)
				.setError(R.drawable.default_avatar)
				.load();
	}
}
