package com.lorretor.android.drawerlayout;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Swaps the fragments shown in an activity with a navigation drawer, and locks the drawer.
 */
public class DrawerLayoutModule {
    /**
     * A fragment that sets up the action bar for itself, told whether the drawer is open.
     */
    public interface ActionBarListener {
        void actionBarForFragment(boolean drawerOpen);
    }

    private final FragmentActivity mActivity;
    private final DrawerLayout mDrawerLayout;

    public DrawerLayoutModule(final FragmentActivity activity, final DrawerLayout drawerLayout) {
        this.mActivity = activity;
        this.mDrawerLayout = drawerLayout;
    }

    /**
     * Shows a new fragment of the class, with the arguments (may be null), in the container.
     */
    public Fragment replaceFragment(final Class<? extends Fragment> fragmentClass, final Bundle args,
            final boolean addToBackStack, final int containerId, final String tag) {
        Fragment fragment;
        try {
            // newInstance needs a public no-argument constructor. The system needs the same
            // constructor when it recreates the fragment.
            fragment = fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(fragmentClass.getName() + " needs a public no-argument constructor", e);
        }
        // The arguments are set before the fragment is added, so the fragment can read them from
        // its first callback.
        fragment.setArguments(args);
        // This form never allows state loss: calling it after the activity saved its state throws.
        return replaceFragment(fragment, addToBackStack, containerId, tag, false);
    }

    /**
     * Shows the fragment in the container; with addToBackStack, Back returns to what was there
     * (the back stack entry is named by the tag). allowStateLoss commits even after the activity
     * saved its state.
     */
    public Fragment replaceFragment(final Fragment fragment, final boolean addToBackStack, final int containerId,
            final String tag, final boolean allowStateLoss) {
        FragmentTransaction transaction = this.mActivity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag);
        if (addToBackStack) {
            // The tag (which may be null) names the back stack entry, so popping by that name
            // returns to this point.
            transaction.addToBackStack(tag);
        }
        if (allowStateLoss) {
            // Commits are asynchronous either way. The returned fragment is not attached yet.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
        return fragment;
    }

    /**
     * Locked: the drawer stays closed and can't be swiped open.
     */
    public void setLocked(final boolean locked) {
        // Unlocking allows swiping the drawer open again.
        this.mDrawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
