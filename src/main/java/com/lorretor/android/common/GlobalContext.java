package com.lorretor.android.common;

import android.content.Context;

/**
 * The application context, set once by the Application, for code that has no context of its own.
 */
public class GlobalContext {
    private static Context sContext;

    public static Context getContext() {
        // Null until setContext has run.
        return sContext;
    }

    public static void setContext(final Context context) {
        // The application context is kept so that this static field never holds an activity. The
        // given context is used only when it has none.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
