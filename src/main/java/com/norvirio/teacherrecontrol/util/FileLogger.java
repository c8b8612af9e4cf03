package com.norvirio.teacherrecontrol.util;

public class FileLogger {
    private static final String baseDir = AppPaths.teacherDir;
    /**
     * Path fixed at class load, under AppPaths.teacherDir.
     */
    private static final String logFile = baseDir + "/norvirio.txt";

    public static void logInfo(String tag, String msg) {}

    public static void logError(String tag, String msg) {}
}
