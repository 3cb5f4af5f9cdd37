package app.backup2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import gmin.app.notepad.free.R;

/**
 * The theme the user chose (kept in the app's SharedPreferences), values of its attributes, text
 * styles, and short messages and dialogs.
 */
public final class ThemeUtils {

	/** The selectable themes, in the order of R.array.ui_theme_names; the stored index points here. */
	private static final int[] THEMES = { R.style.AppTheme, R.style.AppThemeLight };

	private static final String THEME_KEY = "uiTheme";

	/** Must run before setContentView, so the layout inflates with the chosen theme. */
	public static void applyTheme(Activity act) {
		act.setTheme(THEMES[getThemeIndex(act)]);
	}

	/**
	 * Index of the chosen theme. Screens keep the value from onCreate and restart when it has
	 * changed.
	 */
	public static int getThemeIndex(Context ctx) {
		return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getInt(THEME_KEY, 0);
	}

	/** Stores the picked theme and recreates the activity, so it and its theme button show it. */
	public static void showThemeSelector(final Activity act) {
		new AlertDialog.Builder(act).setItems(R.array.ui_theme_names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE).edit().putInt(THEME_KEY, which).apply();
				act.recreate();
			}
		}).show();
	}

	public static void setThemeButtonLabel(Activity act, Button btn) {
		btn.setText(act.getResources().getStringArray(R.array.ui_theme_names)[getThemeIndex(act)]);
	}

	/** Colour value of a colour attribute (R.attr.*) of the context's theme. */
	public static int getAttrColor(Context ctx, int attr) {
		TypedValue tv = new TypedValue();
		ctx.getTheme().resolveAttribute(attr, tv, true);
		return tv.data;
	}

	/** Id of the resource (a drawable) that a reference attribute (R.attr.*) of the theme names. */
	public static int getAttrResourceId(Context ctx, int attr) {
		TypedValue tv = new TypedValue();
		ctx.getTheme().resolveAttribute(attr, tv, true);
		return tv.resourceId;
	}

	/** drawableId must be a bitmap (PNG) drawable; decodeResource gives null for XML drawables. */
	public static Bitmap getBitmap(Context ctx, int drawableId) {
		return BitmapFactory.decodeResource(ctx.getResources(), drawableId);
	}

	/** styleId is a text appearance (R.style.*). */
	public static void applyTextStyle(Context ctx, TextView tv, int styleId) {
		tv.setTextAppearance(ctx, styleId);
	}

	/** 0 on a phone-sized screen in landscape, 1 otherwise. */
	public static int getScreenLayout(Activity act) {
		Configuration c = act.getResources().getConfiguration();
		return (c.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& (c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) ? 0 : 1;
	}

	public static void hideKeyboard(Activity act, View v) {
		((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showMessage(Activity act, String msg) {
		Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * OK / Cancel dialog; message may be null. Only OK reaches the callback, with arg1 = 1, posted
	 * after the dialog has closed.
	 */
	public static void showConfirmDialog(Activity act, String title, String message, final Handler.Callback callback) {
		new AlertDialog.Builder(act).setTitle(title).setMessage(message).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new Handler(callback).sendMessage(Message.obtain(null, 0, 1, 0));
					}
				}).show();
	}

	/** The callback gets the pressed button's id, R.id.sms_btn or R.id.email_btn, in arg1. */
	public static void showShareDialog(Activity act, String title, Handler.Callback callback) {
		ButtonDialogs.showButtonDialog(act, callback, R.layout.share_dlg, new int[] { R.id.sms_btn, R.id.email_btn }, title,
				Gravity.CENTER);
	}

}
