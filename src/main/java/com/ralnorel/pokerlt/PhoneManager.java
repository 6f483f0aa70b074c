package com.ralnorel.pokerlt;

import android.content.Context;
import android.view.WindowManager;

/**
 * Holds the window manager and the application context that OFCActivity hands over at start.
 */
public class PhoneManager {
    /**
     * Static fields: one value for the whole process, and each later call replaces the one before.
     */
    static WindowManager windowManager;
    static Context context;

    public static void setWindowManager(WindowManager manager) {
        windowManager = manager;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }
}
