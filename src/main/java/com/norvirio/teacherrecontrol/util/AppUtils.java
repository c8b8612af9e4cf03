/*
 * Static helpers with no state of their own: a hex MD5 of a string, string settings kept in one
 * shared preferences file, the installed version name, a Wi-Fi check, and a test of whether a
 * dotted version is newer than the installed one. isNewerVersion builds on getVersionName, so a
 * failed package lookup leaves an empty installed version and the test returns false.
 */
package com.norvirio.teacherrecontrol.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {
    public static String md5(final String s) {
            try {
                final MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(s.getBytes("UTF-8"));
                // Signum 1 keeps the digest positive, and toString(16) drops leading zero digits,
                // so the hex can be shorter than 32 characters.
                final BigInteger bigInt = new BigInteger(1, digest.digest());
                return bigInt.toString(16);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // On failure the input comes back unhashed.
            return s;
        }

    public static String getPreference(Context context, String key, String defaultVal) {
        // Reads the same "pifikeeper" file that putPreference writes, through the application
        // context.
        return context.getApplicationContext().getSharedPreferences("pifikeeper", Context.MODE_MULTI_PROCESS).getString(key, defaultVal);
    }

    public static void putPreference(Context context, String key, String val) {
        SharedPreferences sp = context.getSharedPreferences("pifikeeper", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, val);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

    public static String getVersionName(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info;
        // Stays empty if the package lookup fails.
        String version = "";
        try {
            info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }



    public static boolean isWifiConnected(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            if (netInfo != null) {
                // Only TYPE_WIFI counts; a missing manager, no active network or any other type
                // gives false.
                switch (netInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return true;
                }
            }
        }
        return false;
    }

    public static boolean isNewerVersion(Context cxt, String version) {
        String[] versionArr = version.split("\\.");
        String[] appversionArr = getVersionName(cxt).split("\\.");

        // Only versions with exactly three parts are compared. An empty installed version splits
        // into one part, so the result is false. Example: 1.10.0 against 1.9.3 has equal majors
        // and 10 > 9, so it is true. Equal versions give false.
        if (versionArr.length == 3 && appversionArr.length == 3) {
            // Each part goes through parseInt, so a non-numeric part throws NumberFormatException.
            if (Integer.parseInt(versionArr[0]) > Integer.parseInt(appversionArr[0])
                    || (Integer.parseInt(versionArr[0]) == Integer.parseInt(appversionArr[0])
                    && (Integer.parseInt(versionArr[1]) > Integer.parseInt(appversionArr[1])
                    || (Integer.parseInt(versionArr[1]) == Integer.parseInt(appversionArr[1])
                    && Integer.parseInt(versionArr[2]) > Integer.parseInt(appversionArr[2]))))) {
                return true;
            }
        }
        return false;
    }
}
