package gmin.app.notepad.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives ReminderService's alarms. A note's alarm (action "AT", extras ry/rm/rd/rh/rhm) is
 * handed on as "AT"; the daily alarm (no action) as "ST", which re-arms every reminder.
 */
public class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent serviceIntent = new Intent(context, ReminderService.class);
    serviceIntent.setAction("AT".equals(intent.getAction()) ? "AT" : "ST");
    serviceIntent.putExtras(intent);
    // ReminderService calls startForeground on API 26+, so it is started as a foreground service there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(serviceIntent);
    } else {
      context.startService(serviceIntent);
    }
  }
}
