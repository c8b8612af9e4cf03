package com.norvirio.teacherrecontrol.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    private static final String baseDir = AppPaths.teacherDir;
    private static final String logFile = baseDir + "/norvirio.txt";

    public static void logInfo(String tag, String msg) {
        write("I", tag, msg);
    }

    public static void logError(String tag, String msg) {
        write("E", tag, msg);
    }

    /**
     * Appends one dated line; a log that cannot be written is skipped.
     */
    private static synchronized void write(String level, String tag, String msg) {
        // Creates the folder on every call; this does nothing once it exists.
        new File(baseDir).mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Append mode keeps earlier lines. The static lock keeps writes from different threads
        // from interleaving.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // Each line reads like "<time> E/Tag: message".
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
