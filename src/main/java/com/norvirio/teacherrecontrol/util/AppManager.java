/*
 * Holds one lazily created instance; init keeps the application context of whatever context it is
 * given, not the caller itself.
 */
package com.norvirio.teacherrecontrol.util;

import android.content.Context;

/**
 * Keeps the application context, set once by TCApp.
 */
public class AppManager {
    private static AppManager instance = null;
    private Context context;

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
