package gmin.app.notepad.free.rmd;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import gmin.app.notepad.free.R;

import app.backup2.DatabaseSetup;

/**
 * Plays the reminder tone from the config once per alert period while the "alen" flag is true.
 * ReminderService sets the flag, calls prepare and starts this service; MainActivity clears the
 * flag and calls startAlarm, which then stops it.
 */
public class AlarmAudioService extends Service {
    static Uri toneUri;
    static float volume = 1.0f;
    static long periodMs = 15000;
    static long lastBeepMs = 0;

    private final Handler handler = new Handler();
    private MediaPlayer player = null;

    private final Runnable beep = new Runnable() {
        @Override
        public void run() {
            if (!isAlarmOn(AlarmAudioService.this)) {
                stopSelf();
                return;
            }
            long now = System.currentTimeMillis();
            // A second start within one period does not beep twice.
            if (now - lastBeepMs >= periodMs) {
                lastBeepMs = now;
                DatabaseSetup.setConfigValue(getApplicationContext(), getString(R.string.shPref_lastAlertBeepMs), "" + now);
                playTone();
            }
            handler.postDelayed(this, periodMs);
        }
    };

    static boolean isAlarmOn(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", false);
    }

    /**
     * Reads the tone (the default notification sound when none is chosen), the volume (stream
     * steps, played as a share of the music stream maximum), the period and the last beep time.
     */
    public static void prepare(Context context) {
        String uriStr = DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_rmdToneUriStr));
        toneUri = (uriStr == null || uriStr.isEmpty()) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(uriStr);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volume = Integer.parseInt(DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_rmdVolume)))
                / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        periodMs = Long.parseLong(DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_alertPeriodMs)));
        lastBeepMs = Long.parseLong(DatabaseSetup.getConfigValue(context, context.getString(R.string.shPref_lastAlertBeepMs)));
    }

    /**
     * Keeps the alarm playing while "alen" is true and stops it at once when it is false.
     */
    public static void startAlarm(Activity activity) {
        if (isAlarmOn(activity)) {
            prepare(activity);
            activity.startService(new Intent(activity, AlarmAudioService.class));
        } else {
            activity.stopService(new Intent(activity, AlarmAudioService.class));
        }
    }

    private void playTone() {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setDataSource(getApplicationContext(), toneUri);
            player.setVolume(volume, volume);
            player.prepare();
            player.start();
        } catch (Exception e) {
            player.release();
            player = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(beep);
        handler.post(beep);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(beep);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
