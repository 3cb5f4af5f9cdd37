package consent;

import android.app.Activity;

import app.backup2.AdsPolicy;

public class ConsentSupport {

    /**
     * 0 when the app is ad-free, so no ad consent is asked; 1 when it shows ads.
     */
    public static int getAdMode(Activity activity) {
        return AdsPolicy.isAdFree(activity) ? 0 : 1;
    }
}
