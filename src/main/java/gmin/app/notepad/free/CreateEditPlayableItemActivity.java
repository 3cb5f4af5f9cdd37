/*
 * Lets the user record, play back and save one audio item attached to a note, or edit or delete an
 * existing one. onCreate reads the note and audio ids from the intent, resolves the audio
 * directory from the stored configuration, fills the fields from the database row and builds a
 * record button and a play button. The record button drives toggleRecording, which uses a
 * MediaRecorder and a timer thread; the play button drives togglePlayback, which uses a
 * MediaPlayer. Both share fileName, filePath and the main-thread handler. OK writes the title,
 * description and file name through AudioNoteDao, and delete goes through a confirmation callback.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import app.backup2.AudioNoteDao;
import app.backup2.ConfirmDeleteDialog;
import app.backup2.DatabaseSetup;
import app.backup2.DateFormats;
import app.backup2.NotepadDbHelper;
import app.backup2.PermissionHelper;
import app.backup2.ThemeUtils;

public class CreateEditPlayableItemActivity extends Activity {
	private Activity activity = this;
	private NotepadDbHelper dbHelper = null;
	private Handler handler = null;
	private Animation blinkAnimation;
	/**
	 * Null or empty means no recording exists yet. Otherwise it is the bare name inside audioDir,
	 * and the OK, play and record handlers all test it before acting.
	 */
	private String fileName = "";
	private String filePath;
	/**
	 * audioId stays -1 for a new item; noteId is only written into the row when a new item is
	 * inserted.
	 */
	private long noteId, audioId;
	private String audioDir = null;
	private RecordButton recordButton = null;
	private MediaRecorder recorder = null;
	private PlayButton playButton = null;
	private MediaPlayer player = null;
	/**
	 * Static, so the timer thread reads the start time that startRecording stored just after the
	 * recorder started.
	 */
	private static long recordStartTime;
	private Thread timerThread;
	private ImageButton okButton;
	private ImageButton deleteButton;
	private ImageButton cancelButton;
	/**
	 * Both volumes are static and use -1 for unset: savedVolume is the music-stream level captured
	 * in onCreate and restored in onPause, and playbackVolume is the level last chosen on the seek
	 * bar.
	 */
	private static int savedVolume = -1;
	private static int playbackVolume = -1;

	private SeekBar volumeBar = null;
	private VolumeChangeListener  volumeListener    = new VolumeChangeListener();

	@
	Override
	public void onStart() {
		super.onStart();

	}

	@
	Override
	protected void onDestroy() {
		// The timer is stopped first so no update is posted to a finishing activity; then the
		// database helper and any live player are released.
		stopTimer();
		if (dbHelper != null)
			dbHelper.close();
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@
	Override
	protected void onResume() {
		super.onResume();

	}
	@Override
	public void 
	onRequestPermissionsResult (int requestCode, String[] permissions,
            int[] grantResults){
		PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions,
		grantResults);
	}
	
	@
	Override
	public void
	onPause() {
		super.onPause();
		// Releasing the recorder here makes the timer loop see null and end. The music-stream
		// volume is put back to what it was when the screen opened, so a level set on the seek bar
		// does not outlive the screen.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	    if (savedVolume!=-1){
			AudioManager audioManager = (AudioManager) 
				 getSystemService(AUDIO_SERVICE);
	         audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
					 savedVolume, 0);
		}
	}

	@
	Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

	}

	@
	Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.create_edit_playable_item);
		dbHelper = new NotepadDbHelper(getApplicationContext());
		handler = new Handler();
		blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_text);

		// "pi" and "ai" default to -1; an "ai" of -1 selects create mode, in which the delete
		// button is hidden.
		noteId = getIntent().getLongExtra("pi", -1);
		audioId = getIntent().getLongExtra("ai", -1);

		ContentValues cv = DatabaseSetup.loadConfig(activity);
		// Without a stored configuration there is no audio directory, so setup stops here and none
		// of the buttons are wired.
		if (cv == null)
			return;

		// The audio directory lives under the configured path, and mkdirs creates any missing
		// parents; a failure is ignored here and surfaces later when recording or playback fails.
		audioDir = cv.getAsString(activity.getString(R.string.app_cfg_param_bcp_path)) +
			"/" + activity.getString(R.string.audio_dir);
		File file = new File(audioDir);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (Exception e) {}
		}

		// The two date icons append a marker such as " * <date>  <time> *  " in the device's
		// locale formats, one to the title and one to the description, while the separator icon
		// appends a dashed line on its own row.
		findViewById(R.id.ico_dt_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				EditText edt = (EditText) findViewById(R.id.title_etv);
				edt.append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
			}
		});
		ImageView imgv = (ImageView) findViewById(R.id.ico_dt);
		imgv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				EditText edt = (EditText) findViewById(R.id.descr_etv);
				edt.append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
			}
		});

		imgv = (ImageView) findViewById(R.id.ico_hrsep);
		imgv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				EditText edt = (EditText) findViewById(R.id.descr_etv);
				edt.append("\n------\n");
			}
		});

		deleteButton = (ImageButton) findViewById(R.id.delete_btn);
		// For an existing item the stored file name, title and description are loaded, and the
		// path row is shown only when a file name is present.
		if (audioId == -1) {
			deleteButton.setVisibility(View.GONE);
			fileName = null;
		} else {
			ContentValues audioRow = AudioNoteDao.getValues(audioId, activity, dbHelper);
			if (audioRow != null) {
				fileName = audioRow.getAsString(activity.getString(R.string.tc_note2audio_fname));
				((EditText) findViewById(R.id.title_etv)).setText(audioRow.getAsString(activity.getString(R.string.tc_note2audio_title)));
				((EditText) findViewById(R.id.descr_etv)).setText(audioRow.getAsString(activity.getString(R.string.tc_note2audio_descr)));
				if (fileName != null && !fileName.isEmpty()) {
					activity.findViewById(R.id.filename_ll).setVisibility(View.VISIBLE);
					((TextView) activity.findViewById(R.id.filepath_tv)).setText(audioDir + File.separator + fileName);
				}
			}

			deleteButton.setOnClickListener(new View.OnClickListener() {

				@
				Override
				public void onClick(View v) {
					ConfirmDeleteDialog.showConfirmDelete(v, "?", deleteCallback, false);
				}

			});
		}

		okButton = (ImageButton) findViewById(R.id.ok_btn);
		okButton.setOnClickListener(new View.OnClickListener() {

			@
			Override
			public void onClick(View v) {
				// A title is required, and so is a file name, meaning at least one recording has
				// been started. The title and description are trimmed when stored.
				if (((EditText) findViewById(R.id.title_etv)).getText() == null ||
					((EditText) findViewById(R.id.title_etv)).getText().toString() == null ||
					((EditText) findViewById(R.id.title_etv)).getText().toString().isEmpty()) {
					ThemeUtils.showMessage(activity, activity.getString(R.string.text_Title) + " ! ");
					return;
				}

				if (fileName == null || fileName.isEmpty()) {
					ThemeUtils.showMessage(activity, activity.getString(R.string.text_AudioRecordingC).replace(":", "") + " ! ");
					return;
				}
				ContentValues dataValues = new ContentValues();
				dataValues.put(activity.getString(R.string.tc_note2audio_title),
					((EditText) findViewById(R.id.title_etv)).getText().toString().trim());
				dataValues.put(activity.getString(R.string.tc_note2audio_descr),
					((EditText) findViewById(R.id.descr_etv)).getText().toString().trim());
				dataValues.put(activity.getString(R.string.tc_note2audio_fname), fileName);

				// A new item gets its parent noteId and is inserted; an existing one is updated by
				// audioId. Either way the caller receives RESULT_OK.
				if (audioId == -1) {
					dataValues.put(activity.getString(R.string.tc_note2audio_noteId), noteId);
					AudioNoteDao.insert(dataValues, activity, dbHelper);

				} else {
					AudioNoteDao.update(audioId, dataValues, activity, dbHelper);
				}

				Intent retIntent = new Intent();
				setResult(RESULT_OK, retIntent);
				finish();

			}
		});
		cancelButton = (ImageButton) findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@
			Override
			public void onClick(View v) {
				Intent retIntent = new Intent();
				setResult(RESULT_CANCELED, retIntent);
				finish();

			}
		});
		// Each button gets weight 1.0, so the two split the row's spare width evenly; the vertical
		// and horizontal margins come from separate dimensions.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.playRecBtns_marginTopBottom);
		lp.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.playRecBtns_marginTopBottom);
		lp.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.playRecBtns_marginLR);
		lp.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.playRecBtns_marginLR);
		lp.weight = 1.0f;

		recordButton = new RecordButton(this);
		recordButton.setBackgroundResource(R.drawable.btn_ok_cancel_selector);
		((LinearLayout) findViewById(R.id.playRec_ll)).addView(recordButton, lp);
		playButton = new PlayButton(this);
		playButton.setBackgroundResource(R.drawable.btn_ok_cancel_selector);
		((LinearLayout) findViewById(R.id.playRec_ll)).addView(playButton, lp);
		
		// The current music volume is remembered before the seek bar can change it, and the bar's
		// range runs from 0 to the stream's maximum.
		AudioManager audioManager = (AudioManager) 
			 getSystemService(AUDIO_SERVICE);
         savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		volumeBar = (SeekBar)findViewById(R.id.vol_sb);
		volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setOnSeekBarChangeListener(volumeListener);

		if (audioId != -1) {
			showAudioDuration();

		}
	}

	/**
	 * Shows the stored clip's length. If the row has vanished, the screen closes with RESULT_OK.
	 * The listener reads the duration in milliseconds, releases its own player and posts the
	 * formatted text through the handler.
	 */
	private void showAudioDuration() {
		if (audioId == -1)
			return;
		ContentValues audioRow = AudioNoteDao.getValues(audioId, activity, dbHelper);
		if (audioRow == null || audioRow.size() == 0) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		ContentValues cfgVal = DatabaseSetup.loadConfig(activity);
		if (cfgVal == null)
			return;

		String bcpPath = DatabaseSetup.getConfigValue(activity, activity.getString(R.string.app_cfg_param_bcp_path));
		// The path is rebuilt from the configuration value at this moment rather than from
		// audioDir, though both use the same config key and audio_dir suffix.
		String fpName = bcpPath + "/" + activity.getString(R.string.audio_dir) + "/" +
			audioRow.getAsString(getString(R.string.tc_note2audio_fname));

		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@
				Override
				public void onPrepared(MediaPlayer mp) {
					final int duration = mp.getDuration();
					mp.release();

					handler.post(new Runnable() {
						@
						Override
						public void run() {
							TextView duration_tv = (TextView) findViewById(R.id.duration_tv);
							duration_tv.setText(DateFormats.formatDuration(activity, duration));
						}
					});

				}
			});

			mediaPlayer.setDataSource(fpName);
			mediaPlayer.prepare();

		} catch (Exception e) {
			// A missing or unreadable file shows no duration; its player is released here.
			mediaPlayer.release();
		}

	}
	/**
	 * Only a confirmation whose arg1 carries the OK button's id deletes the row. The caller then
	 * gets the deleted id under "del" together with RESULT_OK.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {
		@
		Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 != R.id.ok_btn)
				return false;

			AudioNoteDao.deleteById(audioId, activity, dbHelper);
			Intent retIntent = new Intent();
			retIntent.putExtra("del", audioId);
			setResult(RESULT_OK, retIntent);
			finish();

			return false;
		}
	};

	/**
	 * Flipped at the end of toggleRecording: true means the next tap starts a recording, false
	 * means it stops one.
	 */
	boolean recordEnabled = true;

	class RecordButton extends ImageView {

		public RecordButton(Context ctx) {
			super(ctx);
			setImageResource(R.drawable.btn_rec_red);
			
			setClickable(true);
			setOnClickListener(clickListener);
			setOnTouchListener(touchListener);
						setPadding(activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding) * 3,
				 activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding),
				 activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding) * 3,
				 activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding));
		}

		View.OnClickListener clickListener = new View.OnClickListener() {
			@
			Override
			public void onClick(View v) {

				// A missing name gets a 14-digit stamp of year, month, day, hour, minute and
				// second. toggleRecording then adds ".3gp" because the stamp has no dot, and later
				// takes reuse the same name.
				if (fileName == null || fileName.isEmpty()) {
					// file name from the current date and time
					Calendar now = Calendar.getInstance();
					fileName = String.format("%tY%tm%td%tH%tM%tS",
						now, now, now, now, now, now);

				}
				// After a start, recordEnabled is already false here, so the icon and animation
				// are reset. The blink posted by startRecording runs only after this handler
				// returns, so it still takes effect.
				toggleRecording(recordEnabled);
				if (!recordEnabled) {
					setImageResource(R.drawable.btn_rec_red);
					setAnimation(null);
				}
			}

		};

		View.OnTouchListener touchListener = new View.OnTouchListener() {
			
		
			@
			Override
			public boolean onTouch(View v, MotionEvent event) {
				// The row is marked pressed only on ACTION_BUTTON_PRESS and cleared on every other
				// event. Returning false lets the click listener still receive the tap.
				if (event.getAction() == MotionEvent.ACTION_BUTTON_PRESS)
					activity.findViewById(R.id.playRec_ll).setPressed(true);
				else
					activity.findViewById(R.id.playRec_ll).setPressed(false);
				return false;
			}
		};

	}

	/**
	 * True means the next tap on the play button starts playback; the click handler flips it, and
	 * the completion listener sets it back to true.
	 */
	boolean playReady = true;

	class PlayButton extends ImageView {

		public PlayButton(Context ctx) {
			super(ctx);
			setImageResource(R.drawable.btn_play_green);
			setClickable(true);
			setOnClickListener(clickListener);
						setPadding(activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding) * 3,
				 activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding),
				 activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding) * 3,
				 activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding));
		}

		View.OnClickListener clickListener = new View.OnClickListener() {
			@
			Override
			public void onClick(View v) {
				// Without a file name there is nothing to play, so the icon and flag stay as they
				// are.
				if (fileName == null || fileName.isEmpty()) {
				return;
				}
				
				togglePlayback(playReady);
				setImageResource(playReady ? R.drawable.btn_play_green :
						R.drawable.btn_pause_yellow );
				playReady = !playReady;
			}

		};

	}
	private void togglePlayback(boolean start) {
		if (start) {
			if (fileName == null || fileName.isEmpty())
				return;
			filePath = audioDir + "/" + fileName;
			// onPause may have restored the original volume, so the last seek-bar level is applied
			// again before each playback.
			if (playbackVolume!=-1){
				AudioManager audioManager = (AudioManager) 
					 getSystemService(AUDIO_SERVICE);
				 audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
						 playbackVolume, 0);
			}
			startPlayback();
		} else {
			stopPlayback();
		}
	}
	private void toggleRecording(boolean start) {
		if (start) {
// When the helper returns true, the tap ends here and recordEnabled is not flipped, so the next
// tap tries to start again; the outcome of the request arrives in onRequestPermissionsResult.
if (true==PermissionHelper.requestPermissions(this, new Handler(), 
					4))return;

			if (fileName == null || fileName.isEmpty())
				return;
			// Only a name with no dot gets the extension. A name loaded from the database keeps
			// its own, so re-recording overwrites the same file.
			if (fileName.indexOf(".") < 0)
				fileName += ".3gp";
			filePath = audioDir + "/" + fileName;
			activity.findViewById(R.id.filename_ll).setVisibility(View.VISIBLE);
			((TextView)activity.findViewById(R.id.filepath_tv)).setText(filePath);
			startRecording();
			// A recorder that could not start is gone; the next tap tries again.
			if (recorder == null)
				return;
			startTimer();
		} else {
			stopRecording();
			stopTimer();
		}
		// This runs after both a started recording and stopping: true means the next tap starts a
		// recording, false means it stops one.
		recordEnabled = !recordEnabled;
	}

	private void startPlayback() {
		// A new player is built for every start. If any step throws, the failure is swallowed, and
		// the player, which may not have started, stays in the field for the next stop to release.
		player = new MediaPlayer();
		try {
			player.setDataSource(filePath);
			player.prepare();
			player.start();
			// The completion listener is attached after start() has returned.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@
				Override
				public void onCompletion(MediaPlayer mp) {

					playButton.setImageResource(R.drawable.btn_play_green);
					// Resets the flag when playback ends, so the next tap starts playback again
					// with a new player; the finished one is released.
					playReady = true;
					mp.release();
					player = null;
				}
			});
			playButton.setImageResource(R.drawable.btn_play_green);
		} catch (Exception e) {}
	}

	/**
	 * The order matters: MediaRecorder needs the source, then the output format, before the output
	 * file and encoder, and all of these before prepare(). The recording is AMR narrow-band inside
	 * a 3GP container.
	 */
	private void startRecording() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(filePath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setAudioSamplingRate(16000);
		try {
			recorder.prepare();
			recorder.start();
			recordStartTime = System.currentTimeMillis();
			handler.post(new Runnable() {

				@
				Override
				public void run() {
					recordButton.setImageResource(R.drawable.btn_rec_red);
					recordButton.startAnimation(blinkAnimation);
				}
			});
		} catch (Exception e) {
			// The recorder that failed to prepare or start is released and the user is told.
			recorder.release();
			recorder = null;
			handler.post(new Runnable() {

				@
				Override
				public void run() {
					recordButton.setImageResource(R.drawable.btn_rec_red);
					ThemeUtils.showMessage(activity, activity.getString(R.string.text_failed));
				}
			});
		}
	}

	/**
	 * Release errors are ignored so the field is always cleared, including when no player was ever
	 * created.
	 */
	private void stopPlayback() {
		try {
			player.release();
		} catch (Exception e) {}
		player = null;
		playButton.setImageResource(R.drawable.btn_pause_yellow);
	}

	private void stopRecording() {
		try {
			// stop() can throw, for example when almost nothing was captured. Catching it still
			// lets the field become null, which also ends the timer loop.
			recorder.stop();
			recorder.release();
		} catch (Exception e) {}
		recorder = null;
		recordButton.setImageResource(R.drawable.btn_rec_red);
		recordButton.setAnimation(null);
	}

	/**
	 * Only one timer thread runs at a time. It checks recorder before and after each one-second
	 * sleep, so it ends soon after the recorder is cleared, and an interrupt makes it return at
	 * once.
	 */
	public void startTimer() {
		if (timerThread != null && timerThread.isAlive()) {
			return;
		}
		// updates the elapsed recording time once a second while recording
		timerThread = new Thread(new Runnable() {
			@
			Override
			public void run() {
				while (recorder != null) {
					try {
						Thread.sleep(1000);
						if (recorder != null) {
							handler.post(new Runnable() {
								@
								Override
								public void run() {
									TextView duration_tv = (TextView) findViewById(R.id.duration_tv);
									duration_tv.setText(DateFormats.formatDuration(activity,
										(System.currentTimeMillis() - recordStartTime)));
								}
							});
						}
					} catch (InterruptedException ire) {
						return;
					}
				}
			}
		});
		timerThread.start();
	}

	/**
	 * Interrupting wakes the thread from its sleep, and it returns. Clearing the field lets
	 * startTimer create a fresh thread next time.
	 */
	public void stopTimer() {
		if (timerThread != null && timerThread.isAlive()) {
			timerThread.interrupt();
			timerThread = null;
		}
	}
	/**
	 * Each change of the bar, from a drag or from code, sets the music-stream volume at once with
	 * no system UI and remembers it in playbackVolume. togglePlayback then reapplies that level
	 * before playing.
	 */
	class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {

	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        AudioManager audioManager = (AudioManager) 
					 getSystemService(AUDIO_SERVICE);
	         audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
					 progress, 0);
				playbackVolume = progress;
	    }

	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {

	    }

	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {

	    }

	}

}
