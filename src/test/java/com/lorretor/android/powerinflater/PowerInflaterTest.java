/*
 * Checks PowerInflater's reflection binding: annotated fields are bound to views whose id name
 * matches the field name, annotated methods run as setups, click handlers or menu handlers, and
 * annotated fields are filled from a Bundle. Row extends BaseRow to show that a private field of a
 * superclass is bound too. Ids resolve in the context's package, so the wrapped context reports
 * the framework package that the inflated layouts use.
 */
package com.lorretor.android.powerinflater;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The plain Application class means no app resources are needed; only framework layouts and ids
 * are used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PowerInflaterTest {
    public static class BaseRow extends LinearLayout {
        /**
         * Private and declared in the superclass, yet bound to android.R.id.text1 by name.
         */
        @PIView
        private TextView text1;

        public BaseRow(Context context) {
            super(context);
        }

        TextView first() {
            return this.text1;
        }
    }

    public static class Row extends BaseRow {
        @PIView
        TextView second;
        /**
         * No view with this name exists in the layout, so the field stays null and nothing is
         * thrown.
         */
        @PIView
        View absent;
        /**
         * Set inside setupSecond and read by the test to check the order of binding.
         */
        boolean firstBoundBeforeSetup;
        int clicks;
        String menuCalls = "";

        public Row(Context context) {
            super(context);
        }

        // The field "second" takes this explicit id too.
        @PIMethod(id = android.R.id.text2)
        private void setupSecond(TextView view) {
            // A non-null first() here shows that fields are bound before setup methods run.
            this.firstBoundBeforeSetup = first() != null;
            view.setText("set up");
        }

        /**
         * Named after text1, this becomes that view's click handler; the test's click raises the
         * count to 1.
         */
        @PIMethod
        private void onClickText1(TextView view) {
            this.clicks++;
        }

        /**
         * No parameter: a menu handler may leave out the MenuItem. The name maps it to
         * android.R.id.home.
         */
        @PIMethod
        private void onMenuItemClickHome() {
            this.menuCalls = this.menuCalls + "home ";
        }

        /**
         * The explicit menuId routes the copy item here whatever the method is named.
         */
        @PIMenuMethod(menuId = android.R.id.copy)
        private void onMenuItemClickDuplicate(MenuItem item) {
            // Appends the item id so that the test sees which MenuItem was passed in.
            this.menuCalls = this.menuCalls + "copy" + item.getItemId();
        }
    }

    static class Args {
        /**
         * Field names serve as bundle keys unless argName is given, as for url.
         */
        @PIArg
        Long userId;
        @PIArg
        double distance;
        @PIArg(argName = "Url")
        String url;
        /**
         * A key missing from the bundle leaves this default of true in place.
         */
        @PIArg
        boolean isLogin = true;
        /**
         * An Object field takes whatever type the bundle holds, here a Long.
         */
        @PIArg
        Object planIdOrSlug;
    }

    static class RequiredArgs {
        /**
         * A required key that is missing makes loadBundle throw IllegalArgumentException.
         */
        @PIArg(required = true)
        Long userId;
    }

    /**
     * Names resolve as ids of the context's package: here the framework's, whose layouts the test
     * inflates.
     */
    private final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public String getPackageName() {
            // Makes id-name lookups resolve in the framework package, where text1, text2, home and
            // copy live.
            return "android";
        }
    };

    @Test
    public void bindsFieldsSetupsClicksAndMenuHandlersByName() {
        Row row = new Row(this.context);
        // simple_list_item_2 contains text1 and text2 but no view named absent.
        PowerInflater.inflate(row, this.context, android.R.layout.simple_list_item_2);

        assertSame(row.findViewById(android.R.id.text1), row.first());
        assertSame(row.findViewById(android.R.id.text2), row.second);
        assertNull(row.absent);
        assertTrue(row.firstBoundBeforeSetup);
        assertEquals("set up", row.second.getText().toString());

        row.first().performClick();
        assertEquals(1, row.clicks);

        RoboMenu menu = new RoboMenu(this.context);
        menu.add(0, android.R.id.home, 0, "Home");
        menu.add(0, android.R.id.copy, 0, "Copy");
        PowerMenu.setOnMenuItemClicks(row, null, menu);
        ((RoboMenuItem) menu.findItem(android.R.id.home)).click();
        ((RoboMenuItem) menu.findItem(android.R.id.copy)).click();
        // Handlers run in click order; the copy handler adds "copy" followed by the numeric id.
        assertEquals("home copy" + android.R.id.copy, row.menuCalls);
    }

    @Test
    public void loadBundleFillsArgsByNameOrArgName() {
        Args args = new Args();
        Bundle bundle = new Bundle();
        // An int in the bundle is widened to fill the Long field with 7.
        bundle.putInt("userId", 7);
        // A long in the bundle fills the double field as 3.0.
        bundle.putLong("distance", 3);
        bundle.putString("Url", "http://example.test/");
        bundle.putLong("planIdOrSlug", 12);
        PowerInflater.loadBundle(args, bundle);

        assertEquals(Long.valueOf(7), args.userId);
        assertEquals(3.0, args.distance, 0);
        assertEquals("http://example.test/", args.url);
        assertTrue(args.isLogin);
        assertEquals(12L, args.planIdOrSlug);

        // A null bundle is accepted and leaves the fields untouched.
        PowerInflater.loadBundle(new Args(), null);
        assertThrows(IllegalArgumentException.class, () -> PowerInflater.loadBundle(new RequiredArgs(), new Bundle()));
    }
}
