/*
 * Two callbacks, each given a previous and a current position, handed to the pagers through
 * setFetchListener.
 */
package com.lorretor.android.endlessviews;

public interface EndlessFetcher {
	
	public void fetchNext(int pPreviousPosition, int pPosition);
	
	public void fetchPrevious(int pPreviousPosition, int pPosition);
}
