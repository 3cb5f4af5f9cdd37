package dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import app.backup2.SimpleNameDialog;
import dialog.StyledDialog;
import gmin.app.notepad.free.R;

/**
 * Edits the value and the units written on a measurement line.
 */
public class LabelDialog {

    /**
     * Save posts arg1 = R.id.dlg_save_btn, arg2 = lineIndex and obj = ContentValues {"v": value,
     * "u": units}, both trimmed; Delete posts arg1 = R.id.dlg_delete_btn and arg2 = lineIndex.
     * The message runs after the dialog has closed.
     */
    public static void show(Activity activity, final int lineIndex, String value, String units,
                            final Handler.Callback callback) {
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.label_dlg);
        dialog.setTitle(activity.getString(R.string.text_Data));
        SimpleNameDialog.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);
        ((EditText) dialog.findViewById(R.id.value_et)).setText(value);
        ((EditText) dialog.findViewById(R.id.units_et)).setText(units);

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                Message m = new Message();
                m.arg1 = v.getId();
                m.arg2 = lineIndex;
                if (v.getId() == R.id.dlg_save_btn) {
                    ContentValues cv = new ContentValues();
                    cv.put("v", ((EditText) dialog.findViewById(R.id.value_et)).getText().toString().trim());
                    cv.put("u", ((EditText) dialog.findViewById(R.id.units_et)).getText().toString().trim());
                    m.obj = cv;
                }
                new Handler(callback).sendMessage(m);
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.dlg_save_btn).setOnClickListener(listener);
        dialog.findViewById(R.id.dlg_delete_btn).setOnClickListener(listener);
        dialog.show();
    }
}
