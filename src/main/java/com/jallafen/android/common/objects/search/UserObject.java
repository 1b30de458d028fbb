package com.jallafen.android.common.objects.search;

import com.alibaba.fastjson.JSONObject;

/**
 * A user found by search or tagged on a workout: id (text), avatar URL and user name (slug).
 */
public class UserObject extends SearchObjectBase {
    protected String image;
    protected String slug;

    /**
     * The base reads id and term; a missing "image" or "slug" leaves that field null.
     */
    public UserObject(JSONObject json) {
        super(json);
        this.image = json.getString("image");
        this.slug = json.getString("slug");
    }

    public String getImage() {
        return this.image;
    }

    public String getSlug() {
        return this.slug;
    }
}
