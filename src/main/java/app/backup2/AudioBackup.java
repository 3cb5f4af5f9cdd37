package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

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

	/**
	 * One backup string per row: the section header before the first row only, then dr + _id + gt
	 * and fields 0 to 5 as lt + n + gt + Base64(value) + nlt + n + gt, then ndr. A null value is
	 * written as the text "null". Returns null when the table is empty.
	 */
	public static ArrayList<String> exportAll(Activity act, NotepadDbHelper ndb) {
		ArrayList<String> lines = new ArrayList<String>();
		String lt = act.getString(R.string.lt), nlt = act.getString(R.string.nlt), gt = act.getString(R.string.gt),
				dr = act.getString(R.string.dr), ndr = act.getString(R.string.ndr);
		String header = act.getString(R.string.ltt) + act.getString(R.string.a22f) + act.getString(R.string.nltt);
		String[] cols = columns(act);
		Cursor c = ndb.getWritableDatabase().query(act.getString(R.string.db_tbl_history), null, null, null,
				null, null, null);
		while (c.moveToNext()) {
			String line = header + dr + c.getLong(c.getColumnIndex(idColumn)) + gt;
			header = "";
			for (int f = 0; f < cols.length; f++)
				line += lt + f + gt + BackupUtil.encodeBase64("" + c.getString(c.getColumnIndex(cols[f]))) + nlt + f + gt;
			lines.add(line + ndr);
		}
		c.close();
		return lines.isEmpty() ? null : lines;
	}

	/**
	 * Rebuilds one exported row under its old _id. A field that fails to decode drops the row.
	 */
	public static void importRow(Activity act, NotepadDbHelper ndb, long rowId, String[] fields) {
		ContentValues cv = new ContentValues();
		String lt = act.getString(R.string.lt), gt = act.getString(R.string.gt);
		String[] cols = columns(act);
		try {
			cv.put(idColumn, rowId);
			for (String field : fields)
				for (int f = 0; f < cols.length; f++)
					if (field.startsWith(lt + f + gt))
						cv.put(cols[f], BackupUtil.decodeBase64(field.substring(field.indexOf(">") + 1)));
		} catch (Exception e) {
			cv = null;
		}
		if (cv != null)
			insertHistory(cv, act, ndb);
	}
}
