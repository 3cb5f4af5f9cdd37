/*
 * Shows a cancelable styled dialog from a layout and reports which of its buttons was tapped.
 * Every listed button id gets a click listener that posts a Message carrying the view id in arg1
 * to the caller's Handler.Callback and then dismisses the dialog.
 */
package app.backup2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.notepad.free.R;

public class ButtonDialogs {

	public static boolean dismissWithViewId(View v, Dialog dialog, Handler.Callback callback) {
		// The Handler binds to the calling thread's Looper, so the callback runs later from the
		// message queue, after dismiss has returned.
		Handler h = new Handler(callback);
		Message msg = new Message();
		msg.arg1 = v.getId();
		h.sendMessage(msg);
		dialog.dismiss();
		return true;
	}

	public static void showButtonDialog(Activity act, Handler.Callback callback, int contentViewLayoutId, int[] buttonId, String caption,
								 int dialogPositionOnScreen) {
		final dialog.StyledDialog dialog = new dialog.StyledDialog(act, R.style.custom_dialog_style);

		dialog.setContentView(contentViewLayoutId);
		dialog.setTitle(caption);
		SimpleNameDialog.applyDialogTitleStyle(dialog);

		dialog.setCancelable(true);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = dialogPositionOnScreen;
		window.setAttributes(wlp);

		// Each id must exist in the inflated layout, since findViewById returning null would throw
		// here. Cancelling with back or an outside tap sends no message.
		for (int anId : buttonId)
			dialog.findViewById(anId).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithViewId(v, dialog, callback);
				}
			});
		dialog.show();
	}

}
