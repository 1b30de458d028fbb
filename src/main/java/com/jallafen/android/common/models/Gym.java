package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;

/**
 * The gym a workout was tagged at.
 */
public class Gym implements Serializable {
    protected Long gymId = 0L;
    protected String name = "";
    protected String city = "";

    public Gym(JSONObject json) {
        if (json.getLong("id") != null) {
            this.gymId = json.getLong("id");
        }
        if (json.getString("name") != null) {
            this.name = json.getString("name");
        }
        if (json.getString("city") != null) {
            this.city = json.getString("city");
        }
    }

    public Long getGymId() {
        return this.gymId;
    }

    /**
     * The name, followed by the city when there is one, e.g. "Iron Works - Austin".
     */
    public String gymSummary() {
        // A null or empty city gives the name alone, e.g. "Iron Works".
        if (StringUtils.stringNotNullOrEmpty(this.city)) {
            return this.name + " - " + this.city;
        }
        return this.name;
    }
}
