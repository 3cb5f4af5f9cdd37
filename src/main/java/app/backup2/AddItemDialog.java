/*
 * Shows a centered, cancelable dialog of add buttons and reports which one was pressed. Each of
 * the eight add buttons posts a message to a Handler built on the caller's callback, with the
 * button's view id in arg1, and then dismisses the dialog. The cancel button or the back key
 * closes the dialog without sending a message.
 */
package app.backup2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.notepad.free.R;

import dialog.StyledDialog;

public class AddItemDialog
{
	static StyledDialog dialog;
	
	/**
	 * The message is queued on the calling thread's looper, so the callback runs after this click
	 * handler returns and after the dismiss below.
	 */
	private static boolean sendResult(int result, final Dialog dialog, Handler.Callback callback)
	{
		Handler mainUiThreadHandler;
		mainUiThreadHandler = new Handler(callback);

		Message message = new Message();
        message.arg1 = result;
        mainUiThreadHandler.sendMessage(message);
		
        dialog.dismiss();
		return true;
	}


	public static void showAddItemDialog(final Activity act, final Handler.Callback callback)
	{
		// A null activity shows nothing and never calls back.
		if (act==null)
			return;
	
        dialog = new StyledDialog(act, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.additem_category_dlg);

        dialog.setTitle(act.getString(R.string.text_Create));
        SimpleNameDialog.applyDialogTitleStyle(dialog);
        // Set here if could be canceled:
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        
        
        int[] addItemBtns = { R.id.add_raw_text_btn, R.id.add_photo_btn, R.id.add_audio_btn,
        		R.id.add_loc_btn, R.id.add_color_btn, R.id.add_timer_btn, R.id.add_ocr_btn,
        		R.id.add_qr_code_btn };

        for (int e : addItemBtns)
		{
        	dialog.findViewById(e).setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					sendResult(v.getId(), dialog, callback);
				}
			});
		}

        dialog.findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
        
        // A failed show is swallowed, which leaves no dialog and sends no result.
        try
        {
            dialog.show();
        }
        catch (Exception ex) {}
	}

}
