package app.backup2;

import android.app.Activity;

import gmin.app.notepad.free.R;

public class AppInitializer {

    /**
     * Runs last in onCreate of the item screens. Without the ad-free state it counts the screens
     * shown in config value appCfg_adCnt_dpAct (seeded "0").
     */
    public void initialize(Activity activity) {
        if (AdsPolicy.isAdFree(activity)) return;
        String key = activity.getString(R.string.appCfg_adCnt_dpAct);
        String count = DatabaseSetup.getConfigValue(activity, key);
        DatabaseSetup.setConfigValue(activity, key, "" + (count == null ? 1 : Integer.parseInt(count) + 1));
    }
}
