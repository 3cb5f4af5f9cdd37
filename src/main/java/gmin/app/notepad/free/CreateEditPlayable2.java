/*
 * Creates or edits an audio note that belongs to a parent note: a title, a description and a file
 * name stored through AudioNoteDao, with the recording itself handed to AudioCaptureSrvcAAC.
 * onCreate reads the parent and audio ids (an audio id of -1 means a new note), fills the form
 * from the stored row when editing, and wires the buttons. The record area switches between
 * startRecording, which settles a file name and calls saveAudio(true) to store the row and start
 * the service, and stopRecording, which sends the stop action. A local broadcast carrying a start
 * timestamp is turned by recordingReceiver into the recording state and the elapsed time shown.
 * The media stream volume is saved in onCreate, changed live by the seek bar and put back in
 * onPause.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.notepad.free.aac.AudioCaptureSrvcAAC;
import gmin.app.notepad.free.aac.AudioRecorder;

import java.util.Calendar;
import java.util.Date;

import app.storage.AudioFileStore;

import app.backup2.AppInitializer;
import app.backup2.AudioNoteDao;
import app.backup2.ConfirmDeleteDialog;
import app.backup2.DateFormats;
import app.backup2.DatabaseSetup;
import app.backup2.NotepadDbHelper;
import app.backup2.PermissionHelper;
import app.backup2.ThemeUtils;

public class CreateEditPlayable2 extends Activity {
	private Activity activity = this;

	private NotepadDbHelper db = null;
	private Handler handler = null;

	/**
	 * parentId also names the sub-folder that holds the recordings; audioId stays -1 until
	 * saveAudio inserts a row and stores the new id here.
	 */
	private long parentId, audioId;
	private String fileName = ""; // AudioCaptureSrvc
	private ImageButton okBtn, cancelBtn, deleteBtn;

	// media volume saved on create, restored on pause
	private static int savedVolume = -1;

	/**
	 * This is the stored file name: the loaded name, or the one saved with a new recording; saveAudio
	 * compares the edited name against it.
	 */
	private String originalFileName = "";
	private MediaPlayer player = null;

	private SeekBar volumeSeekBar = null;
	private VolumeChangeListener volumeListener = new VolumeChangeListener();

	AppInitializer audioSession;

	/**
	 * Set true when the service is started or a start broadcast arrives, and false by
	 * stopRecording; a click on the record area reads it to choose between start and stop.
	 */
	boolean recording = false;


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_edit_playable2);

		db = new NotepadDbHelper(getApplicationContext());
		handler = new Handler();

		/*
		 * find out what note we create an audio note for And if there is an
		 * audio note we might want to edit
		 */
		parentId = getIntent().getLongExtra("pi", -1);
		audioId = getIntent().getLongExtra("ai", -1);

		// configuration must be available
		if (null == DatabaseSetup.loadConfig(activity))
			return;

		// Appends the current date and time, in the device's own date and time formats and wrapped
		// in asterisks, to the title.
		findViewById(R.id.ico_dt_title).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				java.text.DateFormat timeFormat = android.text.format.DateFormat
						.getTimeFormat(activity.getApplicationContext());
				java.text.DateFormat dateFormat = android.text.format.DateFormat
						.getDateFormat(activity.getApplicationContext());
				EditText et = (EditText) findViewById(R.id.title_etv);
				et.append( " * " + dateFormat.format(new Date()) + "  "
						+ timeFormat.format(new Date()) + " *  ");
			}
		});

		// Adds the same date and time stamp to the description instead.
		findViewById(R.id.ico_dt).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				java.text.DateFormat timeFormat = android.text.format.DateFormat
						.getTimeFormat(activity.getApplicationContext());
				java.text.DateFormat dateFormat = android.text.format.DateFormat
						.getDateFormat(activity.getApplicationContext());
				EditText et = (EditText) findViewById(R.id.descr_etv);
				et.append( " * " + dateFormat.format(new Date()) + "  "
						+ timeFormat.format(new Date()) + " *  ");
			}
		});

		// Appends a dashed separator line to the description.
		findViewById(R.id.ico_hrsep).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				EditText et = (EditText) findViewById(R.id.descr_etv);
				et.append("\n------\n");
			}
		});

		deleteBtn = (ImageButton) findViewById(R.id.delete_btn);

		String tmpPrimary = "" + ContextCompat.getExternalFilesDirs(activity, null)[0];
		String bcp_dir = tmpPrimary.contains("Android") ?
				tmpPrimary.substring(0, tmpPrimary.indexOf("Android") - 1) : null;

		// show to user
		AudioFileStore audioFileStore = new AudioFileStore();
		Uri uriFolder = audioFileStore.getFolderUri(activity);
		// With no chosen storage folder, onCreate returns here, before the delete, OK, cancel,
		// record and volume controls get their listeners.
		if (uriFolder == null) return;
		AudioFileStore.AudioFileInfo info = audioFileStore.getFileInfo(activity, uriFolder);

		TextView filesDirTv = (TextView)activity.findViewById(R.id.files_dir_tv);
		// Shows the storage label and the path of the parent's sub-folder, where this note's
		// recordings live.
		filesDirTv.setText("( "+info.getLabel()+" )"+"\n"+info.getPath()+"/"+parentId);

		/*
		 *  There are 2 modes
		 *  1. Edit an existing audio.
		 *  2. Create a new audio note.
		 */
		if(audioId==-1) {
			// A new note has nothing to delete, and a null fileName lets startRecording generate a
			// name.
			deleteBtn.setVisibility(View.GONE);
			fileName = null;	// AudioCaptureSrvc
		} else {
			ContentValues audioRow = AudioNoteDao.getAudio(audioId, activity, db);
			if (null != audioRow){

				fileName = audioRow.getAsString(activity.getString(R.string.tc_note2audio_fname));
				((EditText)findViewById(R.id.title_etv)).setText(audioRow.getAsString(activity.getString(R.string.tc_note2audio_title)));
				((EditText)findViewById(R.id.descr_etv)).setText(audioRow.getAsString(activity.getString(R.string.tc_note2audio_descr)));

				// Only a non-empty stored name becomes originalFileName, so for a row without a
				// file saveAudio compares the typed name against an empty string.
				if (null != fileName && !fileName.isEmpty()) {
					originalFileName = fileName;
					((EditText) activity.findViewById(R.id.file_name_et)).setText(fileName);
				}
			}

			deleteBtn.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// The confirmation goes to deleteCallback, and only its OK button deletes.
					ConfirmDeleteDialog.showConfirmDelete(v, "?", deleteCallback, false);
				}
			});
		}


		okBtn = (ImageButton) findViewById(R.id.ok_btn);
		// Saves and closes; a recording is started only by the record area, through
		// startRecording.
		okBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveAudio(false); // save without starting a recording

			} // onClick()
		});

		cancelBtn = (ImageButton) findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Returns both ids unchanged with RESULT_CANCELED. No row is written here, though
				// a row already inserted when a recording started stays in the database.
				Intent intent = new Intent();
				intent.putExtra("pi", parentId);
				intent.putExtra("ai", audioId);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});


		findViewById(R.id.playRec_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!recording){
					startRecording();
				} else {
					stopRecording();
				}
			}
		});



		// save current media volume and show it on the seek bar
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Stored in the static savedVolume so that onPause can put back the level the user had
		// before the seek bar changed it.
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		volumeSeekBar = (SeekBar) findViewById(R.id.vol_sb);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The range runs from 0 to the stream's maximum, so each progress value is a volume index
		// that can be passed straight to setStreamVolume.
		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));

		volumeSeekBar.setOnSeekBarChangeListener(volumeListener);


		// load duration
		if (audioId != -1) loadDuration();

		audioSession = new AppInitializer();
		audioSession.initialize(activity);

		new AudioRecorder(getApplicationContext(), parentId, audioId);

		// Listens on the package name plus ".rdu"; onDestroy unregisters this receiver.
		LocalBroadcastManager.getInstance(activity).registerReceiver(this.recordingReceiver, new IntentFilter(this.getApplicationContext().getPackageName() + ".rdu"));

	}


	private void loadDuration(){
		if (audioId == -1) return;

		ContentValues cv = AudioNoteDao.getAudio(audioId, activity, db);
		// The row has disappeared, so the screen closes with RESULT_OK.
		if (cv == null || cv.size() == 0) {
			setResult(Activity.RESULT_OK);
			finish();
			return;
		}


		if (null == DatabaseSetup.loadConfig(activity)) return;

		// The file is where the recording went: the chosen folder, then the parent id sub-folder,
		// then the stored name, e.g. "<folder>/<parentId>/memo.aac". A missing file shows no duration.
		Uri uri = new AudioFileStore().getFileUri(activity, "" + parentId, cv.getAsString(getString(R.string.tc_note2audio_fname)));
		if (uri == null) return;
		// A separate player used only to measure the file; onPrepared reads the duration, releases
		// the player and posts the text update to the UI handler.
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer preparedPlayer) {
					final int duration = preparedPlayer.getDuration();
					preparedPlayer.release();

					handler.post(new Runnable() {
						@Override
						public void run() {
							TextView durationTv = (TextView) findViewById(R.id.rec_duration_tv);
							durationTv.setText(DateFormats.formatDuration(activity, duration));
						}
					});
				}
			});
			mp.setDataSource(activity, uri);
			// Any failure, such as an unreadable file, leaves the duration text unchanged and
			// releases the player.
			mp.prepare();
		} catch (Exception e) {
			mp.release();
		}

	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Permission answers are passed to PermissionHelper with a fresh Handler; nothing in this
		// class restarts startRecording from here.
		PermissionHelper.handlePermissionResult(this, new Handler(),
				requestCode, permissions, grantResults);
	}




	@Override
	public void onPause() {
		super.onPause();
		// MEDIA VOLUME TO OLD
		if (savedVolume != -1) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					savedVolume, 0);
		}
	}


	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		if (null != db)
			db.close();
		if (null != player) {
			player.release();
			player = null;
		}
		// Unregisters the receiver added in onCreate, then drops the reference.
		if (recordingReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(recordingReceiver);
		}
		recordingReceiver = null;

		super.onDestroy();
	}


	class VolumeChangeListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			// Every progress change, whether from the user or from setProgress, sets the music
			// stream volume; flags 0 means the system shows no volume panel.
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					progress, 0);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The confirm dialog sends the pressed button's id in arg1; only ok_btn deletes the row, and
	 * the deleted id goes back as the "del" extra with RESULT_OK.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 != R.id.ok_btn)
				return false;

			AudioNoteDao.deleteAudio(audioId, activity, db);

			Intent intent = new Intent();
			intent.putExtra("del", audioId);
			setResult(RESULT_OK, intent);
			finish();

			return false;
		}
	};



	/**
	 * Checks the title and the file name, renames the stored file if the name changed, then
	 * inserts or updates the row. With startRecording false it finishes and returns the ids; with
	 * true it starts the capture service. For example, editing a note stored as "a.aac" and typing
	 * "b.aac" renames the file "a.aac" inside the parentId sub-folder to "b.aac" before the
	 * update.
	 */
	private void saveAudio(boolean startRecording){

		// ... insert / update to DB
		if (((EditText) findViewById(R.id.title_etv)).getText() == null
				|| ((EditText) findViewById(R.id.title_etv)).getText().toString() == null
				|| ((EditText) findViewById(R.id.title_etv)).getText().toString().isEmpty()) {
			ThemeUtils.showMessage(activity, activity.getString(R.string.text_Title) + " ! ");
			return;
		}
		// The file name field must not be empty, even when only the title or description is being
		// saved.
		String name = ((EditText) activity.findViewById(R.id.file_name_et)).getText().toString();
		if (null == name || name.isEmpty()) {
			ThemeUtils.showMessage(activity, activity.getString(R.string.text_AudioRecordingC).replace(":", "") + " ! ");
			return;
		}

		// rename the file in the note's folder when the name changed
		if(!name.equals(originalFileName)){
			AudioFileStore audioFileStore = new AudioFileStore();
			final DocumentFile curDir = DocumentFile.fromTreeUri(getApplicationContext(), audioFileStore.getFolderUri(activity));
			if (curDir == null) return;
			DocumentFile tmpDF;
			tmpDF = curDir.findFile(parentId+"");
			// The parent's sub-folder is created if it is missing, so the first recording of a
			// note has a folder.
			if (tmpDF==null) tmpDF = curDir.createDirectory(parentId+"");
			// When no file has the old name, tmpDF is null and nothing is renamed, but fileName
			// still takes the typed name below.
			tmpDF = tmpDF.findFile(originalFileName);
			// A rename that storage refuses keeps the stored name, so the row still finds its file.
			if (null!=tmpDF && !tmpDF.renameTo(name)) {
				ThemeUtils.showMessage(activity, activity.getString(R.string.text_failed));
				return;
			}

			fileName = name;
			originalFileName = name;
		}


		if (fileName == null || fileName.isEmpty()) {
			ThemeUtils.showMessage(activity, activity.getString(R.string.text_AudioRecordingC).replace(":", "") + " ! ");
			return;
		}

		ContentValues values = new ContentValues();
		values.put(activity.getString(R.string.tc_note2audio_title), ((EditText) findViewById(R.id.title_etv)).getText().toString().trim());
		values.put(activity.getString(R.string.tc_note2audio_descr), ((EditText) findViewById(R.id.descr_etv)).getText().toString().trim());
		values.put(activity.getString(R.string.tc_note2audio_fname), fileName);

		// Carries the row id to the service; for a new note it is the id that insertAudio returns.
		long audioLocalId = audioId;
		if (audioId == -1) {
			// The parent note id is written only on insert; updates never change which note the
			// audio belongs to.
			values.put(activity.getString(R.string.tc_note2audio_noteId), parentId);
			audioLocalId = AudioNoteDao.insertAudio(values, activity, db);
			audioId = audioLocalId; // save for result handling
		} else {
			AudioNoteDao.updateAudio(audioId, values, activity, db);
			Log.d("XXX", " UPDATED AUDIO FILE id="+audioId+" parent_id="+parentId);
		}

		if (!startRecording) { // ***** OK button was pressed
			Intent intent = new Intent();
			intent.putExtra("pi", parentId);
			intent.putExtra("ai", audioId);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else { // start recording ****************
			// The row is already stored, so the service gets the final audio id together with the
			// file name and parent id under the start action.
			Intent intent = new Intent(this.getApplicationContext(), AudioCaptureSrvcAAC.class);
			intent.setAction("AudioCapSrvc:start");
			intent.putExtra("fn", fileName);
			intent.putExtra("pi", parentId);
			intent.putExtra("ai", audioLocalId);
			startService(intent);
			recording = true;
		}
	}




	private void startRecording(){
		// When PermissionHelper returns true (request code 4), recording does not start on this
		// click.
		if(true==PermissionHelper.requestPermissions(this,
				new Handler(),
				4))return;

		// A name is settled only when none is known yet: the typed name, or a timestamp made of
		// year, month and day, a dash, hour and minute, a dash, then seconds, each zero-padded.
		if (null == fileName || fileName.isEmpty()) {
			String name = ((EditText) activity.findViewById(R.id.file_name_et)).getText().toString();

			if (null == name || name.isEmpty()) {
				Calendar cal = Calendar.getInstance();
				name = String.format("%tY%tm%td-%tH%tM-%tS", cal, cal, cal, cal,
						cal, cal);
			}
			fileName = name;
			// ".aac" is added only when it is missing: "memo" becomes "memo.aac", while "memo.aac"
			// stays as it is.
			if (!fileName.endsWith(".aac")) {
				fileName = fileName + ".aac";
			}
		}
		AudioFileStore audioFileStore = new AudioFileStore();
		Uri uriFolder = audioFileStore.getFolderUri(activity);
		if (uriFolder == null) return;
		final AudioFileStore.AudioFileInfo info = audioFileStore.getFileInfo(activity, uriFolder);
		((TextView) activity.findViewById(R.id.files_dir_tv)).setText("( " + info.getLabel() + " )" + "\n" + info.getPath() + "/" + parentId);

		((EditText) activity.findViewById(R.id.file_name_et)).setText(fileName);
		((EditText) activity.findViewById(R.id.file_name_et)).setEnabled(false);

		// The file name field was locked above so that it matches the file being written;
		// saveAudio(true) stores the row and starts the service.
		saveAudio(true);
	}
	/**
	 * Stops the record button's animation, restores its record icon, sends the stop action with
	 * the current file name, and unlocks the file name field so it can be renamed again.
	 */
	private void stopRecording(){

		// removeBlinkingIco
		findViewById(R.id.rec_btn).clearAnimation();
		((ImageView)findViewById(R.id.rec_btn)).setImageResource(R.drawable.ic_record_r);

		Intent intent = new Intent(this.getApplicationContext(), AudioCaptureSrvcAAC.class);
		intent.setAction("AudioCapSrvc:stop");
		intent.putExtra("fn", fileName);
		startService(intent);
		recording = false;
		((EditText)activity.findViewById(R.id.file_name_et)).setEnabled(true);
	}





	/**
	 * Ignores other actions and intents without a usable "rst" value. Otherwise it marks the state
	 * as recording, locks the file name field and posts one view update; the elapsed time
	 * therefore changes only as often as broadcasts arrive.
	 */
	private BroadcastReceiver recordingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(getApplicationContext().getPackageName() + ".rdu") ) return;

			if (!intent.hasExtra("rst")) return;
			long recStartTs = intent.getLongExtra("rst", -1);
			if (recStartTs == -1) return;

			recording = true;
			((EditText) activity.findViewById(R.id.file_name_et)).setEnabled(false);

			handler.post(new Runnable(){
				@Override
				public void run(){
					try {

						TextView durationTv = (TextView) findViewById(R.id.rec_duration_tv);
						// The "rst" value is taken as milliseconds and subtracted from the current
						// time; a value 5000 ms in the past shows five seconds, formatted by
						// DateFormats.formatDuration.
						durationTv.setText(DateFormats.formatDuration(activity, System.currentTimeMillis() - recStartTs));

						if (recording) {
							((ImageView) findViewById(R.id.rec_btn)).
									setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.ic_player_pause));
						} else {
							((ImageView) findViewById(R.id.rec_btn)).
									setImageResource(R.drawable.ic_record_r);
						}

					} catch (Exception ex){
						// Any exception during the view update is printed and dropped, and the
						// recording state set above stays as it is.
						ex.printStackTrace();
					}
				}
			});
		}
	};







}
