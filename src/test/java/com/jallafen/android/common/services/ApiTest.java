/*
 * Checks Api's three cache policies through AppTestCase.get, which returns one Object[] per answer
 * with the error in slot 0 and the JSON in slot 1. Each test seeds or clears the Cache entry under
 * the key url() builds, then checks where the answer came from. A cached answer is told from a
 * server one by size: CACHED holds one item, while the server's muscle_groups list holds five.
 * Api.get on the same key reads back what was stored.
 */
package com.jallafen.android.common.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.AppTestCase;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Api's cache policies and failure path, against the stand-in server: each call answers once.
 */
public class ApiTest extends AppTestCase {
    /** What get(...) answers from the cache; from the network it is the server's JSON. */
    private static final Object CACHED = JSON.parse("[{\"id\": 99, \"name\": \"Cached\"}]");

    /**
     * With null params this builds the key that a call on the bare path looks up, so putJson and
     * remove act on the entry the request will use.
     */
    private static String url(final String path) {
        return Api.getInstance().urlWithPath(path, null);
    }

    @Test
    public void cacheFirstAnswersFromTheCacheElseFromTheServerAndKeepsIt() {
        String url = url("muscle_groups");
        Cache.getInstance().putJson(url, CACHED, null);

        List<Object[]> cached = this.get("muscle_groups", Api.HTTPCachePolicy.PriorityCache);
        // The first PriorityCache call must be served from the seeded entry; removing it sends the
        // second call to the server, whose answer should then be stored.
        Cache.getInstance().remove(url);
        List<Object[]> fetched = this.get("muscle_groups", Api.HTTPCachePolicy.PriorityCache);

        assertEquals(1, cached.size());
        assertEquals(CACHED, cached.get(0)[1]);
        assertEquals(1, fetched.size());
        // Five items rather than CACHED's one shows that the answer came from the network.
        assertEquals(5, ((JSONArray) fetched.get(0)[1]).size());
        assertEquals(fetched.get(0)[1], Api.getInstance().get(url, null));
    }

    @Test
    public void ignoreAsksTheServerAndRefreshesTheCache() {
        String url = url("muscle_groups");
        Cache.getInstance().putJson(url, CACHED, null);

        // Ignore skips the seeded entry; the server's first muscle group, "Chest", proves it.
        List<Object[]> answers = this.get("muscle_groups", Api.HTTPCachePolicy.Ignore);

        assertEquals(1, answers.size());
        assertEquals("Chest", ((JSONArray) answers.get(0)[1]).getJSONObject(0).getString("common_name"));
        assertEquals(answers.get(0)[1], Api.getInstance().get(url, null));
    }

    @Test
    public void freshFallsBackToTheCacheOnlyWhenTheServerRefuses() {
        // nobody signed in: the server refuses users/settings with 401 and its message
        String url = url("users/settings");

        // This runs before anything is cached for this key, so the 401 has nothing to fall back to
        // and its error comes back with a null value.
        List<Object[]> refused = this.get("users/settings", Api.HTTPCachePolicy.PriorityFresh);
        Cache.getInstance().putJson(url, CACHED, null);
        List<Object[]> fallback = this.get("users/settings", Api.HTTPCachePolicy.PriorityFresh);
        // Ignore never falls back, so the refusal surfaces even though an entry now exists.
        List<Object[]> ignored = this.get("users/settings", Api.HTTPCachePolicy.Ignore);
        List<Object[]> fresh = this.get("muscle_groups", Api.HTTPCachePolicy.PriorityFresh);

        assertEquals(1, refused.size());
        assertEquals("You need to sign in first.", ((Throwable) refused.get(0)[0]).getMessage());
        assertNull(refused.get(0)[1]);
        assertEquals(1, fallback.size());
        assertNull(fallback.get(0)[0]);
        assertEquals(CACHED, fallback.get(0)[1]);
        assertEquals(1, ignored.size());
        assertEquals("You need to sign in first.", ((Throwable) ignored.get(0)[0]).getMessage());
        assertEquals(5, ((JSONArray) fresh.get(0)[1]).size());
    }
}
