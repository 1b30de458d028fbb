/*
 * Shows a user's display name and avatar in a strip inflated from XML. setUser loads the user's
 * image URL through AsyncImageView, using the default avatar as both placeholder and error image.
 * A null user clears the name and shows the default avatar instead.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.User;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Strip that names the user whose data a screen shows (a trainer looking at a client).
 */
public class UserMnemonicView extends LinearLayout {
	private static final String TAG = "UserMnemonicView";

	@PIView private AsyncImageView mnemonicImageView;
	@PIView private TextView mnemonicNameView;

	public UserMnemonicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_user_mnemonic);
	}

	public void setUser(User user) {
		// Handled first so that no User method is called on null. The early return skips the URL
		// load.
		if (user == null) {
			this.mnemonicNameView.setText("");
			this.mnemonicImageView.setImage(R.drawable.default_avatar).load();
			return;
		}
		this.mnemonicNameView.setText(user.getDisplayName());
		this.mnemonicImageView.setImage(user.getImageUrl())
				.setPlaceHolder(R.drawable.default_avatar)
				.setError(R.drawable.default_avatar)
				.load();
	}
}
