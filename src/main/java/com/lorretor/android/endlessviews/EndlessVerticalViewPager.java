/*
 * Vertical pager that opens on the middle page of an endless adapter and routes page changes
 * through an IViewPageChangeListener wrapper. The wrapper is registered with the superclass during
 * construction. Client page listeners and an EndlessFetcher are then given to the wrapper, not to
 * the pager.
 */
package com.lorretor.android.endlessviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class EndlessVerticalViewPager extends VerticalViewPager implements IEndlessComponent{
	
	private int mStartPage = 1;
	/**
	 * Field initializers run before the constructor bodies, so the wrapper already exists when
	 * they register it.
	 */
	private IViewPageChangeListener mPageListener = new IViewPageChangeListener(this);
	
    public EndlessVerticalViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        // Calls super to skip the override below, which would hand the wrapper to itself.
        super.setOnPageChangeListener(mPageListener);
    }

    public EndlessVerticalViewPager(final Context pContext){
    	super(pContext);
    	
    	super.setOnPageChangeListener(mPageListener);
    }

    @Override
    public void setAdapter(VerticalPagerAdapter pPagerAdapter) {
        if(!(pPagerAdapter instanceof EndlessAdapter)){
        	throw new IllegalStateException("The adapter must be of type endless to work properly");
        }
        
        super.setAdapter(pPagerAdapter);
        mStartPage = pPagerAdapter.getCount() / 2; 
        // false jumps straight to the middle page with no scroll animation through the pages
        // before it.
        setCurrentItem(mStartPage, false);
    }
    
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pListener) {
    	// The wrapper stays registered with the pager and keeps the client listener inside it.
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
