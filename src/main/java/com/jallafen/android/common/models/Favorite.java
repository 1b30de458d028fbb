package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * A workout or exercise the user starred (favoriteable_type "Workout" or "Exercise").
 */
public class Favorite implements Serializable {
    /**
     * Both ids are 0 when the keys are absent, and on the placeholder.
     */
    protected Long favoriteId = 0L;
    protected Long favoriteableId = 0L;

    /**
     * A placeholder held while the favorite is being created on the server.
     */
    public Favorite() {
    }

    public Favorite(JSONObject json) {
        if (json.getLong("id") != null) {
            this.favoriteId = json.getLong("id");
        }
        if (json.getLong("favoriteable_id") != null) {
            this.favoriteableId = json.getLong("favoriteable_id");
        }
    }

    public Long getFavoriteId() {
        return this.favoriteId;
    }

    public Long getFavoriteableId() {
        return this.favoriteableId;
    }

    /**
     * Resolves with the response whose result is the List of Favorite.
     */
    public static Promise index(Map<String, ?> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("favorites", null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), Favorite.class));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Posts {favorite_type, favorite_id}; resolves with the response whose result is the created
     * Favorite.
     */
    public static Promise create(Map<String, Object> params) {
        // The cached lists are dropped only when the post succeeds; a failed post leaves them as
        // they were.
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("favorites", null);
        Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    // This runs before resolve, so a list read in a done handler of this promise
                    // goes to the server.
                    dropCachedLists();
                    response.setResult(new Favorite((JSONObject) response.getJson()));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    public static Promise delete(Long favoriteId) {
        final Deferred deferred = new DeferredObject();

        // favoriteId must be set, since it is joined into the path as text.
        String url = Api.getInstance().urlWithPath("favorites/" + favoriteId, null);
        Api.getInstance().delete(url, null, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    // As in create, the cached lists are dropped before the promise resolves.
                    dropCachedLists();
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * The favorites lists are read cache-first, so after a change the cached copies (the ones the
     * screens and the background pass fetch) are dropped and the next read goes to the server.
     */
    private static void dropCachedLists() {
        for (String type : new String[]{"workout", "exercise"}) {
            Map<String, Object> params = new HashMap<>();
            // The type and fetch_all values must match the params of the cached reads exactly. The
            // cache key is the full URL with its query, so any difference leaves the entry in
            // place.
            params.put("type", type);
            params.put("fetch_all", "true");
            Cache.getInstance().remove(Api.getInstance().urlWithPath("favorites", params));
        }
    }
}
