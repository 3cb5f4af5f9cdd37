package gmin.app.notepad.free.aac;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.notepad.free.R;

/**
 * Foreground service that records one file at a time on a background handler thread. The intent
 * action "AudioCapSrvc:start" or "AudioCapSrvc:stop" selects the job.
 */
public class AudioCaptureSrvcAAC extends Service {
	private String fileName = null;
	long playableId = -1;
	long audioId = -1;
	
	AudioRecorder recorder;
	
	/**
	 * On Android O and later a notification needs its channel, so the channel is created first.
	 * Re-creating an existing channel id leaves it in place.
	 */
	private void showForegroundNotification(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = context.getString(R.string.app_name);
			NotificationChannel mChannel = new NotificationChannel("AudCapSrvcAAC channel", name, NotificationManager.IMPORTANCE_HIGH);
			mChannel.setShowBadge(false);
			// A null sound keeps the channel silent, so the notification does not play into the
			// recording.
			mChannel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
		}

		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context, "AudCapSrvcAAC channel")
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_record_r)) // Large Icon
				.setSmallIcon(R.drawable.ic_record_r) // Small Icon
				.setContentTitle(context.getString(R.string.text_Recording)).setContentText(context.getString(R.string.text_DurationC) + "  -:-").setTicker("").setPriority(NotificationCompat.PRIORITY_HIGH).setFullScreenIntent(null, true).setSound(null, AudioManager.STREAM_NOTIFICATION).setAutoCancel(true);
		// Id 7 is shared with the progress notification in AacRecorderThread, so progress updates
		// replace this notification.
		nm.notify(7,notBuilder.build());
				startForeground(7, notBuilder.build());
	}
	
	/**
	 * The ids and file name are pushed just before starting because the recorder was built in
	 * onCreate with ids of -1.
	 */
	private void startRecording() {

		AudioRecorder.RecorderListener listener = new AudioRecorder.RecorderListener() {
			@Override
			public void onStarted() {
			}

			@Override
			public void onStopped() {
			}

			@Override
			public void onError(int errorCode) {
			}
		};
		recorder.setListener(listener);
		recorder.setFileName(fileName);
		recorder.setIds(playableId, audioId);
		recorder.startRecording();

	}
	
	/**
	 * stopRecording(false) makes the recorder report onStopped. Listeners then get
	 * "<package>.rcsc" with t=0 before the service stops itself.
	 */
	private void stopRecording()
	{
		if(recorder != null)
		{
			recorder.stopRecording(false);	
		}	
		
		Intent intent = new  Intent(getApplicationContext().getPackageName()+".rcsc");
		intent.putExtra("t",  0);		
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);	
		
		this.stopSelf();
	}

	private Looper serviceLooper;
	private ServiceHandler handler;

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int startId = msg.arg1;
			// The action travels with its own intent, so a later command cannot change it.
			String action = ((Intent) msg.obj).getAction();
			
			// A start without a non-empty "fn" extra is ignored. Missing "pi" or "ai" extras
			// default to -1.
			if (action.equals("AudioCapSrvc:start")) 
			{
				Object e = msg.obj;
				if(e == null || !(e instanceof Intent))
					return;
				if(!((Intent) msg.obj).hasExtra("fn"))
					return;
				fileName = ((Intent) msg.obj).getStringExtra("fn");
				if(fileName.isEmpty())
					return;		
				playableId = ((Intent) msg.obj).getLongExtra("pi", -1);
				audioId = ((Intent) msg.obj).getLongExtra("ai", -1);			
				startRecording();
				
			}
			else if(action.equals("AudioCapSrvc:stop"))
			{
				
					stopRecording();
				stopSelf(msg.arg1);	
			}

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Start up the thread running the service.  Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
		thread.start();
		
		// Get the HandlerThread's Looper and use it for our Handler 
		serviceLooper = thread.getLooper();
		handler = new ServiceHandler(serviceLooper);
		
		// Ids here are still -1. The real ones are set through setIds before each start.
		recorder = new AudioRecorder(getApplicationContext(), playableId, audioId); 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish the job

		showForegroundNotification(getApplicationContext());
		
		// The message carries the start id and the intent to the handler thread.
		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);
			
		// If we get killed, no restart: a restart brings no intent, so nothing to record
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		
	}
}
