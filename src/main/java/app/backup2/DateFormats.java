/*
 * Formats dates, times and durations as short strings. The choice between 12- and 24-hour time
 * comes from the system TIME_12_24 setting, which is24HourFormat reads. The time formatters build
 * their text by hand rather than from a pattern.
 */
package app.backup2;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public class DateFormats {


	public static String formatDate(Context ctxt, Calendar nc) {

					return String.format(Locale.getDefault(),
							"%te %tb %tY", nc, nc, nc);
	}

	public static String formatDateTime(Context ctxt, Calendar nc) {
		if (is24HourFormat(ctxt))
			return String.format(Locale.getDefault(),
					"%te %tb %tY  ", nc, nc, nc) + formatTime(ctxt, nc);
		else if (nc.get(Calendar.AM_PM) == Calendar.AM)
			return String.format(Locale.getDefault(),
					"%te %tb %tY  ", nc, nc, nc) + formatTime(ctxt, nc);
		else
			return String.format(Locale.getDefault(),
					"%te %tb %tY  ", nc, nc, nc) + formatTime(ctxt, nc);
	}

	public static String formatTime(Context ctxt, Calendar nc) {
		// Passes on the 0 to 23 hour and the minute, so the 12/24-hour choice is made in the int
		// overload.
		return formatTime(ctxt, nc.get(Calendar.HOUR_OF_DAY), nc.get(Calendar.MINUTE));
	}

	public static String formatMonthAbbrev(Calendar nc) {
		String rslt = (String) DateFormat.format("MMM", nc);
		// Upper-cases only the first letter, so "mar" becomes "Mar". One-character results are
		// left as they are.
		if (rslt.length() > 1)
			rslt = rslt.substring(0, 1).toUpperCase(Locale.getDefault()) + rslt.substring(1);
		return rslt;
	}

	public static boolean is24HourFormat(Context ctxt) {

		// Defaults to 24-hour. Only a stored value of 12 switches to 12-hour, and a missing
		// setting keeps the default.
		boolean rtrn = true;

		try {
			if (android.provider.Settings.System.getInt(ctxt.getContentResolver(), android.provider.Settings.System.TIME_12_24) == 12)
				rtrn = false;//am/pm
		} catch (android.provider.Settings.SettingNotFoundException ex) {

		}

		return rtrn;
	}

	/**
	 * duration is in milliseconds. Hours appear only when nonzero, and minutes are zero-padded
	 * only then: 3725000 ms gives 1, 2 and 5, so "1:02:05", while 65000 ms gives "1:05".
	 */
	public static String formatDuration(Context ctxt, long duration) {
		String rtrn = "";
		int hours = (int) (duration / 3600000);
		int minutes = (int) (duration % (3600000)) / 60000;
		int seconds = (int) (duration % (60000) / 1000);

		if (hours > 0)
			rtrn = rtrn + hours + ":";

		if (minutes < 10 && hours > 0)
			rtrn = rtrn + "0" + minutes + ":";
		else
			rtrn = rtrn + minutes + ":";

		if (seconds < 10)
			rtrn = rtrn + "0" + seconds;
		else
			rtrn = rtrn + seconds;

		return rtrn;
	}

	/**
	 * In 12-hour mode, Calendar.HOUR turns 13 into 1, so 13:05 gives "1:05 p". Hour 12 is written
	 * as 12 directly, and morning times end with two spaces instead of " p". In 24-hour mode the
	 * hour is not padded, so 9:05 gives "9:05".
	 */
	public static String formatTime(Context ctxt, int hrs, int mns) {
		String rtrn;
		if (is24HourFormat(ctxt))
			rtrn = (mns < 10) ? "" + hrs + ":" + "0" + mns : "" + hrs + ":" + mns;
		else {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hrs);
			c.set(Calendar.MINUTE, mns);

			String pre = "";
			if (hrs != 12)
				pre += c.get(Calendar.HOUR) + ":";
			else
				pre += hrs + ":";
			if (mns < 10)
				pre += "0" + mns;
			else
				pre += mns;
			if (c.get(Calendar.AM_PM) == Calendar.AM)
				pre += " " + " ";
			else
				pre += " " + "p";

			rtrn = pre;
		}

		return rtrn;
	}

}
