package com.jallafen.android.common.services;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Switch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.models.User;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's settings from the server's GET settings, and its i18n templates; the user's Settings screen.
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
        Settings.I18n i18n = Settings.getInstance().new I18n(JSON.parseObject("{\"plan\": {\"one\": \"Plan\", \"other\": \"Plans\"}, \"brand\": \"Fit\", \"level\": 3, \"sale\": \"20% off\"}"));

        assertEquals("Plan/Plans/Plan", i18n.format("%{plan.one}/%{plan.other}/%{plan.one}"));
        // a missing key, a path past its end, a value that is no string: ""
        assertEquals("[][][]", i18n.format("[%{plan.few}][%{nothing.here}][%{level}]"));
        // a string met before the path ends is the value
        assertEquals("Fit", i18n.format("%{brand.name}"));
        assertEquals("My 2 Plans", i18n.format("%s %d %{plan.other}", "My", 2));
        // a '%' in a looked-up value is a literal percent sign
        assertEquals("20% off", i18n.format("%{sale}"));
        assertEquals("No ", Settings.getInstance().new I18n(null).format("No %{plan.one}"));
    }

    @Test
    public void switchesKeepTheirValuesAfterPickingATimeZone() {
        start("client@example.com", "client123");
        drawer("Settings");
        tap("Time Zone");
        ListView zones = screen().findViewById(R.id.listView);
        for (int i = 0; i < zones.getCount(); i++) {
            if (zones.getItemAtPosition(i).toString().endsWith(" Europe/Oslo")) {
                zones.performItemClick(null, i, i);
            }
        }
        settle();
        List<Boolean> shown = new ArrayList<>();
        for (int id : new int[]{R.id.units, R.id.displayStats, R.id.receiveNewsletter, R.id.vibrate_when_rest_timer_expires, R.id.push_notifications}) {
            shown.add(((Switch) screen().findViewById(id).findViewById(R.id.switcher)).isChecked());
        }
        assertEquals(List.of(false, true, false, true, true), shown);

        menu(R.id.done);
        JSONObject user = server.user("client@example.com");
        assertEquals(List.of(false, 1, false, "Europe/Oslo"), List.of(user.getBooleanValue("uses_metric"), user.getIntValue("privacy_level"),
                user.getBooleanValue("receive_newsletter"), user.getString("time_zone")));
    }

    /**
     * Client toggles units and the rest-timer vibration on Settings and discards with back -> No: the signed-in user and the
     * server stay imperial, and the cached settings still vibrate.
     */
    @Test
    public void unsavedSwitchesLeaveTheSignedInUserAlone() {
        start("client@example.com", "client123");
        drawer("Settings");
        ((Switch) screen().findViewById(R.id.units).findViewById(R.id.switcher)).performClick();
        ((Switch) screen().findViewById(R.id.vibrate_when_rest_timer_expires).findViewById(R.id.switcher)).performClick();
        settle();
        // before back(): the dashboard's onResume reloads the user and would hide a changed one
        assertFalse(User.currentUser().getUsesMetric());
        back();
        dialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(server.user("client@example.com").getBooleanValue("uses_metric"));
        assertTrue(UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired());
    }
}
