package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import gmin.app.notepad.free.R;

import java.util.ArrayList;

/**
 * Static access to the completed task history table (db_tbl_history), despite the class name.
 * Table and column names come from string resources.
 */
public class AudioBackup {
	static String idColumn = "_id";

	/**
	 * The data columns, in the order of the backup fields 0 to 5.
	 */
	private static String[] columns(Context ctx) {
		return new String[] { ctx.getString(R.string.tc_hist_complete_ts), ctx.getString(R.string.tc_hist_td_due_ts),
				ctx.getString(R.string.tc_hist_grp_name), ctx.getString(R.string.tc_hist_item_name),
				ctx.getString(R.string.tc_hist_item_desc), ctx.getString(R.string.tc_hist_closing_comment) };
	}

	/**
	 * insertOrThrow throws instead of returning -1, for example when the given _id exists.
	 */
	public static long insertHistory(ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		return ndb.getWritableDatabase().insertOrThrow(ctx.getString(R.string.db_tbl_history), null, cv);
	}

	public static void deleteAll(Activity act, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(act.getString(R.string.db_tbl_history), null, null);
	}

	public static ArrayList<String> exportAll(Activity act, NotepadDbHelper ndb) {
		return BackupUtil.exportTable(act, ndb, act.getString(R.string.db_tbl_history), columns(act), R.string.a22f);
	}

	public static void importRow(Activity act, NotepadDbHelper ndb, long rowId, String[] fields, boolean chkOnly) {
		ContentValues cv = BackupUtil.importFields(act, rowId, fields, columns(act));
		if (cv != null && !chkOnly)
			insertHistory(cv, act, ndb);
	}
}
