package gmin.app.notepad.free.wdg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import gmin.app.notepad.free.R;
import gmin.app.notepad.free.ToDoTasksActivity;

import java.util.Calendar;

import app.backup2.DatabaseSetup;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;

public class MyAppWidgetProvider extends AppWidgetProvider {
  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
  }

  @Override
  public IBinder peekService(Context context, Intent intent) {
    return super.peekService(context, intent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // Creates and upgrades the schema before any list data is requested. The helper opened below
    // is closed after the alarm is set.
    DatabaseSetup dbSetup = new DatabaseSetup(context.getApplicationContext());
    dbSetup.createDatabase(context);
    dbSetup.upgradeSchema(context);
    NotepadDbHelper dbHelper = new NotepadDbHelper(context);
    NoteDao.notifyWidgetDataChanged(context.getApplicationContext());
    for (int i = 0; i < appWidgetIds.length; i++) {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget);
      Intent serviceIntent = new Intent(context, WidgetService.class);
      serviceIntent.putExtra("appWidgetId", appWidgetIds[i]);
      // Writing the intent, extras included, into its data URI makes each widget's intent differ
      // under filterEquals, which ignores extras. Each appWidgetId therefore gets its own adapter
      // binding.
      serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
      remoteViews.setRemoteAdapter(R.id.widget_listv, serviceIntent);
      Intent clickIntentTemplate = new Intent(context, ToDoTasksActivity.class);
      // One template with request code 0 is shared by every widget. It serves as the list's
      // item-click template and as the header's click action.
      PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      remoteViews.setPendingIntentTemplate(R.id.widget_listv, clickPendingIntentTemplate);
      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_listv);
      remoteViews.setOnClickPendingIntent(R.id.widget_hdr_ll, clickPendingIntentTemplate);
      appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
    }

    // Same alarm as DateChangeAlarmReceiver sets: 00:01:00 tomorrow, with matching request code
    // and data URI. A repeated update therefore replaces the pending alarm rather than adding
    // another.
    Calendar cl = Calendar.getInstance();
    cl.set(Calendar.SECOND, 0);
    cl.set(Calendar.MINUTE, 1);
    cl.set(Calendar.HOUR_OF_DAY, 0);
    cl.add(Calendar.DAY_OF_MONTH, 1);
    long l_alarmTime = cl.getTimeInMillis();
    Intent alarmIntent = new Intent(context, DateChangeAlarmReceiver.class);
    AlarmManager alM = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    int iReqCode = (cl.get(Calendar.DAY_OF_YEAR) * 10000) + (cl.get(Calendar.HOUR_OF_DAY) * 100) + cl.get(Calendar.MINUTE);
    alarmIntent.setData(Uri.parse("myalarms://" + iReqCode));
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, iReqCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    alM.set(AlarmManager.RTC_WAKEUP, l_alarmTime, pendingIntent);
    dbHelper.close();
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }
}
