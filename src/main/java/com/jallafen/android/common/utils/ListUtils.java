package com.jallafen.android.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * List helpers of the app (the maker's library has its own ListUtils).
 */
public class ListUtils {

    /**
     * Adds one object per array element, each built by the type's (JSONObject) constructor, to
     * the given list and returns it.
     */
    public static <T> ArrayList<T> getListFromJson(Class<T> type, JSONArray array, ArrayList<T> list) {
        try {
            for (int i = 0; i < array.size(); i++) {
                list.add(type.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + type.getSimpleName() + " from JSON", e);
        }
        return list;
    }
}
