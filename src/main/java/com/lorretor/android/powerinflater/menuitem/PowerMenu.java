package com.lorretor.android.powerinflater.menuitem;

import android.app.Activity;
import android.view.Menu;

import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Attaches a target's onMenuItemClick&lt;Name&gt; handlers to the items of a menu.
 */
public class PowerMenu {
    /**
     * Same as PowerInflater.setNativeOnMenuItemClicks.
     */
    public static void setOnMenuItemClicks(final Object target, final Activity activity, final Menu menu) {
        // A null menu does nothing, and handlers whose item is not in the menu are skipped.
        PowerInflater.setNativeOnMenuItemClicks(target, activity, menu);
    }
}
