/*
 * Handles the answer from the delete confirmation of the file menu. OK deletes the listener's
 * file, or the whole tree if it is a directory, and reports 1 to the menu's callback; cancel
 * reports 0. The menu dialog is then dismissed in every case.
 */
package app.backup2;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import gmin.app.notepad.free.R;

class DeleteConfirmCallback implements Handler.Callback
{
	final FileDeleteClickListener listener;
	
	DeleteConfirmCallback(FileDeleteClickListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		if (msg.arg1 == R.id.ok_btn)
		{
	      if (!listener.file.isDirectory())
	    	  listener.file.delete();
	      else
	      	FileMenuDialog.deleteTree(listener.file);

	      FileMenuDialog.sendResult(1, listener.dialog, listener.callback);
		}
		else if (msg.arg1 == R.id.cancel_btn)
		{
		      FileMenuDialog.sendResult(0, listener.dialog, listener.callback);
		}
      Dialog d = listener.dialog;
      if (d!=null)
    	d.dismiss();
      
		return false;
	}

}
