package com.lorretor.android.endlessviews;

import androidx.viewpager.widget.ViewPager;

/**
 * Sits between an endless pager and its caller's listener: a page change asks the fetcher for the
 * next or previous data and reaches the caller's listener as the page's index from the start page.
 * Scroll events pass on unchanged.
 */
public class IViewPageChangeListener implements ViewPager.OnPageChangeListener {
    private final IEndlessComponent mComponent;
    /**
     * Optional; every callback checks it for null.
     */
    private ViewPager.OnPageChangeListener mListener;
    private EndlessFetcher mFetcher;
    /**
     * -1 until the first page is selected.
     */
    private int mPreviousPosition = -1;

    public IViewPageChangeListener(final IEndlessComponent component) {
        this.mComponent = component;
    }

    public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
        this.mListener = listener;
    }

    public void setEndlessFetcher(final EndlessFetcher fetcher) {
        this.mFetcher = fetcher;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        if (this.mListener != null) {
            this.mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(final int position) {
        // The first selection has nothing before it to fetch from.
        if (this.mFetcher != null && this.mPreviousPosition >= 0) {
            // Direction comes from comparing with the last page: going from 5 to 6 calls
            // fetchNext(5, 6). Selecting the same page again fetches nothing.
            if (position > this.mPreviousPosition) {
                this.mFetcher.fetchNext(this.mPreviousPosition, position);
            } else if (position < this.mPreviousPosition) {
                this.mFetcher.fetchPrevious(this.mPreviousPosition, position);
            }
        }
        // Updated even without a fetcher, so a fetcher set later compares against the current
        // page.
        this.mPreviousPosition = position;
        if (this.mListener != null) {
            // Unlike the scroll callbacks, which pass the pager's raw position, the caller's
            // listener gets the index counted from the start page.
            this.mListener.onPageSelected(this.mComponent.getIndexFromStart(position));
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        if (this.mListener != null) {
            this.mListener.onPageScrollStateChanged(state);
        }
    }
}
