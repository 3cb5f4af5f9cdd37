/*
 * Tests a task reminder from saving the task to its notification. A task is saved with due and
 * reminder times; editing it in the note editor re-arms the alarm, found in the AlarmManager
 * shadow by its trigger time. fire passes the alarm's intent to the receiver by hand, then runs
 * the service that receiver starts. That service posts the notification and starts the tone
 * service. A repeating daily alarm re-arms every reminder, and deleting the task cancels its
 * alarm.
 */
package gmin.app.notepad.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import app.backup2.DatabaseSetup;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;
import gmin.app.notepad.free.EditMeasActivity;
import gmin.app.notepad.free.R;
import gmin.app.notepad.free.ToDoTasksActivity;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Reminders: the task's alarm, its broadcast, the service's notification and tone, the daily re-arm, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Returns the intent saved in the first scheduled alarm whose trigger time or repeat interval
     * equals when, or null if there is none. Matching the interval lets AlarmManager.INTERVAL_DAY
     * find the daily alarm, whatever its next trigger time is.
     */
    static Intent alarmAt(Context ctx, long when) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (a.triggerAtTime == when || a.interval == when) return shadowOf(a.operation).getSavedIntent();
        return null;
    }

    /** The alarm's broadcast, as the system delivers it, and the service start it leads to. */
    static void fire(Application app, Intent alarm) {
        // Calls the receiver the way the system would; the service start it records is then built
        // and its onHandleIntent run at once on the test thread.
        new ReminderReceiver().onReceive(app, alarm);
        Intent started = shadowOf(app).getNextStartedService();
        ReminderService service = Robolectric.buildIntentService(ReminderService.class, started).create().get();
        service.onHandleIntent(started);
    }

    @Test
    public void reminderAlarmRingsMovesWithTheTaskAndIsCancelledOnDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new DatabaseSetup(app).createDatabase(app);
        // Marks the app as ignoring battery optimizations before any reminder is armed.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Due in three days at exactly 18:00:00.000, so every derived time is an exact number of
        // milliseconds; the first reminder is one hour earlier, at 17:00.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 3);
        due.set(Calendar.HOUR_OF_DAY, 18);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        Activity any = Robolectric.buildActivity(Activity.class).get();
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_note_grpId), 1L);
        cv.put(app.getString(R.string.tc_note_title), "Pay rent");
        cv.put(app.getString(R.string.tc_note_due_ts), due.getTimeInMillis());
        cv.put(app.getString(R.string.tc_note_rmd_ts), due.getTimeInMillis() - 3600000L);
        long id = NoteDao.insertNote(cv, any, new NotepadDbHelper(app));

        // the to-do row's tap opens the task; the reminder moves to 17:30 and is saved
        ActivityController<EditMeasActivity> ec = Robolectric.buildActivity(EditMeasActivity.class, new Intent(app, EditMeasActivity.class)
                .putExtra("md", EditMeasActivity.TASK_MODE).putExtra("id", id).putExtra("gid", 1L)).setup();
        EditMeasActivity edit = ec.get();
        // The reminder moves to 17:30, which is due minus 1,800,000 ms.
        gmin.app.notepad.free.TasksTest.pickTime(ec, R.id.rmd_time_btn, 17, 30);
        edit.findViewById(R.id.ok_btn).performClick();
        // The 17:00 alarm must be gone once the new time is saved.
        assertNull(alarmAt(app, due.getTimeInMillis() - 3600000L));
        Intent alarm = alarmAt(app, due.getTimeInMillis() - 1800000L);
        assertEquals("AT", alarm.getAction());

        fire(app, alarm);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String texts = "";
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) texts += n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + "\n";
        // The notification text holds the task's title and its group.
        assertTrue(texts, texts.contains(" Pay rent / Home\n"));
        assertEquals(AlarmAudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<AlarmAudioService> tone = Robolectric.buildService(AlarmAudioService.class).create().startCommand(0, 1);
        // While the tone plays, "alen" is true in the preferences file named after the package.
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("alen", false));
        Robolectric.buildActivity(ToDoTasksActivity.class).setup().pause(); // the notification's tap opens the list: the tone stops
        // Five minutes of looper time let the tone service stop itself after the list screen has
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        assertTrue(shadowOf(tone.get()).isStoppedBySelf());

        // the daily alarm (no action) re-arms every reminder
        Intent dailyAlarm = alarmAt(app, AlarmManager.INTERVAL_DAY);
        assertNull(dailyAlarm.getAction());
        // The task's alarm is cancelled first, so an alarm found later must have been set again by
        // the daily alarm.
        ReminderService.cancelAlarm(app, id);
        assertNull(alarmAt(app, due.getTimeInMillis() - 1800000L));
        fire(app, dailyAlarm);
        assertEquals("AT", alarmAt(app, due.getTimeInMillis() - 1800000L).getAction());

        edit = Robolectric.buildActivity(EditMeasActivity.class, new Intent(app, EditMeasActivity.class)
                .putExtra("md", EditMeasActivity.TASK_MODE).putExtra("id", id).putExtra("gid", 1L)).setup().get();
        edit.findViewById(R.id.delete_btn).performClick();
        // Confirming the delete dialog removes the note; idle then runs what the delete posted,
        // and the alarm must be gone too.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, NoteDao.getNoteValues(id, app, new NotepadDbHelper(app)).size());
        assertNull(alarmAt(app, due.getTimeInMillis() - 1800000L));
    }
}
