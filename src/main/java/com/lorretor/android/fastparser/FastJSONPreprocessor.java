package com.lorretor.android.fastparser;

import com.alibaba.fastjson.JSON;
import com.lorretor.android.util.FZLog;

/**
 * Parses a response with fastjson: a JSONObject, a JSONArray or a plain value; null for an empty
 * or unparsable response.
 */
public class FastJSONPreprocessor {
    private static final String TAG = "FastJSONPreprocessor";

    public Object process(final String response) {
        try {
            return JSON.parse(response);
        } catch (RuntimeException e) {
            FZLog.e(TAG, "Unparsable response: " + e.getMessage());
            return null;
        }
    }
}
