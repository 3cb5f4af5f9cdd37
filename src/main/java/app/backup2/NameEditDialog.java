/*
 * Shows a cancelable dialog with one text field prefilled with the trimmed name. On OK it passes
 * the trimmed text to the callback in msg.obj, with the OK button's id in arg1; Cancel only
 * dismisses. When the title starts with either password label string, the field switches to
 * visible-password input with a hint and a 32-character limit.
 */
package app.backup2;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dialog.StyledDialog;
import gmin.app.notepad.free.R;

public class NameEditDialog {

    public static void showNameEditDialog(
            Context context,
           String title,
            String name,
            final Handler.Callback callback
    ) {

        final StyledDialog dialog = new StyledDialog(context,R.style.custom_dialog_style);
        dialog.setContentView(R.layout.name_edit_dlg);
        dialog.setTitle(title);
        SimpleNameDialog.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);

        ((TextView)dialog.findViewById(R.id.et_lbl)).setVisibility(View.GONE);

        // The password check matches by prefix, so a title such as the new-password label followed
        // by more text still qualifies. The length filter is set before the prefill below, so a
        // longer prefilled name is also cut to 32 characters.
        if( title.startsWith(context.getString(R.string.text_NewPasswordC))
                ||   title.startsWith(context.getString(R.string.text_PasswordC)) ){
            ((EditText)dialog.findViewById(R.id.name_edit)).setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ((EditText)dialog.findViewById(R.id.name_edit))
                    .setHint(R.string.text_hintMax32Letters);
            ((EditText)dialog.findViewById(R.id.name_edit))
                    .setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        }

        ((EditText)dialog.findViewById(R.id.name_edit)).setText(name.trim());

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
                        confirmNameEdit(v0,dialog,callback);
                    }
                });
        dialog.show();
    }

    /**
     * Posts the OK button's id in arg1 and the field text in obj. The text is trimmed, so "  abc "
     * arrives as "abc", and an empty string is passed through as it is. The dialog is then
     * dismissed, and true is always returned.
     */
    public static boolean confirmNameEdit(
            View v
            ,Dialog dialog,
            Handler.Callback callback
    ){

        Handler handler;
        handler=new Handler(callback);
        Message msg=new Message();
        msg.arg1=v.getId();
        msg.obj=((EditText)dialog.findViewById(R.id.name_edit))
                .getText().toString().trim();

        handler.sendMessage(msg);

        dialog.dismiss();

        return true;
    }
}
