package com.jallafen.android.common.fragments.plans;

import android.app.Dialog;
import android.view.View;

import androidx.core.view.GravityCompat;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.workouts.WorkoutsTestCase;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Drives the plan and exercise screens as a user does: the logging screens' helpers, plus the
 * drawer's rows (the server's menu) and the texts of the shown dialog.
 */
public abstract class PlansTestCase extends WorkoutsTestCase
{
    /**
     * Opens the drawer, taps the row with this name and closes the drawer.
     */
    protected void drawer(final String name)
    {
        this.main.getDrawerLayout().openDrawer(GravityCompat.START, false);
        this.settle();
        this.tap(this.main.findViewById(R.id.menuContainer), name);
        this.closeDrawer();
    }

    protected static List<String> dialogTexts()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return texts(dialog.getWindow().getDecorView());
    }

    /**
     * Taps the shown check box (or button) with this label.
     */
    protected void click(final String label)
    {
        View view = find(this.screen(), label);
        view.performClick();
        this.settle();
    }
}
