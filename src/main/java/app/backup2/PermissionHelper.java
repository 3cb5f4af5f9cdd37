/*
 * Checks and requests Android runtime permissions by group. requestPermissions picks a list from
 * the type, and if any member is not granted it asks for the whole list under one request code.
 * handlePermissionResult takes the arguments of a permission result: for either of this class's
 * request codes it checks that every entry was granted, and shows a message when one was not.
 */
package app.backup2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.notepad.free.R;

public class PermissionHelper {

    /**
     * The default list, used for any type other than 2, 4 and 5.
     */
    final static String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
    };
    final static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    final static String[] audioPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
    };

    final static String[] contactsPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
    };

    /**
     * Returns true only when a request was issued. Contacts use request code 3893 and every other
     * type uses 3892, the same two codes handlePermissionResult accepts. Already granted
     * permissions are still included in the requested array.
     */
    public static boolean requestPermissions(Activity a
            , Handler hnd
            , int type
    ) {
        String[] permissions = storagePermissions;
        int requestCode = 3892;

        switch (type) {
            case 2:
                permissions = locationPermissions;
                break;
            case 4:
                permissions = audioPermissions;
                break;
            case 5:
                permissions = contactsPermissions;
                requestCode = 3893;
                break;
        }

        // can is worked out fresh for each permission, while need is never reset, so a single
        // missing permission is enough to request the whole list.
        boolean can = false;
        boolean need = false;

        for (int i = 0; i < permissions.length; i++) {

            // Storage permissions are not requested on API levels above 27
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1
                    && (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                can = true;
            } else {
                can = ContextCompat.checkSelfPermission(a,
                        permissions[i])
                        == PackageManager.PERMISSION_GRANTED;
            }

            // need becomes true for any permission that is not granted, whether or not a rationale
            // should be shown.
            if (!can) {
                if (
                        ActivityCompat.shouldShowRequestPermissionRationale(a,
                                permissions[i])) {
                    need = true;
                }
                need = true;
            }
        }

        if (need) {
            ActivityCompat.requestPermissions(a,
                    permissions,
                    requestCode);
        }
        return need;
    }

    /**
     * Returns 0 when every grant result is PERMISSION_GRANTED or the request code is neither of
     * the two, and 1 otherwise. An empty result, as when the request is interrupted, counts as all
     * granted. grantResult is read in parallel with permissions by index.
     */
    public static int handlePermissionResult(
            Activity a,
            Handler hnd,
            int requestCode
            , String[] permissions
            , int[] grantResult) {
        boolean allgranted = true;

        if (requestCode == 3892 || requestCode == 3893) {
            int i = 0;
            for (String permission : permissions) {
                if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                    allgranted = false;
                }
                i++;
            }
            if (!allgranted) {
                // Any failure while showing the message is swallowed, so the result code is still
                // returned.
                try {
                    ThemeUtils.showMessage(a, a.getString(R.string.text_PermissionRequired));
                } catch (Exception e) {
                }
            }
        }
        return (allgranted ? 0 : 1);
    }
}
