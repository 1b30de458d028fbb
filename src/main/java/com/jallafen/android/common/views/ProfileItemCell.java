/*
 * A vertical profile tile that shows one ProfileItem. setProfileItem copies the item's image
 * resource, title and subtitle into the inflated views. It also keeps the item, so getProfileItem
 * can return it later. setupUI inflates the layout, makes the tile vertical and gives it the light
 * cell background. setImageDimens resizes only the image and must be called after inflation.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * One tile of the profile grid: an image, a title and a line under it.
 */
public class ProfileItemCell extends LinearLayout {

    /**
     * What a tile shows; the profile screen tells tiles apart by title.
     */
    public static class ProfileItem {
        private final String title;
        private final String subtitle;
        private final int imageResource;

        public ProfileItem(String title, String subtitle, int imageResource) {
            this.title = title;
            this.subtitle = subtitle;
            this.imageResource = imageResource;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public int getImageResource() {
            return imageResource;
        }
    }

    @PIView
    private ImageView itemImageView;
    @PIView
    private TextView titleTextView;
    @PIView
    private TextView subtitleTextView;

    /**
     * Null until setProfileItem is called.
     */
    private ProfileItem profileItem;

    public ProfileItemCell(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_profile_item_cell);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundResource(R.drawable.cell_background_light);
    }

    public void setProfileItem(ProfileItem profileItem) {
        this.profileItem = profileItem;
        this.itemImageView.setImageResource(profileItem.getImageResource());
        this.titleTextView.setText(profileItem.getTitle());
        this.subtitleTextView.setText(profileItem.getSubtitle());
    }

    public ProfileItem getProfileItem() {
        return profileItem;
    }

    public void setImageDimens(int width, int height) {
        // The cast requires the image's parent in the layout to be a LinearLayout. Reusing its
        // existing params keeps margins and weight while width and height are replaced in pixels.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.itemImageView.getLayoutParams();
        params.width = width;
        params.height = height;
        // Setting the params again makes the view lay itself out anew; changing the fields alone
        // would not.
        this.itemImageView.setLayoutParams(params);
    }
}
