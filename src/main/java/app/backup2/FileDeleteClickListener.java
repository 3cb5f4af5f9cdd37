/*
 * Opens a delete confirmation, anchored to the clicked view and without the extra checkbox, when
 * the file menu's delete button is pressed. Its fields carry the file, the menu dialog and the
 * caller's callback to DeleteConfirmCallback, which acts on the answer.
 */
package app.backup2;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import gmin.app.notepad.free.R;

import java.io.File;

import dialog.StyledDialog;

class FileDeleteClickListener implements android.view.View.OnClickListener
{
	final Activity activity;
	final File file;
	final StyledDialog dialog;
	final Handler.Callback callback;

	FileDeleteClickListener(Activity activity, File file, StyledDialog dialog, Handler.Callback callback)
	{
		this.activity = activity;
		this.file = file;
		this.dialog = dialog;
		this.callback = callback;
	}

	@Override
	public void onClick(View v)
	{
		boolean withAlsoCheckbox = false;
        ConfirmDeleteDialog.showConfirmDelete(
        		v, activity.getString(R.string.text_confirm2delete),
        		new DeleteConfirmCallback(this), withAlsoCheckbox);
    }
}
