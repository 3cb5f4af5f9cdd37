/*
 * Edits one stopwatch-style timer whose state lives in a database row as a start timestamp and an
 * accumulated duration, not in memory. initTimer loads the row named by the "ti" extra, or a
 * scratch row with id 0 when there is none, and wires the start/pause and reset buttons. It also
 * creates a background thread that once a second re-reads the row and posts a display refresh to
 * the main-thread Handler. Elapsed time is always duration plus (now - start) while start is above
 * 0. Saving writes name, description and the "pi" parent id; a new timer takes its time from the
 * scratch row, which is then zeroed.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.backup2.AdsPolicy;
import app.backup2.ConfirmDeleteDialog;
import app.backup2.LocationBackup;
import app.backup2.NotepadDbHelper;
import app.backup2.ThemeUtils;

public class RTCdurationActivity extends Activity {

	Activity activity = this;
	private NotepadDbHelper dbHelper;

	Handler handler = new Handler();

	/**
	 * Both ids come from Intent extras; -1 means none was passed, and recordId values of 0 or
	 * below are treated as "not saved as a real timer" on save and on destroy.
	 */
	long parentId = -1;
	long recordId = -1; // id record note (id)

	/**
	 * Zeroing both columns makes the row read as stopped at 0:00; it does nothing while no record
	 * id is known.
	 */
	private void resetTimer() {
		if (recordId == -1)
			return;
		ContentValues values = new ContentValues();
		values.put(getString(R.string.tc_rtc_start_ts), 0);
		values.put(getString(R.string.tc_rtc_duration_ms), 0);
		LocationBackup.updateRecord(recordId, values, activity, dbHelper);
	}

	/**
	 * Row 0 is a scratch timer for unsaved timers; if it is missing, it is inserted with an
	 * explicit _ID of 0 and parent -2, and recordId takes whatever id the insert returns.
	 */
	private void createRecordIfNeeded() {

		// Check if we have a dummy rtc record in table

		recordId = 0; // read current rtc record
		ContentValues values = LocationBackup.getRecord(recordId, activity, dbHelper);

		// if does not exist create one dummy rtc record
		if (values == null || values.size() == 0) {
			// A null result and an empty result both mean "no such row", so either one leads to
			// the insert.
			if (values == null)
				values = new ContentValues();
			values.clear();
			values.put(BaseColumns._ID, 0);
			values.put(getString(R.string.tc_rtc_parent_noteId), -2L);
			recordId = LocationBackup.insertRecord(values, activity, dbHelper);
		}

	}

	TimerThread timerThread;

	/**
	 * The flags are volatile because the UI thread writes them and the worker reads them; running
	 * only pauses polling, finished ends the loop, and since a Thread can be started only once,
	 * callers check isAlive before start.
	 */
	class TimerThread extends Thread {
		private volatile boolean running = false;
		private volatile boolean finished = false;

		TimerThread(Runnable r) {
			super(r);
			this.running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public void setRunning(boolean r) {
			running = r;
		}
	}

	private void initTimer() {
		if (recordId == -1) {
			createRecordIfNeeded();
		}

		// The row is re-read after a possible insert; if it still cannot be read, the method
		// returns before any button is wired.
		ContentValues values = LocationBackup.getRecord(recordId, activity, dbHelper);

		if (values == null || values.size() == 0) {
			return;
		}

		findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);

		// Only a saved timer (id above 0) has a name and description to show; the scratch row has
		// none.
		if (recordId > 0) {
			((EditText) findViewById(R.id.name_et)).setText(values.getAsString(getString(R.string.tc_rtc_name)));
			((EditText) findViewById(R.id.descr_et)).setText(values.getAsString(getString(R.string.tc_rtc_desc)));
		}

		// 'run/pause' thread
		timerThread = new TimerThread(new Runnable() {
			@Override
			public void run() {
				// Each pass reloads the row rather than counting in memory, so the display follows
				// whatever the click handlers last wrote; views are touched only inside
				// handler.post because they belong to the main thread.
				while (timerThread != null && !timerThread.finished) {
					if (timerThread.isRunning()) {
						final ContentValues values = LocationBackup.getRecord(recordId, activity, dbHelper);
						if (values == null || values.size() == 0)
							continue;
						handler.post(new Runnable() {
							public void run() {
								updateTimeDisplay(activity, values.getAsLong(activity.getString(R.string.tc_rtc_start_ts)),
										values.getAsLong(activity.getString(R.string.tc_rtc_duration_ms)));
							}
						});
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
		});

		findViewById(R.id.startpause_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				ContentValues values = new ContentValues();
				long start = 0, dur = 0;
				values = LocationBackup.getRecord(recordId, activity, dbHelper);

				if (values != null) {
					start = values.getAsLong(activity.getString(R.string.tc_rtc_start_ts));
					dur = values.getAsLong(activity.getString(R.string.tc_rtc_duration_ms));
				}

				// Example: stored duration 120000 ms and a start 30000 ms ago give total 150000
				// ms; a stopped timer (start 0) just uses the duration.
				long total = dur;
				if (start > 0) {
					total = dur + (System.currentTimeMillis() - start);
				}

				// 1000 * 60 * 5 is 300000 ms; without ad-free, clicks on a running timer past that
				// are ignored, matching the disabled button set by updateTimeDisplay.
				if (!AdsPolicy.isAdFree(getApplicationContext()) && start > 0 && total > 1000 * 60 * 5) {
					return;
				}

				boolean isRunning = timerThread.isRunning();

				// Pausing folds the running span into the duration and zeroes start, e.g. 120000
				// ms stored plus 30000 ms running stores 150000 ms with start 0.
				if (isRunning) {
					try {
						timerThread.setRunning(false);
					} catch (Exception e) {
					}
					values.clear();
					values.put(activity.getString(R.string.tc_rtc_start_ts), 0);
					values.put(activity.getString(R.string.tc_rtc_duration_ms), (dur + (System.currentTimeMillis() - start)));
				} else {
					// Resuming changes only the start timestamp, so the stored duration keeps
					// counting on from where it paused; the thread is started only the first time.
					values.put(activity.getString(R.string.tc_rtc_start_ts), System.currentTimeMillis());
					try {
						timerThread.setRunning(true);
					} catch (Exception e) {
					}
					try {
						if (!timerThread.isAlive())
							timerThread.start();
					} catch (Exception e) {
					}
				}
				// The row is written before the refresh so the poller and this click show the same
				// values.
				LocationBackup.updateRecord(recordId, values, activity, dbHelper);

				updatePlayButton(activity, timerThread.isRunning());
				updateTimeDisplay(activity, values.getAsLong(activity.getString(R.string.tc_rtc_start_ts)),
						values.getAsLong(activity.getString(R.string.tc_rtc_duration_ms)));
			}

		});

		findViewById(R.id.rtc_reset_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ThemeUtils.showConfirmDialog(activity, getString(R.string.text_ResetTo00), null, new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						// Only arg1 == 1 from the confirm dialog resets; the thread stops polling
						// and both columns are zeroed.
						if (msg.arg1 != 1)
							return false;
						try {
							timerThread.setRunning(false);
						} catch (Exception e) {
						}
						ContentValues values = new ContentValues();
						values.put(activity.getString(R.string.tc_rtc_start_ts), 0);
						values.put(activity.getString(R.string.tc_rtc_duration_ms), 0);
						LocationBackup.updateRecord(recordId, values, activity, dbHelper);
						updatePlayButton(activity, timerThread.isRunning());
						updateTimeDisplay(activity, 0, 0);
						return false;
					}
				});
			}
		});

		((TextView) findViewById(R.id.time_tv)).setText("0:00:00 s");

		// A row saved while running (start above 0) resumes polling at once when the screen
		// reopens, without a click.
		if (values.getAsLong(activity.getString(R.string.tc_rtc_start_ts)) > 0) {
			try {
				timerThread.setRunning(true);
			} catch (Exception e) {
			}
			try {
				if (!timerThread.isAlive())
					timerThread.start();
			} catch (Exception e) {
			}
		}

		updatePlayButton(activity, timerThread.isRunning());
		updateTimeDisplay(activity, values.getAsLong(activity.getString(R.string.tc_rtc_start_ts)),
				values.getAsLong(activity.getString(R.string.tc_rtc_duration_ms)));
	}

	private void updatePlayButton(Activity activity, boolean isRunning) {
		ImageButton b = (ImageButton) activity.findViewById(R.id.startpause_btn);
		b.setImageResource(!isRunning ? R.drawable.ic_play_g : R.drawable.ic_pause_y);
	}

	/**
	 * Day and hour fields appear only when needed (hours also appear once days do), minutes are
	 * space-padded to two places and seconds zero-padded; e.g. 3725000 ms gives hours 1, minutes
	 * 62 % 60 = 2 and seconds 3725 % 60 = 5, shown as "1 :  2 : 05".
	 */
	private void updateTimeDisplay(Activity activity, long start, long dur) {
		String h = "";
		int hh, mm, ss;
		long total = dur + (start > 0 ? (System.currentTimeMillis() - start) : 0);

		hh = (int) ((total / (1000 * 60 * 60 * 24))); // days
		if (hh > 0)
			h += hh + " : ";

		hh = ((int) (total / (1000 * 60 * 60))) % 24; // hours;
		if (h.isEmpty() && hh > 0) {
			h += String.format("%d", hh) + " : ";
		} else if (!h.isEmpty())
			h += String.format("%d", hh) + " : ";

		mm = ((int) (total / (1000 * 60))) % 60;
		h += String.format("%2d", mm);
		ss = ((int) (total / (1000))) % 60;
		h += " : " + String.format("%02d", ss);

		((TextView) activity.findViewById(R.id.time_tv)).setText(h);

		// The pulse animation runs only while the timer runs and is cleared when it is stopped.
		if (start > 0) {
			Animation a = AnimationUtils.loadAnimation(activity, R.anim.rtc_timer_anim_fo);
			((TextView) activity.findViewById(R.id.time_tv)).startAnimation(a);
		} else {
			((TextView) activity.findViewById(R.id.time_tv)).clearAnimation();
		}

		// create off-limit for Free version of the app
		if (!AdsPolicy.isAdFree(getApplicationContext()) && start > 0 && total > 1000 * 60 * 5) {
			// Past the 300000 ms free limit, the time is hidden and the button dimmed and
			// disabled; the else branch restores both whenever the limit no longer applies.
			activity.findViewById(R.id.time_tv).clearAnimation();
			activity.findViewById(R.id.time_tv).setVisibility(View.GONE);
			activity.findViewById(R.id.purchase_msg_tv).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.startpause_btn).setAlpha(0.7f);
			activity.findViewById(R.id.startpause_btn).setEnabled(false);
		} else {
			activity.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);
			activity.findViewById(R.id.startpause_btn).setAlpha(1f);
			activity.findViewById(R.id.startpause_btn).setEnabled(true);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set and dbHelper created before initTimer, which looks up views and
		// reads the database.
		setContentView(R.layout.edit_rtc_act);

		this.dbHelper = new NotepadDbHelper(this);

		// passed parameters
		parentId = getIntent().getLongExtra("pi", -1);
		recordId = getIntent().getLongExtra("ti", -1);

		initTimer();

		// Message handler for onDelete button
		final Handler.Callback deleteCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// The delete dialog reports the pressed button id in arg1; only the OK button
				// deletes, then the activity finishes with RESULT_OK.
				if (msg.arg1 != R.id.ok_btn)
					return false; // other button
				if (recordId == -1)
					return false; // nothing to delete

				LocationBackup.deleteRecord(recordId, activity, dbHelper);

				setResult(RESULT_OK);
				finish();
				return false;
			}
		};

		findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (recordId > -1)
					ConfirmDeleteDialog.showConfirmDelete(view, "?", deleteCallback, false);
			}
		});

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				ContentValues values = new ContentValues();

				values.put(getString(R.string.tc_rtc_parent_noteId), parentId);
				values.put(activity.getString(R.string.tc_rtc_name), ((EditText) findViewById(R.id.name_et)).getText().toString().trim());
				values.put(activity.getString(R.string.tc_rtc_desc), ((EditText) findViewById(R.id.descr_et)).getText().toString().trim());

				String timerName = ((EditText) findViewById(R.id.name_et)).getText().toString();
				// An empty name shows a message and keeps the screen open without writing
				// anything.
				if (timerName == null || timerName.isEmpty()) {
					ThemeUtils.showMessage(activity, getString(R.string.text_Title).replace(":", " !"));
					return;
				}

				// For a new timer, the row is inserted first, then start and duration are copied
				// from the row still named by recordId (the scratch row), which is zeroed so the
				// next new timer begins at 0.
				if (recordId <= 0) { // new item
					long id = LocationBackup.insertRecord(values, activity, dbHelper);

					ContentValues vds = LocationBackup.getRecord(recordId, activity, dbHelper);

					if (vds != null && vds.size() > 0) {
						values.put(getString(R.string.tc_rtc_start_ts), vds.getAsLong(getString(R.string.tc_rtc_start_ts)));
						values.put(getString(R.string.tc_rtc_duration_ms), vds.getAsLong(getString(R.string.tc_rtc_duration_ms)));
						resetTimer();
					}
					// The copied time goes to the id returned by the insert, not to recordId.
					LocationBackup.updateRecord(id, values, activity, dbHelper);

				} else {
					LocationBackup.updateRecord(recordId, values, activity, dbHelper);
				}

				setResult(RESULT_OK);
				finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting finished ends the poll loop after its current sleep; an unsaved timer's scratch
		// row is zeroed so its time does not carry over, and the database helper is closed last.
		try {
			if (timerThread != null)
				timerThread.finished = true;
		} catch (Exception e) {
		}

		if (recordId <= 0) // not saved in DB
			resetTimer();

		if (dbHelper != null)
			dbHelper.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Clearing focus and hiding the keyboard lets the screen open without the keyboard over
		// the timer.
		findViewById(R.id.name_et).clearFocus();
		findViewById(R.id.descr_et).clearFocus();
		ThemeUtils.hideKeyboard(activity, findViewById(R.id.descr_et));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
