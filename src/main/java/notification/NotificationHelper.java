package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.notepad.free.R;
import gmin.app.notepad.free.ToDoTasksActivity;

public class NotificationHelper {

    /**
     * Posts a reminder under id, so a second reminder for the same due minute replaces it. The
     * channel is silent because AlarmAudioService plays the tone. A tap opens the to-do list, whose
     * onStart also stops that tone.
     */
    public static void show(Context context, String text, int id) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("rmd channel", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            NotificationManagerCompat.from(context).createNotificationChannel(channel);
        }
        Intent intent = new Intent(context, ToDoTasksActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, "rmd channel")
                .setSmallIcon(R.drawable.app_ico)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}
