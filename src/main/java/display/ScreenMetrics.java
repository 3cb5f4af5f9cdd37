package display;

import android.app.Activity;

public class ScreenMetrics {

    /** Width of the display in pixels. */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
