/*
 * Shows one stored color full-screen with its name and a description that can be shown or hidden,
 * and also works as a flashlight. onCreate reads the parent and color ids from the launching
 * intent. onStart and each successful return from ColorPickerAct reload the row through loadColor.
 * A deletion reported by the picker, or a row that can no longer be read, ends the activity with
 * RESULT_OK. setTorch drives the flash through the old Camera API below Android M and through
 * CameraManager from M on, and keeps the static lightOn flag and the bulb icon in step with the
 * hardware.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import app.backup2.ColorDao;
import app.backup2.DatabaseSetup;
import app.backup2.NotepadDbHelper;
import app.backup2.ThemeUtils;

public class ColorViewerAct extends Activity {
	/**
	 * Kept so the anonymous listeners can reach the activity without qualifying this.
	 */
	Activity activity = this;
	private NotepadDbHelper db = null;
	private Handler handler = null;
	private static boolean lightOn = false;
	private static long parentId = -1L;
	private static long colorId = -1L;
	/**
	 * Static, so it is shared by every instance of the class; the off path of setTorch releases
	 * the same Camera that the on path opened, then clears it.
	 */
	private static Camera camera;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		setContentView(R.layout.color_viewer_act);

		new DatabaseSetup(activity);
		db = new NotepadDbHelper(getApplicationContext());
		handler = new Handler();

		if (getIntent().hasExtra("pi")) {
			parentId = getIntent().getLongExtra("pi", -1);
		} else {
			finish();
		}

		if (getIntent().hasExtra("ci")) {
			colorId = getIntent().getLongExtra("ci", -1);
		} else {
			finish();
		}

		// edit button
		findViewById(R.id.edit_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ColorPickerAct.class);
				intent.putExtra("pi", parentId);
				intent.putExtra("ci", colorId);
				// onActivityResult never checks this request code; it reacts only to the result
				// code and the "del" extra.
				startActivityForResult(intent, getResources().getInteger(
						R.integer.EDIT_COLOR_ACT_ID));
			}
		});

		// light imageview
		setTorch(false);
		findViewById(R.id.light_iv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lightOn) {
					setTorch(false);
				} else {
					setTorch(true);
				}
			}
		});

		// description
		findViewById(R.id.descr_ll).setVisibility(View.INVISIBLE);
		findViewById(R.id.view_descr_iv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (findViewById(R.id.descr_ll).getVisibility() == View.INVISIBLE) {
					findViewById(R.id.descr_ll).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.descr_ll).setVisibility(View.INVISIBLE);
				}
			}
		});
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled edit leaves the shown color as it is.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// The picker marks a deletion with a "del" extra, so the viewer closes and passes
		// RESULT_OK on to its own caller; any other OK result re-reads the edited row.
		if (intent != null && intent.hasExtra("del")) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			loadColor();
		}
	}



	@Override
	protected void onStart() {
		super.onStart();
		loadColor();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != db)
			db.close();
		// turn off flash
		setTorch(false);
	}



	private void loadColor() {
		// load existing color; close the viewer when it is gone
		if (colorId == -1) {
			return;
		}
		ContentValues values = ColorDao.getColor(colorId, activity, db);
		if (values == null || values.size() == 0) {
			// The row is gone, so finishing is posted on the handler with a 20 ms delay; it then
			// runs after the current callback has returned, not inside it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setResult(Activity.RESULT_OK);
					finish();
				}
			}, 20);
			return;
		}

		TextView tv = (TextView) findViewById(R.id.title_tv);
		tv.setText(values.getAsString(activity.getString(R.string.tc_color_name)));
		tv = (TextView) findViewById(R.id.descr_tv);
		tv.setText(values.getAsString(activity.getString(R.string.tc_color_desc)));

		View view = findViewById(R.id.color_v);
		// The stored value is used directly as an ARGB color int for the background.
		final int c = values.getAsInteger(activity.getString(R.string.tc_color_brigh_color));
		view.setBackgroundColor(c);
	}




	@SuppressWarnings("deprecation")
	private void setTorch(boolean setOn) {
		// CameraManager.setTorchMode exists only from API 23, so older devices set the torch flash
		// mode on a Camera whose preview must be running.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				if (camera == null) {
					camera = Camera.open();
				}
				Camera.Parameters p = camera.getParameters();

				if (setOn) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(p);
					camera.startPreview();
				} else {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(p);
					camera.stopPreview();
					camera.release();
					camera = null;
				}

			} catch (Exception e) {
				return;
			}

		} else {
			// A device with no flash returns here and leaves the icon and lightOn unchanged.
			if(!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				return;
			}
			try {
				CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
				// Only the first listed camera is used; if setTorchMode fails for it, the catch
				// below returns without touching the UI.
				String cameraId = cm.getCameraIdList()[0];
				cm.setTorchMode(cameraId, setOn);
			} catch (Exception ex) {
				return;
			}
		}



		// The icon and lightOn change only after the hardware call has succeeded.
		if (setOn) {
			ImageView iv = (ImageView) findViewById(R.id.light_iv);
			iv.setImageResource(R.drawable.dlg_btn_bulb_xl);
			lightOn = true;
		} else {
			ImageView iv = (ImageView) findViewById(R.id.light_iv);
			iv.setImageResource(R.drawable.dlg_btn_bulb_off_xl);
			lightOn = false;
		}
	}




}
