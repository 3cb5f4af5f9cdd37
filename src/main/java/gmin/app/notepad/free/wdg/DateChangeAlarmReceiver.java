/*
 * Refreshes the home-screen widget's list once a day and re-arms itself. Each broadcast marks the
 * list data of every MyAppWidgetProvider instance as changed. It then sets a one-shot RTC_WAKEUP
 * alarm for 00:01:00 the next day, delivered back to this receiver.
 */
package gmin.app.notepad.free.wdg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import gmin.app.notepad.free.R;

import java.util.Calendar;

public class DateChangeAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Context applicationContext = context.getApplicationContext();
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);
    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(applicationContext, MyAppWidgetProvider.class)), R.id.widget_listv);
    Calendar cl = Calendar.getInstance();
    cl.set(Calendar.SECOND, 0);
    cl.set(Calendar.MINUTE, 1);
    cl.set(Calendar.HOUR_OF_DAY, 0);
    cl.add(Calendar.DAY_OF_MONTH, 1);

    long l_alarmTime = cl.getTimeInMillis();
    Intent alarmIntent = new Intent(context, DateChangeAlarmReceiver.class);

    AlarmManager alM = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

    // Day of year, hour and minute packed into one number: day 75 at 00:01 gives 750000 + 0 + 1 =
    // 750001. MyAppWidgetProvider computes the same code and URI for the same instant.
    int iReqCode = (cl.get(Calendar.DAY_OF_YEAR) * 10000) + (cl.get(Calendar.HOUR_OF_DAY) * 100) + cl.get(Calendar.MINUTE);
    alarmIntent.setData(Uri.parse("myalarms://" + iReqCode));
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, iReqCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    alM.set(AlarmManager.RTC_WAKEUP, l_alarmTime, pendingIntent);
  }
}
