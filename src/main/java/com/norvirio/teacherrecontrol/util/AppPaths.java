/*
 * Holds the external-storage folder where FileLogger writes its log.
 */
package com.norvirio.teacherrecontrol.util;

import android.os.Environment;

public class AppPaths {
    public static final String teacherDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/norvirio/teacher";
}
