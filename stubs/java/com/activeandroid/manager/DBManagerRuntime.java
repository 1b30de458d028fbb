package com.activeandroid.manager;

/**
 * Stand-in for ActiveAndroid's DBManagerRuntime (not served here). The stand-in store
 * (SingleDBManager) holds no open database file, so quitting releases nothing and its rows stay,
 * as a database file's would.
 */
public class DBManagerRuntime {

    public static void quit() {
    }
}
