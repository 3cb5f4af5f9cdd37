/*
 * Checks whether the device can send SMS and opens a messaging app with a prefilled number and
 * body. sendSmsIntent returns silently at any failed check, including when no app handles the
 * intent.
 */
package app.backup2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public class SmsHelper {

	public static boolean canSendSms(Context c) {
		TelephonyManager tm = (TelephonyManager) c.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		if (tm == null)
			return false;

		// isSmsCapable needs Lollipop. Older releases fall back to checking for any telephony
		// feature.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return tm.isSmsCapable();
		else {
			PackageManager pm = c.getPackageManager();
			return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
					|| pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)
					|| pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
		}
	}

	public static void sendSmsIntent(Activity act, String pno, String body, boolean evenNoPhone) {

		// evenNoPhone skips the number checks, so the messaging app can open without a valid
		// recipient.
		if (!evenNoPhone) {
			if (pno == null || pno.trim().length() == 0)
				return;
			if (PhoneNumberUtils.toCallerIDMinMatch(pno) == null)
				return;
			// Rejects numbers whose caller-ID match form is shorter than three characters.
			if (PhoneNumberUtils.toCallerIDMinMatch(pno).toString().trim().length() < 3)
				return;
		}

		if (!canSendSms(act.getApplicationContext()))
			return;

		Uri uri = Uri.parse("smsto:" + pno);

		Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
		// "sms_body" is the extra that messaging apps read for the prefilled text.
		smsIntent.putExtra("sms_body", body);
		// Starting only when an activity resolves avoids ActivityNotFoundException on devices
		// without a messaging app.
		if (smsIntent.resolveActivity(act.getPackageManager()) != null)
			act.startActivity(smsIntent);
	}

}
