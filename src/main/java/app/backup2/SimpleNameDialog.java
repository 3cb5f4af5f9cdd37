/*
 * Shows a cancelable single-field dialog and passes the trimmed text back to the caller's callback
 * when OK is pressed; Cancel only dismisses. Unlike NameEditDialog, the message puts 0 in arg1 and
 * the button id in arg2. applyDialogTitleStyle, also used by the other dialogs here, gives a
 * dialog title the shared text style.
 */
package app.backup2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dialog.StyledDialog;
import gmin.app.notepad.free.R;

public class SimpleNameDialog {

    public static void showSimpleNameDialog(
            final Activity activity
            ,
            String title,String editParam,
            final Handler.Callback callback) {

        final StyledDialog dialog = new StyledDialog(activity,R.style.custom_dialog_style);
        dialog.setContentView(R.layout.add_edit_simplename_dialog);
        dialog.setTitle(title);
       applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);

        // The dialog is shown before the field is filled and the buttons are wired; both happen in
        // the same call, before any click can arrive.
        dialog.show();

        ((EditText)dialog.findViewById(R.id.name_edit)).setText(editParam.trim());

        dialog.findViewById(R.id.cancel_btn)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        //close the dialog
                        dialog.dismiss();
                    }
                });

        dialog.findViewById(R.id.ok_btn)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v0) {
                        confirmSimpleName(v0,dialog,callback);
                    }
                });

    }

    /**
     * Styles the view with id android.R.id.title. setTextAppearance(int) exists only from API 23,
     * so older versions use the (Context, int) form.
     */
    public static void applyDialogTitleStyle(Dialog dialog) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(dialog.getContext(),R.style.dialog_menu_item_style);
        } else {
            ((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(R.style.dialog_menu_item_style);
        }

    }

    /**
     * Posts 0 in arg1, the clicked view's id in arg2 and the trimmed field text in obj, then
     * dismisses the dialog. An all-space entry arrives as an empty string. Always returns true.
     */
    public static boolean confirmSimpleName(
            View v
            ,Dialog dialog,
            Handler.Callback callback
    ){

        Handler handler;
        handler=new Handler(callback);
        Message msg=new Message();
        msg.arg1=0;
        msg.arg2=v.getId();
        msg.obj=((EditText)dialog.findViewById(R.id.name_edit))
                .getText().toString().trim();
        handler.sendMessage(msg);
        dialog.dismiss();

        return true;
    }
}
