/*
 * Wraps gym data into a search entry that holds an id and a display term, built from parsed JSON,
 * a GymObject, a Gym model or a bare search text.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.search.SearchObjectBase;

public class GymSearchObject extends SearchObjectBase {

    public GymSearchObject() {
        super();
    }

    public GymSearchObject(JSONObject jsonObject) {
        super(jsonObject);
    }

    public GymSearchObject(GymObject gymObject) {
        super();
        this.id = gymObject.getUId();
        this.term = gymObject.toString();
    }

    public GymSearchObject(String term) {
        super();
        this.term = term;
        // Only the typed text is known here, so the id is set to "-1" instead of a gym id.
        this.id = "-1";
    }

    public GymSearchObject(Gym gym) {
        super();
        // The numeric gym id is turned into a string, because the id field is filled with strings
        // in the other constructors too.
        this.id = "" + gym.getGymId();
        this.term = gym.gymSummary();
    }
}
