/*
 * Tests repeating a recent workout. The copy is opened from the recent list, left as a draft,
 * resumed and logged. The stored record and the draft cache are then checked.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;

import org.joda.time.LocalDate;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RecentWorkoutsTest extends WorkoutsTestCase {
    /**
     * A recent workout is copied into the logger, kept as a draft on
     * back, and offered again when the next workout is opened; Log sends the copy for today.
     */
    @Test
    public void repeatRecentWorkoutKeptAsDraft() {
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.tap("Recent Workout");
        List<String> recent = texts(this.screen());
        // Morning Run is listed above Squat & Press.
        assertTrue(recent.indexOf("Morning Run") < recent.indexOf("Squat & Press"));
        this.tap("Morning Run");
        assertTrue(texts(this.screen()).contains("1 set: 25 min x 3 mi"));

        this.back();
        // Back opens a dialog; its positive button keeps the copy as a draft and returns to the
        // recent list.
        this.dialog(DialogInterface.BUTTON_POSITIVE);
        this.content(RecentWorkoutsFragment.class);
        this.tap("Squat & Press");
        // Opening Squat & Press while a draft exists asks first. The positive button resumes the
        // draft, so Running shows and Back Squat does not.
        this.dialog(DialogInterface.BUTTON_POSITIVE);
        List<String> shown = texts(this.screen());
        assertTrue(shown.toString(), shown.contains("Running") && !shown.contains("Back Squat"));

        this.bottomBar();
        this.content(UserWorkoutFragment.class);
        JSONObject saved = this.lastWorkout();
        // The logged copy is a new record, not workout 2, and is dated today's UTC midnight in
        // seconds.
        assertNotEquals(2, saved.getLongValue("id"));
        assertEquals("Morning Run", saved.getString("name"));
        assertEquals(LocalDate.now().toDateTimeAtStartOfDay(org.joda.time.DateTimeZone.UTC).getMillis() / 1000, saved.getLongValue("workout_date"));
        JSONObject set = saved.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises").getJSONObject(0)
                .getJSONArray("workout_exercise_sets").getJSONObject(0);
        // 1500 is 25 minutes × 60 and 15840 is 3 miles × 5280, the set that was shown as "25 min x
        // 3 mi".
        assertEquals(1500, set.getDoubleValue("time"), 0.001);
        assertEquals(15840, set.getDoubleValue("distance"), 0.001);
        // Logging leaves no draft in the cache.
        assertNull(InProgressWorkoutFormCache.getSharedInstance().getData());
    }
}
