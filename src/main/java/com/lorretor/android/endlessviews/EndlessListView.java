/*
 * ListView that opens in the middle of an endless adapter so it can scroll both ways, and reports
 * positions relative to that start. setAdapter rejects any other adapter type and then selects the
 * midpoint, and getIndexFromStart measures from the stored start.
 */
package com.lorretor.android.endlessviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class EndlessListView extends ListView implements IEndlessComponent{

	/**
	 * setAdapter replaces this with count/2, so setStartPage must come after setAdapter for its
	 * value to stick.
	 */
	private int mStartPosition = 1;
    
    public EndlessListView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
    }

    public EndlessListView(final Context pContext, final AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public EndlessListView(final Context pContext) {
        super(pContext);
    }

    @Override
    public void setAdapter(final ListAdapter pAdapter) {
    	if(!(pAdapter instanceof EndlessAdapter)){
    		throw new IllegalStateException("The adapter must be of type endless to work properly");
    	}
    	
        super.setAdapter(pAdapter);
        // Example: count 1000 puts the start at 500, so getIndexFromStart(503) returns 3 and 498
        // returns -2.
        mStartPosition = pAdapter.getCount() / 2; 
        setSelection(mStartPosition);
    }
    
	@Override
	public int getIndexFromStart(final int pPostion) {	
		return pPostion - mStartPosition;
	}
	
	@Override
	public void setStartPage(final int pPageNumber){
		mStartPosition = pPageNumber;
	}
	
	@Override
	public EndlessAdapter getEndlessAdapter() {
		return (EndlessAdapter) getAdapter();
	}

	@Override
	public int getCurrentItem() {
		final int position = getSelectedItemPosition();
		// In touch mode there is no selection, so the first visible row stands in.
		return position != INVALID_POSITION ? position : getFirstVisiblePosition();
	}

	@Override
	public void setCurrentItem(int pPosition, boolean pAnimation) {
		// Jumps straight to the row; pAnimation has no effect here.
		setSelection(pPosition);
	}
}
