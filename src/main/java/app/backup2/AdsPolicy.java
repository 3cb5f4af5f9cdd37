package app.backup2;

import android.content.Context;

public class AdsPolicy {

    /**
     * The paid state that removes ads and the timer limit. No billing is built in, so nothing
     * makes the app paid and this always answers false.
     */
    public static boolean isAdFree(Context context) {
        return false;
    }
}
