package com.activeandroid.interfaces;

import java.util.List;

/**
 * Stand-in for ActiveAndroid's CollectionReceiver (not served here): receives a fetched list on
 * the main thread.
 */
public interface CollectionReceiver<T> {
    void onCollectionReceived(List<T> object);
}
