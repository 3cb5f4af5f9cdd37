package x5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

/**
 * The app's version and its store page.
 */
public class AppInfo {

    public void showVersion(Context context, TextView versionView) throws PackageManager.NameNotFoundException {
        versionView.setText(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
    }

    /**
     * Opens the store page of packageName, of this app when it is empty; inBrowser opens the web
     * page instead of the store app.
     */
    public void openStore(Activity activity, String packageName, boolean inBrowser) {
        if (packageName.isEmpty()) packageName = activity.getPackageName();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                (inBrowser ? "https://play.google.com/store/apps/details?id=" : "market://details?id=") + packageName)));
    }
}
