/*
 * Reports whether any installed package's name equals the package-name string resource, scanning
 * the whole list from getInstalledPackages and stopping at the first match.
 */
package app.backup2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import gmin.app.notepad.free.R;

import java.util.List;

public class WhatsAppChecker {

	public static boolean isWhatsAppInstalled(Context c) {
		PackageManager pm = c.getApplicationContext().getPackageManager();
		List<PackageInfo> pkgs = pm.getInstalledPackages(0);
		for (PackageInfo pkgInfo : pkgs) {
			if (pkgInfo.packageName.equals(c.getString(R.string.whatsApp_pkg_name))) {
				return true;
			}
		}
		return false;
	}

}
