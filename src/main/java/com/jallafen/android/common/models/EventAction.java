package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Something the user may do with a calendar event ("move", "delete"), with the label to show.
 */
public class EventAction implements Serializable {
    protected String actionId = "";
    protected String name = "";

    public EventAction(String actionId, JSONObject json) {
        this.actionId = actionId;
        // An entry with no object or no name keeps the empty label, so getName never returns null.
        if (json != null && json.getString("name") != null) {
            this.name = json.getString("name");
        }
    }

    public String getActionId() {
        return this.actionId;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Reads an event's "actions" object, {"move": {"name": "Move"}, ...}, keyed by action id in the
     * order given.
     */
    public static Map<String, EventAction> entitiesWithJson(JSONObject actions) {
        // LinkedHashMap keeps whatever order actions.keySet() yields.
        Map<String, EventAction> result = new LinkedHashMap<>();
        for (String actionId : actions.keySet()) {
            result.put(actionId, new EventAction(actionId, actions.getJSONObject(actionId)));
        }
        return result;
    }
}
