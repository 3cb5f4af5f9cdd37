/*
 * Schedules, cancels and delivers note reminders through AlarmManager, and does the delivery work
 * inside an IntentService. Intents with action ST or RM re-arm the daily alarm, then schedule or
 * cancel one exact alarm for each reminder note. Action AT starts a ReminderThread. It posts a
 * notification for each unfinished note whose reminder falls on the intent's year, month, day,
 * hour and minute, then starts AlarmAudioService if any note matched. Each handled intent runs
 * under a foreground notice (API 26+) and a static wake lock. onHandleIntent releases the lock at
 * its end, and onDestroy releases it if it is still held. scheduleAlarm and cancelAlarm build
 * per-note alarm intents the same way, so a cancel matches the alarm that was scheduled.
 */
package gmin.app.notepad.free.rmd;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.notepad.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import app.backup2.DatabaseSetup;
import app.backup2.DateFormats;
import app.backup2.MeasRepository;
import app.backup2.NoteDao;
import app.backup2.ColorRecord;
import app.backup2.NotepadDbHelper;
import power.WakeLockHelper;
import notification.NotificationHelper;

public class ReminderService extends IntentService {
    /**
     * Static, so acquireWakeLock, releaseWakeLock and onDestroy all work on one shared lock; it is
     * null when no lock is held.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Set while an AT intent is handled so onHandleIntent can poll whether it is still alive, and
     * cleared afterwards.
     */
    ReminderThread reminderThread;

    /**
     * Matches reminder notes against one target minute. Month is zero-based, because it is
     * compared with Calendar.MONTH.
     */
    class ReminderThread extends Thread {
        int year;
        int month;
        int day;
        int hour;
        int minute;
        Context context;
        NotepadDbHelper dbHelper = null;

        /**
         * Opens its own NotepadDbHelper, which run closes after the loop.
         */
        public ReminderThread(Context context, int nYear, int nMonth, int nDay, int nHour, int nMinute) {
            this.context = context;
            this.dbHelper = new NotepadDbHelper(this.context);
            this.year = nYear;
            this.month = nMonth;
            this.day = nDay;
            this.hour = nHour;
            this.minute = nMinute;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            super.run();
            DatabaseSetup databaseSetup = new DatabaseSetup(this.context);
            ArrayList<ColorRecord> reminderNotes = NoteDao.getReminderNotes(this.context, this.dbHelper);
            if (reminderNotes == null || reminderNotes.size() == 0) {
                return;
            }
            Calendar currentDateTime = Calendar.getInstance();
            currentDateTime.set(Calendar.HOUR_OF_DAY, 0);
            currentDateTime.set(Calendar.MINUTE, 0);
            currentDateTime.set(Calendar.SECOND, 0);
            int matchedYear = -1;
            Iterator<ColorRecord> it = reminderNotes.iterator();
            while (it.hasNext()) {
                ColorRecord note = it.next();
                // Notes whose task status is 1 are skipped. The rest are compared at minute
                // precision.
                if (note.getValues().getAsInteger(this.context.getString(R.string.tc_note_task_status)) != 1) {
                    currentDateTime.setTimeInMillis(note.getValues().getAsLong(this.context.getString(R.string.tc_note_rmd_ts)));
                    long l_due_ts = note.getValues().getAsLong(this.context.getString(R.string.tc_note_due_ts));
                    // Seconds are never compared. Example: fields month 2, day 14, hour 9, minute
                    // 30 match a reminder stored at 09:30:45 on 14 March of the same year.
                    if (this.year == currentDateTime.get(Calendar.YEAR) && this.month == currentDateTime.get(Calendar.MONTH) && this.day == currentDateTime.get(Calendar.DAY_OF_MONTH) && this.hour == currentDateTime.get(Calendar.HOUR_OF_DAY) && this.minute == currentDateTime.get(Calendar.MINUTE)) {
                        // The first match sets matchedYear. Later it serves as the "anything
                        // matched" flag that gates the sound.
                        if (matchedYear == -1) {
                            matchedYear = currentDateTime.get(Calendar.YEAR);
                        }
                        String description = describeReminder(note.getId(), this.context, this.dbHelper, databaseSetup);
                        // describeReminder returns an empty string when the note or its group row
                        // is missing, and this gives such notes the same placeholder that it uses
                        // for blank text.
                        if (description.trim().length() == 0) {
                            description = " ...";
                        }
                        // Reusing the calendar for the due time does not disturb matching, because
                        // the next iteration resets it from that note's reminder timestamp.
                        currentDateTime.setTimeInMillis(l_due_ts);
                        String dueText = DateFormats.formatDateTime(this.context, currentDateTime);
                        String s_rmd_display = dueText + " " + description;
                        // Notification key is the due time in minutes within the month. Day 15 at
                        // 09:30 gives 15*1440 + 9*60 + 30 = 22170, so notes due at the same day,
                        // hour and minute get the same key.
                        int alarmKey = (currentDateTime.get(Calendar.DAY_OF_MONTH) * 24 * 60) + (currentDateTime.get(Calendar.HOUR_OF_DAY) * 60) + currentDateTime.get(Calendar.MINUTE);
                        NotificationHelper.show(getApplicationContext(), s_rmd_display, alarmKey);
                    }
                }
            }
            if (matchedYear > 0) {
                playAlarmSound();
            }
            if (this.dbHelper != null) {
                this.dbHelper.close();
            }
        }
    }    

