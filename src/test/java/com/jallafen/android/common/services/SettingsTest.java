package com.jallafen.android.common.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's settings from the server's GET settings, and its i18n templates.
 */
public class SettingsTest extends AppTestCase {
    @Test
    public void getInstanceLoadsTheServersFlagsMenuAndI18n() throws ReflectiveOperationException {
        // a new process: no Settings yet (an earlier test in this class loader may have made one)
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        Settings settings = Settings.getInstance();
        this.settle();

        assertTrue(settings.getAllowRegistration());
        assertTrue(settings.getTrainerMode());
        assertFalse(settings.getHideTotalTime());
        List<String> targets = new ArrayList<>();
        for (JSONObject item : settings.getMenu()) {
            targets.add(item.getString("target"));
        }
        assertEquals(List.of("/exercises", "/workout-plans", "/conversations", "/profile", "/activity", "/settings"), targets);
        assertEquals("All Workout Plans", settings.getI18n().format("All %{workout plan.other}"));
    }

    @Test
    public void formatFillsKeyPathsAndThenTheValues() {
        Settings.I18n i18n = Settings.getInstance().new I18n(JSON.parseObject("{\"plan\": {\"one\": \"Plan\", \"other\": \"Plans\"}, \"brand\": \"Fit\", \"level\": 3}"));

        assertEquals("Plan/Plans/Plan", i18n.format("%{plan.one}/%{plan.other}/%{plan.one}"));
        // a missing key, a path past its end, a value that is no string: ""
        assertEquals("[][][]", i18n.format("[%{plan.few}][%{nothing.here}][%{level}]"));
        // a string met before the path ends is the value
        assertEquals("Fit", i18n.format("%{brand.name}"));
        assertEquals("My 2 Plans", i18n.format("%s %d %{plan.other}", "My", 2));
        assertEquals("No ", Settings.getInstance().new I18n(null).format("No %{plan.one}"));
    }
}
