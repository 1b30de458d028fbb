package com.jallafen.android.common.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * View helpers of the app; the maker's library ViewUtils holds the general ones.
 */
public class ViewUtils {

    public static void showKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles: it hides the keyboard if it is already shown. SHOW_FORCED keeps it up
        // until it is hidden explicitly.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void fillLinearLayout(LinearLayout linearLayout, BaseAdapter baseAdapter, LinearLayout.LayoutParams layoutParams) {
        com.lorretor.android.util.ViewUtils.fillLinearLayout(linearLayout, baseAdapter, layoutParams);
    }

    /**
     * Before API 17 a compound button's left padding has to cover its button as well, so the
     * larger left value is used there.
     */
    public static void setPadding(View view, int left, int leftBeforeApi17, int top, int right, int bottom) {
        // JELLY_BEAN_MR1 is API 17.
        int start = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? left : leftBeforeApi17;
        view.setPadding(start, top, right, bottom);
    }
}
