package com.lorretor.android.endlessviews;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The adapter type a VerticalViewPager takes: pages are laid out as for a ViewPager and shown one
 * above the other.
 */
public abstract class VerticalPagerAdapter extends PagerAdapter {
}
