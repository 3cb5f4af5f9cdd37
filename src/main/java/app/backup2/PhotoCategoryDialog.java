/*
 * Shows a centered, cancelable dialog that asks which kind of photo to take. Either choice button
 * posts a message to a Handler on the caller's callback, with the clicked button's id in arg1 and
 * the caller's params in obj, and then dismisses. Cancel dismisses without a message. The
 * dimensions button's icon shows whether reference dimensions already exist.
 */
package app.backup2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.notepad.free.R;

import dialog.StyledDialog;

public class PhotoCategoryDialog
{
	static StyledDialog dialog;
	
	/**
	 * obj is set to the caller's own ContentValues object, so the callback receives exactly what
	 * was passed to showPhotoCategoryDialog.
	 */
	private static boolean sendResultWithData(int result, final Dialog dialog,
			Handler.Callback callback, ContentValues params)
	{
		Handler mainUiThreadHandler;
		mainUiThreadHandler = new Handler(callback);

		Message message = new Message();
        message.arg1 = result;
        message.obj = params;
        mainUiThreadHandler.sendMessage(message);
		
        dialog.dismiss();
		
		return true;
	}


	public static void showPhotoCategoryDialog(final Activity act, final Handler.Callback callback,
			final ContentValues params, boolean refDimensExists)
	{
        dialog = new StyledDialog(act, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.photo_category_dlg);

        dialog.setTitle(act.getString(R.string.take_photo));
        SimpleNameDialog.applyDialogTitleStyle(dialog);
        // Set here if could be canceled:
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        
        // Both ids share one listener, so the callback tells the choices apart only by arg1.
        int[] addPhotoBtns = { R.id.photo_btn, R.id.dimens_btn };
        for (int e : addPhotoBtns)
		{
        	dialog.findViewById(e).setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					sendResultWithData(v.getId(), dialog, callback, params);
				}
			});
		}
        
        ((android.widget.Button)dialog.findViewById(R.id.photo_btn)).
        	setText(act.getString(R.string.text_Description).replace(":", ""));

        ((android.widget.Button)dialog.findViewById(R.id.dimens_btn)).
        	setCompoundDrawablesWithIntrinsicBounds(
        		ThemeUtils.getAttrResourceId(dialog.getContext(),
        				refDimensExists ? R.attr.ic_dimens_on_drawable : R.attr.ic_dimens_off_drawable),
        		0, 0, 0);
        dialog.findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
        
        dialog.show();
	}

}
