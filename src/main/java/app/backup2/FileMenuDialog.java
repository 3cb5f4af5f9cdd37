/*
 * Shows an action menu for one file: view, share, delete and cancel. Directories get only delete
 * and cancel, and files get view only for image extensions. Delete goes through a confirmation
 * that ends in sendResult, which posts 1 after deleting or 0 when kept. View, share and cancel
 * close the menu without sending a result. deleteTree removes a file, or a directory with
 * everything under it.
 */
package app.backup2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import gmin.app.notepad.free.PhotoView2Act;
import gmin.app.notepad.free.R;

import java.io.File;
import java.util.Calendar;

import dialog.StyledDialog;

public class FileMenuDialog
{
  /**
   * Children are deleted before the entry itself because a directory must be empty to be removed.
   * Failures are ignored, which leaves undeleted entries in place.
   */
  private static void deleteRecursive(File fileOrDirectory)
  {
      if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles()!=null && fileOrDirectory.listFiles().length>0)
          for (File child : fileOrDirectory.listFiles())
              deleteRecursive(child);

      try
      {
    	  fileOrDirectory.delete();
      }
      catch (Exception ex)
      {}
  }

  static void deleteTree(File fileOrDirectory)
  {
      if (fileOrDirectory.isDirectory() &&
    	  	fileOrDirectory.listFiles()!=null &&
    	  	fileOrDirectory.listFiles().length>0 )
      {
          for (File child : fileOrDirectory.listFiles())
              deleteRecursive(child);
      }
      try
      {
    	  fileOrDirectory.delete();
      }
      catch (Exception ex)
      {}
  }

	/**
	 * arg1 carries the result. The callback runs on the calling thread's looper after the current
	 * event, by which time the dialog is already dismissed.
	 */
	public static boolean sendResult(int result, final Dialog dialog, Handler.Callback callback)
	{
		Handler mainUiThreadHandler;
		mainUiThreadHandler = new Handler(callback);

		Message message = new Message();
        message.arg1 = result;
        mainUiThreadHandler.sendMessage(message);
		
        
    	dialog.dismiss();
		return true;
	}

  public static void showFileMenu(final Activity context, final java.io.File file, final Handler.Callback callback)
	{
	    final StyledDialog dialog = new StyledDialog(context, R.style.custom_dialog_style);
	    dialog.setContentView(R.layout.dlg_file_menu);

	    dialog.setTitle("?");
	    SimpleNameDialog.applyDialogTitleStyle(dialog);
	    dialog.setCancelable(true);
	    
	    if (file.isDirectory())
	    {
	        dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
	        dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
	        dialog.findViewById(R.id.share_btn).setVisibility(View.GONE);
	        dialog.findViewById(R.id.share_btn_sepln).setVisibility(View.GONE);
	    }
	    else
	    {
	    	////////////////////////  VIEW  ///////////////////////////////////
		    String ext = file.getName().substring(file.getName().lastIndexOf(".")+1, file.getName().length());
		    if (ext.toLowerCase().endsWith("jpg") ||
		    		ext.toLowerCase().endsWith("jpeg") ||
		    		ext.toLowerCase().endsWith("gif") ||
		    		ext.toLowerCase().endsWith("tile") ||
		    		ext.toLowerCase().endsWith("tiff"))
		    {
		        dialog.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			    		Intent intent = new Intent(context, PhotoView2Act.class);
			    		intent.putExtra("ifp", file.getPath());

			    		intent.setAction(Intent.ACTION_VIEW);
			    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    		context.startActivity(intent);
						dialog.dismiss();						
					}
				});
		    }
		    else
		    {
				dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
				dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
		    }
	    	////////////////////////  End [VIEW]  ///////////////////////////////////
		    
	    	///////////////////////  SHARE ////////////////////////////////////
			dialog.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					Intent shareIntent = new Intent(Intent.ACTION_SEND);

					// The content URI comes from FileProvider under the package name plus
					// ".provider", and the read grant lets the chosen app open it. getUriForFile
					// throws if the file lies outside the paths that provider exposes.
					Uri zipFileUri = FileProvider.getUriForFile(context,
							context.getPackageName() + ".provider", file);
					// The type is fixed to zip, so every shared file is offered as a zip archive.
					shareIntent.setDataAndType(zipFileUri, "application/zip");

					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, zipFileUri);
					// The subject joins the app name, the backup label and the current date and
					// time.
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							context.getString(
									R.string.app_name)
							+" - "
							+context.getString(
									R.string.text_BackupC)
							+"  "+DateFormats.formatDateTime(context, Calendar.getInstance()));
					context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.text_Send)));
					
					dialog.dismiss();						
				}
			});
			///////////////////////////////////////////////////////////////
	    }
		
		
		
		dialog.findViewById(R.id.delete_btn).setOnClickListener(
				new FileDeleteClickListener(context, file, dialog, callback));
		
		
		dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	    dialog.show();
	}
}
