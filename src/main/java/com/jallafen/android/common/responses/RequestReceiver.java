/*
 * Takes a request's result, or its error of type E, from a callback.
 */
package com.jallafen.android.common.responses;

public interface RequestReceiver<T, E> {
    void onObjectReceived(T object);

    void onErrorReceived(E error);
}
