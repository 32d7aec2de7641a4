package lib.common.util.storage;

import android.content.Context;

import app.storage.StoragePaths;

import java.io.File;

/**
 * Creates the app folders under StoragePaths.rootDir (cache, logs, images, tmp); does nothing
 * while external storage is missing.
 */
public class StorageInit {
    public static void init(Context ctx) {
        if (StoragePaths.rootDir == null) {
            return;
        }
        String appDir = StoragePaths.rootDir + File.separator + StoragePaths.appName + File.separator;
        for (String dir : new String[]{"cache", "logs", "images", "tmp"}) {
            new File(appDir + dir).mkdirs();
        }
    }
}
