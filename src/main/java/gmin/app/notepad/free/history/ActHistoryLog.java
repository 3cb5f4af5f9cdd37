/*
 * Reads every row of the history table through NotepadDbHelper, sorted by completion time
 * descending, and adds one styled TextView per row. onCreate only sets the theme and layout; the
 * list is built in onStart, so it is rebuilt each time the screen comes back into view and shows
 * entries added in the meantime.
 */
package gmin.app.notepad.free.history;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.notepad.free.R;

import java.util.Calendar;

import app.backup2.DateFormats;
import app.backup2.NotepadDbHelper;
import app.backup2.ThemeUtils;

/**
 * Lists the completed-task history, newest first: completion time, group / task, description and
 * the closing comment.
 */
public class ActHistoryLog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_history_log);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LinearLayout rows = (LinearLayout) findViewById(R.id.hist_rows_ll);
        // Clears the rows of an earlier onStart so they are not shown twice.
        rows.removeAllViews();
        NotepadDbHelper dbHelper = new NotepadDbHelper(getApplicationContext());
        Cursor cursor = dbHelper.getReadableDatabase().query(getString(R.string.db_tbl_history), null,
                null, null, null, null, getString(R.string.tc_hist_complete_ts) + " DESC");
        // One Calendar serves every row; it is reset to each row's timestamp before formatting.
        Calendar cal = Calendar.getInstance();
        while (cursor.moveToNext()) {
            cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(getString(R.string.tc_hist_complete_ts))));
            String text = DateFormats.formatDateTime(this, cal) + "\n"
                    + cursor.getString(cursor.getColumnIndex(getString(R.string.tc_hist_grp_name))) + " / "
                    + cursor.getString(cursor.getColumnIndex(getString(R.string.tc_hist_item_name)));
            String desc = cursor.getString(cursor.getColumnIndex(getString(R.string.tc_hist_item_desc)));
            // A null or empty description or comment adds no line, so a row with neither shows
            // only its time and its group / task line.
            if (desc != null && !desc.isEmpty()) {
                text += "\n" + desc;
            }
            String comment = cursor.getString(cursor.getColumnIndex(getString(R.string.tc_hist_closing_comment)));
            if (comment != null && !comment.isEmpty()) {
                text += "\n> " + comment;
            }
            TextView tv = new TextView(this);
            ThemeUtils.applyTextStyle(this, tv, R.style.dataForm_labelStyle);
            tv.setPadding(0, 8, 0, 8);
            tv.setText(text);
            rows.addView(tv);
        }
        // Both are closed once the rows are built; the TextViews keep their own strings.
        cursor.close();
        dbHelper.close();
    }
}
