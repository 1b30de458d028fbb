/*
 * Shared interface of the endless views: start offset, start override, adapter access and current
 * item.
 */
package com.lorretor.android.endlessviews;

public interface IEndlessComponent {
	
	public int getIndexFromStart(final int pPostion);
	
	public void setStartPage(int pPage);
	
	public EndlessAdapter getEndlessAdapter();
	
	public int getCurrentItem();
	
	public void setCurrentItem(int pPosition, boolean pAnimation);
}
