/*
 * Sticky-header list version of the same centering scheme: setAdapter requires an endless adapter,
 * selects its midpoint and stores it as the start. Offsets are measured from that start.
 */
package com.lorretor.android.endlessviews;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class EndlessStickyListView extends StickyListHeadersListView implements IEndlessComponent{

	/**
	 * setAdapter overwrites this with count/2, so a setStartPage call made before it is lost.
	 */
	private int mStartPosition = 1;
	
	public EndlessStickyListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public EndlessStickyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EndlessStickyListView(Context context) {
		super(context);
	}
	
	@Override
	public void setAdapter(StickyListHeadersAdapter adapter) {
    	if(!(adapter instanceof EndlessAdapter)){
    		throw new IllegalStateException("The adapter must be of type endless to work properly");
    	}

        super.setAdapter(adapter);
        // With an odd count the midpoint rounds down: 7 items start at 3.
        mStartPosition = adapter.getCount() / 2; 
        setSelection(mStartPosition);
    }
	
	@Override
	public int getIndexFromStart(final int pPostion) {	
		return pPostion - mStartPosition;
	}
	
	@Override
	public EndlessAdapter getEndlessAdapter() {
		return (EndlessAdapter) getAdapter();
	}

	@Override
	public int getCurrentItem() {
		// Unlike the plain list, this always uses the first visible row and ignores any selection.
		return getFirstVisiblePosition();
	}

	@Override
	public void setCurrentItem(int pPosition, boolean pAnimation) {
		setSelection(pPosition);
	}

	@Override
	public void setStartPage(int pPage) {
		mStartPosition = pPage;
	}
}
