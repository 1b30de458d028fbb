/*
 * Adapter contract that every endless view's setAdapter insists on.
 */
package com.lorretor.android.endlessviews;

public interface EndlessAdapter {
	
	public int getCount();
	
	public int getRealCount();
	
	public int getStartingIndex();
	
	public int handleNewPage(int pPage);
}