    /**
     * commit writes synchronously, so the alen flag is stored before AlarmAudioService is prepared
     * and started.
     */
    private void playAlarmSound() {
        SharedPreferences prs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prs.edit();

        ed.putBoolean("alen", true);
        ed.commit();

        AlarmAudioService.prepare(getApplicationContext());
        startService(new Intent(getApplicationContext(), AlarmAudioService.class));
    }

    /**
     * On API 26+ it creates a channel with importance NONE and puts the service in the foreground
     * with a fixed ID. Below API 26 it does nothing.
     */
    private void showForegroundNotice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = getString(R.string.text_NC_ID_BgProcessing);
            String NCname = getString(R.string.text_NCname_BgProcessing);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, NCname, NotificationManager.IMPORTANCE_NONE);
            channel.setShowBadge(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // A null sound URI keeps the channel silent.
            channel.setSound(null, audioAttributes);
            NotificationManagerCompat.from(getApplicationContext()).createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(CHANNEL_ID)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(R.drawable.stbar_bgtask)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_ico))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setContentText(getString(R.string.text_dataPreparation).replace(":", ""))
                    .build();
            startForeground(108, notification);
        }
    }

    /**
     * Builds "title / group name" for a note. It returns "" when the id is negative, when the
     * context or setup is null, or when the note or group row is missing, and " ..." when the
     * joined text is blank.
     */
    private String describeReminder(long id_note, Context context, NotepadDbHelper db, DatabaseSetup dbSetup){
        String ret = "";

        if (id_note < 0 || context == null || dbSetup == null) {
            return ret;
        }

        ContentValues cvNote = NoteDao.getNoteValues(id_note, context, db);
        if (cvNote == null) {
            return ret;
        }

        ContentValues cvGrp = MeasRepository.getNoteGroupValues(cvNote.getAsLong(context.getResources().getString(R.string.tc_note_grpId)), context, db);
        if (cvGrp == null) {
            return ret;
        }

        ret = cvNote.getAsString(context.getString(R.string.tc_note_title)) + " / " + cvGrp.getAsString(context.getString(R.string.tc_notegrp_name));

        if (ret.trim().length() == 0){
            ret = " ...";
        }

        return ret;
    }

    /**
     * Re-arms the daily alarm first, whatever happens next. Then ST schedules and RM cancels one
     * alarm for each reminder note, and any other action type touches no per-note alarm. A failed
     * query is logged and handled as if there were no notes.
     */
    public static void dispatchAlarmAction(Context context, String action_type, String nNotificationId) {
        scheduleDailyAlarm(context);

        NotepadDbHelper dbHelper = new NotepadDbHelper(context);
        ArrayList<ColorRecord> reminderNotes = null;
        try{
            reminderNotes = NoteDao.getReminderNotes(context, dbHelper);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        if (reminderNotes == null || reminderNotes.size() == 0) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            return;
        }
        for (ColorRecord r : reminderNotes) {
            if ("ST".equals(action_type)) {
                scheduleAlarm(context, r.getId());
            } else if ("RM".equals(action_type)) {
                cancelAlarm(context, r.getId());
            }
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
    
    /**
     * Creates a new lock only when none is held, so repeated calls do not stack locks.
     */
    public static void acquireWakeLock(Context pContext) {
        if (wakeLock == null || !wakeLock.isHeld()) {
            wakeLock = new WakeLockHelper().acquire(pContext, getWakeLockTag());
        }
    }
    
    /**
     * Does nothing when no lock is held. Otherwise it releases the lock and clears the reference,
     * so the next acquire creates a fresh one.
     */
    public static void releaseWakeLock(Context pContext) {
        if (wakeLock != null && wakeLock.isHeld()) {
            new WakeLockHelper().release(pContext, wakeLock);
            wakeLock = null;
        }
    }
    
    public static String getWakeLockTag() {
        return "ntpd:lt:WL84KW4Y";
    }

    public ReminderService() {
        // The name is passed to IntentService, which gives it to the worker thread.
        super("XTRMD");
    }

    /**
     * Rebuilds the per-note intent with the same action, extras, request code and data URI as
     * scheduleAlarm. A note without a reminder (timestamp -1) is left alone.
     */
    public static void cancelAlarm(Context pContext, long id_notes) {
        AlarmManager alM = (AlarmManager) pContext.getApplicationContext().getSystemService(ALARM_SERVICE);
        NotepadDbHelper dbHelper = new NotepadDbHelper(pContext);

        ContentValues cv = NoteDao.getNoteValues(id_notes, pContext, dbHelper);
        if (cv == null) {
            return;
        }

        Calendar cl = Calendar.getInstance();
        Intent intent = new Intent(pContext, ReminderReceiver.class);

        if (cv.getAsLong(pContext.getString(R.string.tc_note_rmd_ts)) > -1){
            cl.setTimeInMillis(cv.getAsLong(pContext.getString(R.string.tc_note_rmd_ts)));
            cl.set(Calendar.SECOND, 0);
            intent.setAction("AT");
            intent.putExtra("id", id_notes);
            intent.putExtra("ry", cl.get(Calendar.YEAR));
            intent.putExtra("rm", cl.get(Calendar.MONTH));
            intent.putExtra("rd", cl.get(Calendar.DAY_OF_MONTH));
            intent.putExtra("rh", cl.get(Calendar.HOUR_OF_DAY));
            intent.putExtra("rhm", cl.get(Calendar.MINUTE));

            int iReqCode = (cl.get(Calendar.DAY_OF_YEAR) * 60 * 60) + (cl.get(Calendar.HOUR_OF_DAY) * 60) + cl.get(Calendar.MINUTE);
            intent.setData(Uri.parse("myalarms://" + iReqCode));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(pContext, iReqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // AlarmManager.cancel matches by Intent.filterEquals, so the action, component and
            // data URI must equal those set in scheduleAlarm; extras are ignored.
            alM.cancel(pendingIntent);
        }

        dbHelper.close();
    }

    /**
     * First fires the next day at 00:03:26, then roughly every 86400000 ms (24 h). Example:
     * called 14 March 15:00, first fire is 15 March 00:03:26. Request code 0
     * with FLAG_UPDATE_CURRENT replaces any earlier daily alarm's extras.
     */
    public static void scheduleDailyAlarm(Context pContext) {
        AlarmManager alM = (AlarmManager) pContext.getApplicationContext().getSystemService(ALARM_SERVICE);

        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(System.currentTimeMillis());
        cl.set(Calendar.HOUR_OF_DAY, 0);
        cl.set(Calendar.MINUTE, 3);
        cl.set(Calendar.SECOND, 26);
        cl.add(Calendar.DAY_OF_MONTH, 1);
        Intent intent = new Intent(pContext, ReminderReceiver.class);

        // Extra id -1, no action and no data URI set this intent apart from the per-note alarms.
        intent.putExtra("id", -1);
        intent.putExtra("ry", cl.get(Calendar.YEAR));
        intent.putExtra("rm", cl.get(Calendar.MONTH));
        intent.putExtra("rd", cl.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("rh", cl.get(Calendar.HOUR_OF_DAY));
        intent.putExtra("rhm", cl.get(Calendar.MINUTE));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(pContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Inexact repeating, so the system may shift delivery to batch it with other alarms.
        alM.setInexactRepeating(AlarmManager.RTC_WAKEUP, cl.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void scheduleAlarm(Context pContext, long id_notes) {
        AlarmManager alM = (AlarmManager) pContext.getApplicationContext().getSystemService(ALARM_SERVICE);
        NotepadDbHelper dbHelper = new NotepadDbHelper(pContext);

        ContentValues cv = NoteDao.getNoteValues(id_notes, pContext, dbHelper);
        if (cv == null) {
            return;
        }

        Calendar cl = Calendar.getInstance();
        long l_nowTs = cl.getTimeInMillis();
        long l_alarmTime = -1;
        Intent intent = new Intent(pContext, ReminderReceiver.class);

        // An alarm is set only when a reminder timestamp exists (greater than -1) and lies
        // strictly after now; past reminders are not scheduled.
        if (cv.getAsLong(pContext.getString(R.string.tc_note_rmd_ts)) > -1){
            l_alarmTime = cv.getAsLong(pContext.getString(R.string.tc_note_rmd_ts));
            cl.setTimeInMillis(l_alarmTime);
            cl.set(Calendar.SECOND, 0);
            if (l_alarmTime > l_nowTs) {
                cl.setTimeInMillis(l_alarmTime);
                intent.setAction("AT");
                intent.putExtra("id", id_notes);
                intent.putExtra("ry", cl.get(Calendar.YEAR));
                intent.putExtra("rm", cl.get(Calendar.MONTH));
                intent.putExtra("rd", cl.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("rh", cl.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", cl.get(Calendar.MINUTE));

                // Request code from day of year, hour and minute: day 74 at 09:30 gives 74*3600 +
                // 540 + 30 = 266970. The same number goes into the data URI. Two notes with
                // reminders in the same minute give intents that differ only in extras, so
                // FLAG_UPDATE_CURRENT makes the second one replace the first one's extras.
                int iReqCode = (cl.get(Calendar.DAY_OF_YEAR) * 60 * 60) + (cl.get(Calendar.HOUR_OF_DAY) * 60) + cl.get(Calendar.MINUTE);
                intent.setData(Uri.parse("myalarms://" + iReqCode));
                PendingIntent pendingIntent = PendingIntent.getBroadcast(pContext, iReqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Exact and allowed while the device is idle. The trigger is the stored timestamp,
                // seconds included.
                AlarmManagerCompat.setExactAndAllowWhileIdle(alM, AlarmManager.RTC_WAKEUP, l_alarmTime, pendingIntent);
            }
        }

        dbHelper.close();
    }

    @Override // android.app.Service, android.content.ContextWrapper
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // Releases the lock if onHandleIntent left it held.
        if (wakeLock != null && wakeLock.isHeld()) {
            new WakeLockHelper().release(getApplicationContext(), wakeLock);
            wakeLock = null;
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    public void onHandleIntent(Intent intent) {
        String action_type = intent.getAction();
        // An intent with no action returns before the foreground notice and the wake lock.
        if (action_type == null || action_type.isEmpty()) {
            return;
        }
        String notificationId = intent.getStringExtra("notificationId");
        showForegroundNotice();
        acquireWakeLock(getApplicationContext());
        if (action_type.equals("ST") || action_type.equals("RM")) {
            dispatchAlarmAction(getApplicationContext(), action_type, notificationId);
        } else {
            if (action_type.equals("AT")) {
                Context pContext = getApplicationContext();
                // A missing extra defaults to -1, which no Calendar field can equal, so the thread
                // then posts nothing.
                int iYear = intent.getIntExtra("ry", -1);
                int iMonth = intent.getIntExtra("rm", -1);
                int iDay = intent.getIntExtra("rd", -1);
                int iHour = intent.getIntExtra("rh", -1);
                int iMinute = intent.getIntExtra("rhm", -1);
                this.reminderThread = new ReminderThread(pContext, iYear, iMonth, iDay, iHour, iMinute);
                this.reminderThread.start();
                long lStart = System.currentTimeMillis();
                // wait for the reminder thread, at most five minutes
                while (this.reminderThread != null && this.reminderThread.isAlive() && System.currentTimeMillis() - lStart < 300000) {
                }
                this.reminderThread = null;
            }
        }
        // Reached for every non-empty action, so each acquire above is paired with this release.
        releaseWakeLock(getApplicationContext());
    }
}
