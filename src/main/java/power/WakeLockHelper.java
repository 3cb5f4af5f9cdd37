package power;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public class WakeLockHelper {

    /**
     * A partial lock keeps the CPU running with the screen off; it is held until release.
     */
    public PowerManager.WakeLock acquire(Context context, String tag) {
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();
        return wakeLock;
    }

    public void release(Context context, PowerManager.WakeLock wakeLock) {
        wakeLock.release();
    }

    /**
     * Battery optimisation exists from API 23 on; below it nothing can hold the reminders back.
     */
    public boolean isIgnoringBatteryOptimizations(Activity activity) {
        return Build.VERSION.SDK_INT < 23 || ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    public void requestDisableBatteryOptimization(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName())));
    }
}
