/*
 * Browses plans as a client: the drawer's home screen with featured plans, the full list with its
 * search, and the filter screen. Results from shown(PLANS) are compared with ordered lists, so
 * order is part of each check.
 */
package com.jallafen.android.common.fragments.plans;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.workouts.WorkoutsTestCase;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * P1-P3: the drawer's Workout Plans, all plans with their search, and the filter.
 */
public class PlansBrowseTest extends WorkoutsTestCase {
    /**
     * Plan names in alphabetical order, as the unfiltered list shows them.
     */
    private static final List<String> PLANS = List.of("Conditioning Express", "Elite Power Program", "Strength Foundations");

    @Test
    public void homeAllPlansAndSearch() {
        this.start("client@example.com", "client123");
        this.drawer("Workout Plans");

        this.content(PlansHomeFragment.class);
        assertEquals("Workout Plans", this.main.getActionBar().getTitle());
        List<String> home = texts(this.screen());
        // The home card reads "2 x Week", a shorter form than the plan screen's "2 Days per week".
        assertTrue(home.toString(), home.containsAll(List.of("All Workout Plans", "Featured Workout Plans", "Strength Foundations",
                "14 Days / 2 x Week / Beginner", "Conditioning Express")));
        assertFalse("only featured plans", home.contains("Elite Power Program"));

        this.tap("All Workout Plans");
        this.content(PlansAllFragment.class);
        assertEquals(PLANS, this.shown(PLANS));

        this.search("PR");
        // Matching ignores case, so "Program" and "Express" both match. Elite Power Program has 19
        // characters and Conditioning Express 20, so it comes first; Strength Foundations does not
        // match.
        assertEquals("substring of the name, shortest first", List.of("Elite Power Program", "Conditioning Express"), this.shown(PLANS));
        this.search("zzz");
        // A search with no match shows the empty-list text.
        assertTrue(texts(this.screen()).contains("No Workout Plans Found"));
        this.search("");
        assertEquals(3, this.shown(PLANS).size());

        this.tap("Strength Foundations");
        this.content(PlanFragment.class);
    }

    @Test
    public void filterPlans() {
        this.start("client@example.com", "client123");
        this.drawer("Workout Plans");
        this.tap("All Workout Plans");

        this.menu(R.id.filter);
        this.content(FilterPlansFragment.class);
        // Each filter section starts folded and must be opened before its options can be tapped.
        this.tap("\u25B8 Price");
        this.tap("Free");
        this.tap("\u25B8 Difficulty");
        this.tap("Beginner");
        this.tap("Advanced");
        this.menu(R.id.apply);
        this.content(PlansAllFragment.class);
        // Two difficulty choices widen the result while the price choice narrows it, leaving one
        // plan.
        assertEquals("free and (beginner or advanced)", List.of("Strength Foundations"), this.shown(PLANS));

        this.menu(R.id.filter);
        // Clearing resets every choice, so applying brings all three plans back.
        this.menu(R.id.clear_all);
        this.menu(R.id.apply);
        assertEquals(3, this.shown(PLANS).size());
    }
}
