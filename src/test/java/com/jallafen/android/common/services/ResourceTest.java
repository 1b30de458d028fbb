/*
 * Signing in starts the resource pass. The test checks that its "done" log entry appears, that the
 * plans-home URL is cached and that the seed timestamp is stored. It then checks that reset clears
 * the cached entry and both timestamps.
 */
package com.jallafen.android.common.services;

import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.fragments.plans.PlansHomeDataSource;
import com.jallafen.android.common.utils.StaticPrefs;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The background pass that fills the cache after sign-in.
 */
public class ResourceTest extends AppTestCase {
    @Test
    public void aPassAfterSignInRunsToTheEndAndResetClearsIt() {
        // sign-in starts the pass
        this.signIn("client@example.com", "client123");

        // Items 1 to 3 of a log entry are its level, tag and message; subList(1, 4) picks exactly
        // those.
        assertTrue(Debug.getInstance().getLogs().stream().anyMatch(log -> log.subList(1, 4).equals(List.of("info", "Resource", "done"))));
        // Uses the params the plans screen uses, so this is the same cache key that screen reads.
        String plansHomeUrl = Api.getInstance().urlWithPath("workout-plans", PlansHomeDataSource.apiParamsPlans());
        assertTrue(Cache.getInstance().contains(plansHomeUrl));
        assertEquals(Long.valueOf(1700000000000L), StaticPrefs.getLong(Resource.RESOURCE_SEED_RESOURCES_TIMESTAMP, null));

        Resource.getInstance().reset();

        assertFalse(Cache.getInstance().contains(plansHomeUrl));
        assertNull(StaticPrefs.getLong(Resource.RESOURCE_SEED_RESOURCES_TIMESTAMP, null));
        assertNull(StaticPrefs.getLong(Resource.RESOURCE_USER_RESOURCES_TIMESTAMP, null));
    }
}
