package app.defaults;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Where the app keeps its own folders by default.
 */
public class DefaultsHolder {

    /**
     * True when the shared external storage root can be written: before Android 10 (scoped
     * storage) and with the storage permission granted. Otherwise the app's own external files
     * directory is used, and map tiles are not cached in osmdroid's default folder on that root.
     */
    public boolean useExternalStorage(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
