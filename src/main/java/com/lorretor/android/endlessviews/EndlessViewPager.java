/*
 * Horizontal ViewPager that starts on the middle page of an endless adapter so paging works in
 * both directions. An IViewPageChangeListener wrapper is fixed as the pager's listener at
 * construction. Later listener and fetcher calls reach that wrapper rather than replacing it.
 */
package com.lorretor.android.endlessviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class EndlessViewPager extends ViewPager implements IEndlessComponent{
	
	private int mStartPage = 1;
	/**
	 * Created before either constructor body runs, so it is ready to be registered there.
	 */
	private IViewPageChangeListener mPageListener = new IViewPageChangeListener(this);
	
    public EndlessViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        // Uses super because the overridden setter would only store the wrapper inside itself.
        super.setOnPageChangeListener(mPageListener);
    }

    public EndlessViewPager(final Context pContext){
    	super(pContext);
    	
    	super.setOnPageChangeListener(mPageListener);
    }

    @Override
    public void setAdapter(final PagerAdapter pPagerAdapter) {
    	if(!(pPagerAdapter instanceof EndlessAdapter)){
    		throw new IllegalStateException("The adapter must be of type endless to work properly");
    	}
    	
        super.setAdapter(pPagerAdapter);
        // Example: an adapter of 10000 pages opens on page 5000, so getIndexFromStart(4998)
        // returns -2.
        mStartPage = pPagerAdapter.getCount() / 2;
        setCurrentItem(mStartPage, false);
    }
    
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pListener) {
    	// Replacing the pager's listener here would cut the wrapper out, so the client listener
    	// goes into the wrapper.
    	mPageListener.setOnPageChangeListener(pListener);
    }
    
    public void setFetchListener(final EndlessFetcher pFetcher){
    	mPageListener.setEndlessFetcher(pFetcher);
    }

	@Override
	public void setStartPage(int pPage) {
		mStartPage = pPage;
	}

	@Override
	public int getIndexFromStart(final int pPostion) {	
		return pPostion - mStartPage;
	}

	@Override
	public EndlessAdapter getEndlessAdapter() {
		return (EndlessAdapter) getAdapter();
	}
}
