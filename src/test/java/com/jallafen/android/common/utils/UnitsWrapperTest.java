/*
 * Checks that the logger's tiles convert typed values into stored pounds and feet for the
 * signed-in user's unit system and display them back. typed() stores values as the weight and
 * distance tiles do, and the tile helpers rebuild the displayed text. Stats strings from
 * UnitsWrapper use two decimals for distance. Switching the distance unit moves a set to the
 * smaller unit.
 */
package com.jallafen.android.common.utils;

import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A weight and a distance typed into the logger's tiles in the user's units are held in pounds
 * and feet, and come back in those units on the tiles and in the stats.
 */
public class UnitsWrapperTest extends AppTestCase {
    /**
     * A set after the user typed into the weight and distance tiles, as the tiles store it.
     */
    private static UserWorkoutBlockExerciseSetForm typed(final double weight, final String distance) {
        // Weight goes through the static strategy from display units to pounds; the set itself
        // parses the distance text in its current display unit into feet.
        UserWorkoutBlockExerciseSetForm set = new UserWorkoutBlockExerciseSetForm();
        set.setWeight(MetricConversionStrategy.convertDisplayWeightNumber(weight));
        set.setDistance(set.extractFromDisplayDistance(distance));
        return set;
    }

    private static String tileWeight(final UserWorkoutBlockExerciseSetForm set) {
        return MetricConversionStrategy.displayWeightValue(set.getWeight()) + " " + MetricConversionStrategy.displayWeightUnit(set.getWeight());
    }

    private static String tileDistance(final UserWorkoutBlockExerciseSetForm set) {
        return set.displayDistanceValue() + " " + set.displayDistanceUnit();
    }

    @Test
    public void metricUsersTypeAndSeeKilogramsAndKilometres() {
        this.signIn("dana@example.com", "dana123");
        UserWorkoutBlockExerciseSetForm set = typed(100, "5");

        // 100 kg × 2.20462 ≈ 220.46 lb.
        assertEquals(220.46, set.getWeight(), 0.01);
        // 5 km is 5000 m, and 5000 / 0.3048 ≈ 16404.2 ft.
        assertEquals(16404.2, set.getDistance(), 0.01);
        // The tile text converts back and shows whole numbers without decimals.
        assertEquals("100 kg", tileWeight(set));
        assertEquals("5 km", tileDistance(set));
        assertEquals("100 kg", UnitsWrapper.getResolvedWeightString(set.getWeight()));
        assertEquals("5.00 km", UnitsWrapper.getResolvedDistanceString(set.getDistance(), false));
        set.switchCurrentDistanceUnitType();
        // Switching from kilometres to metres shows the same 16404.2 ft as 5000 m.
        assertEquals("5000 m", tileDistance(set));
    }

    @Test
    public void imperialUsersTypeAndSeePoundsAndMiles() {
        this.signIn("client@example.com", "client123");
        UserWorkoutBlockExerciseSetForm set = typed(225, "3");

        assertEquals(225, set.getWeight(), 0);
        // 3 mi × 5280 = 15840 ft, stored exactly, so the delta is 0.
        assertEquals(15840, set.getDistance(), 0);
        assertEquals("225 lbs", tileWeight(set));
        assertEquals("3 mi", tileDistance(set));
        assertEquals("225 lbs", UnitsWrapper.getResolvedWeightString(set.getWeight()));
        assertEquals("3.00 mi", UnitsWrapper.getResolvedDistanceString(set.getDistance(), false));
        set.switchCurrentDistanceUnitType();
        // Miles switch to yards: 15840 ft / 3 = 5280 yd.
        assertEquals("5280 yd", tileDistance(set));
    }
}
