package com.transsion.core;

import android.content.Context;

/**
 * Stand-in for the maker's core library, which is not to be had: it only holds the application
 * context that the host hands in with init.
 */
public class CoreUtil {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
