/*
 * Shows a centred, cancelable confirmation dialog and reports the button pressed to the caller's
 * Handler.Callback. Both the ok and cancel buttons go through sendDialogResult, so the callback
 * tells them apart by comparing arg1 with their view ids. Closing the dialog by back or an outside
 * touch sends no message.
 */
package app.backup2;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import dialog.StyledDialog;
import gmin.app.notepad.free.R;

public class ConfirmDeleteDialog {

    public static void showConfirmDelete(
            final View anchorView,
            final String title,
            final Handler.Callback callback,
            boolean withAlsoCheckbox
    ) {

        // The anchor view is used only for its context.
        final StyledDialog dialog = new StyledDialog(anchorView.getContext(), R.style.custom_dialog_style);
        dialog.setContentView(R.layout.confirm_delete_dialog);
        dialog.setTitle(title);
        SimpleNameDialog.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Clears the blur-behind flag so the screen behind is not blurred.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v0) {
                sendDialogResult(v0, dialog, callback);
            }
        });

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v0) {
                sendDialogResult(v0, dialog, callback);}
        });

        (dialog.findViewById(R.id.del_pbook_also_rl)).setVisibility(withAlsoCheckbox?View.VISIBLE:View.GONE);
        // The extra row is visible only when withAlsoCheckbox is true, and its state is never put
        // into the message.
        dialog.show();
    }

    /**
     * Posts a Message with the clicked view's id in arg1 to a new Handler on the calling thread's
     * looper, so the callback runs on a later loop turn, after the dismiss below. Always returns
     * true.
     */
    public static boolean sendDialogResult(
            View v
            , Dialog dialog,
            Handler.Callback callback
    ){
        Handler handler;
        handler=new Handler(callback);
        Message msg=new Message();
        msg.arg1=v.getId();
        handler.sendMessage(msg);
        dialog.dismiss();

        return true;
    }

}
