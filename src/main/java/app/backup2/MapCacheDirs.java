package app.backup2;

import android.app.Activity;

import java.io.File;

public class MapCacheDirs {

    /**
     * The app's own folder for map tiles and offline maps, used when osmdroid's default folder on
     * the shared storage cannot be written.
     */
    public static String getCacheDirPath(Activity activity) {
        return new File(activity.getCacheDir(), "osmdroid").getPath();
    }
}
