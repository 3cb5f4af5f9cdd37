package volume;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

public class VolumeHelper {
    private final Activity activity;
    private MediaPlayer player = null;

    public VolumeHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Plays the tone whose Uri string is tag (the default notification sound when there is none) at
     * volume steps of the music stream maximum, the level AlarmAudioService plays it at. Each call
     * stops the previous preview.
     */
    public void applyVolume(int volume, String tag) {
        if (player != null) player.release();
        float level = volume / (float) ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setDataSource(activity, (tag == null || tag.isEmpty()) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(tag));
            player.setVolume(level, level);
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (Exception e) {
            player.release();
            player = null;
        }
    }
}
