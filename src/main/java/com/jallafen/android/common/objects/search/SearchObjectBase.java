package com.jallafen.android.common.objects.search;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * A search result (gym, user) kept in the local store: its id and the text it is listed under,
 * plus when the user last tagged it, by which the recent lists are sorted.
 */
public class SearchObjectBase implements Serializable {
    protected String id;
    protected String term;
    protected long tagged_time;

    public SearchObjectBase() {
    }

    /**
     * A missing key leaves id or term null.
     */
    public SearchObjectBase(JSONObject json) {
        this.id = json.getString("id");
        this.term = json.getString("term");
    }

    public String getId() {
        return this.id;
    }

    public String getTerm() {
        return this.term;
    }

    /**
     * @param taggedTime epoch milliseconds of the tagging.
     */
    public void setTaggedTime(long taggedTime) {
        this.tagged_time = taggedTime;
    }

    /**
     * Two results are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so tagging the same result again matches the stored copy whatever
        // its tagged_time.
        if (this == o) return true;
        // Objects of different subclasses are never equal, even with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        SearchObjectBase that = (SearchObjectBase) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
