/*
 * Handles intents from the recording notifications. The "AudioCapSrvc:stop" action stops the
 * capture service. Any other intent carrying an "ai" extra opens CreateEditPlayable2 in a new
 * task, which a receiver needs. That intent carries the "pi" and "ai" ids, each defaulting to -1.
 * Intents with neither are ignored.
 */
package gmin.app.notepad.free.aac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gmin.app.notepad.free.CreateEditPlayable2;

public class NotyficationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("AudioCapSrvc:stop".equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, AudioCaptureSrvcAAC.class);
            serviceIntent.setAction(intent.getAction());
            context.stopService(serviceIntent);
        } else if (intent.hasExtra("ai")) {
            Intent launch = new Intent(context, CreateEditPlayable2.class);
            launch.putExtra("pi", intent.getLongExtra("pi", -1));
            launch.putExtra("ai", intent.getLongExtra("ai", -1));
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

}
