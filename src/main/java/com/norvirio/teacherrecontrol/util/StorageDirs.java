/*
 * Interface constants for the image cache folder under external storage's teacher directory.
 */
package com.norvirio.teacherrecontrol.util;

import android.os.Environment;

public interface StorageDirs {
    String teacherDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/teacher";
    String imageDir = teacherDir + "/image";
}
