package gmin.app.notepad.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import gmin.app.notepad.free.R;

import app.backup2.NotepadDbHelper;
import app.backup2.ThemeUtils;

/**
 * Asks for a closing comment on a completed task. Extras: "id" the history row, "md" the mode (1
 * when the task has just been ticked done). OK saves the comment into that row; Cancel leaves it
 * empty.
 */
public class DlgAddHistClosingComment extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_add_hist_closing_comment);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues cv = new ContentValues();
                cv.put(getString(R.string.tc_hist_closing_comment),
                        ((EditText) findViewById(R.id.comment_et)).getText().toString().trim());
                NotepadDbHelper dbHelper = new NotepadDbHelper(getApplicationContext());
                dbHelper.getWritableDatabase().update(getString(R.string.db_tbl_history), cv, "_id = ?",
                        new String[]{"" + getIntent().getLongExtra("id", -1)});
                dbHelper.close();
                finish();
            }
        });

        findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
