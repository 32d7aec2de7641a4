/*
 * Builds fixed paths under the external storage root for the app's own folder. CrashHandler uses
 * the log file path to append crash entries.
 */
package app.storage;

import android.os.Environment;

import app.util.SystemUtils;

import java.io.File;

public class StoragePaths {
    public static boolean verbose = true;
    public static boolean enabled = true;

    /**
     * Resolved once, at class load. It is null when external storage is not mounted, because
     * SystemUtils.getExternalStorageDir returns null in that case.
     */
    public static String rootDir = SystemUtils.getExternalStorageDir();
    public static String appName = "zbox2";
    /**
     * Layout is root, app folder, logs, log.txt. CrashHandler creates the parent folders on demand
     * before it writes.
     */
    public static String logFile = rootDir + File.separator + appName + File.separator + "logs" + File.separator + "log.txt";

    static {
        String cacheDir = rootDir + File.separator + appName + File.separator + "cache";
        String logDir = rootDir + File.separator + appName + File.separator + "logs" + File.separator;
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        String imageDir = rootDir + File.separator + appName + File.separator + "images";
        String cfgFile = rootDir + File.separator + appName + File.separator + "cfg.json";
        String tmpDir = rootDir + File.separator + appName + File.separator + "tmp";
    }
}
