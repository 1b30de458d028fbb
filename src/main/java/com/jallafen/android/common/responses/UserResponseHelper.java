package com.jallafen.android.common.responses;

import com.alibaba.fastjson.JSONObject;

public class UserResponseHelper {

    /**
     * The server's convention for requests that only report an outcome: "success" is 1 (or true).
     */
    public static boolean isSuccess(JSONObject response) {
        if (response == null) {
            return false;
        }
        Object success = response.get("success");
        // Any other number, a string such as "1", or a missing key counts as failure.
        return Boolean.TRUE.equals(success) || (success instanceof Number && ((Number) success).intValue() == 1);
    }
}
