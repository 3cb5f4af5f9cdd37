package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.notepad.free.R;

import java.util.ArrayList;

/**
 * Static access to the location table (db_tbl_poi). Table and column names come from string
 * resources.
 */
public class LocationDb {
	static String idColumn = "_id";

	/**
	 * The data columns, in the order of the backup fields 0 to 5.
	 */
	private static String[] columns(Context ctx) {
		return new String[] { ctx.getString(R.string.tc_poi_parent_noteId), ctx.getString(R.string.tc_poi_name),
				ctx.getString(R.string.tc_poi_desc), ctx.getString(R.string.tc_poi_gpsLon),
				ctx.getString(R.string.tc_poi_gpsLat), ctx.getString(R.string.tc_poi_def_zoom) };
	}

	/**
	 * The data columns of the cursor's row, without _id, each as the type SQLite stored.
	 */
	private static ContentValues readRow(Cursor c, Context ctx) {
		ContentValues cv = new ContentValues();
		for (String col : columns(ctx)) {
			int i = c.getColumnIndex(col);
			if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER)
				cv.put(col, c.getLong(i));
			else if (c.getType(i) == Cursor.FIELD_TYPE_FLOAT)
				cv.put(col, c.getDouble(i));
			else
				cv.put(col, c.getString(i));
		}
		return cv;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static ContentValues getLocation(long locId, Context ctx, NotepadDbHelper ndb) {
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.db_tbl_poi), null,
				idColumn + " = ?", new String[] { "" + locId }, null, null, null);
		ContentValues cv = c.moveToFirst() ? readRow(c, ctx) : null;
		c.close();
		return cv;
	}

	/**
	 * Never returns null; a note without locations gives an empty list.
	 */
	public static ArrayList<ColorRecord> loadRows(long noteId, Context ctx, NotepadDbHelper ndb) {
		ArrayList<ColorRecord> rows = new ArrayList<ColorRecord>();
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.db_tbl_poi), null,
				ctx.getString(R.string.tc_poi_parent_noteId) + " = ?", new String[] { "" + noteId }, null, null, null);
		while (c.moveToNext())
			rows.add(new ColorRecord(c.getLong(c.getColumnIndex(idColumn)), readRow(c, ctx)));
		c.close();
		return rows;
	}

	/**
	 * insertOrThrow throws instead of returning -1, for example when the given _id exists.
	 */
	public static long insertLocation(ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		return ndb.getWritableDatabase().insertOrThrow(ctx.getString(R.string.db_tbl_poi), null, cv);
	}

	public static boolean updateLocation(long locId, ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().update(ctx.getString(R.string.db_tbl_poi), cv, idColumn + " = ?",
				new String[] { "" + locId });
		return true;
	}

	public static void deleteLocation(long locId, Context ctx, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_poi), idColumn + " = ?",
				new String[] { "" + locId });
	}

	public static void deleteByNoteId(long noteId, Context ctx, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_poi),
				ctx.getString(R.string.tc_poi_parent_noteId) + " = ?", new String[] { "" + noteId });
	}

	/**
	 * Moves every location whose parent note id is -1 to noteId.
	 */
	public static void attachOrphans(long noteId, Context ctx, NotepadDbHelper ndb) {
		ContentValues cv = new ContentValues();
		cv.put(ctx.getString(R.string.tc_poi_parent_noteId), noteId);
		ndb.getWritableDatabase().update(ctx.getString(R.string.db_tbl_poi), cv,
				ctx.getString(R.string.tc_poi_parent_noteId) + " = ?", new String[] { "-1" });
	}

	public static void deleteAll(Activity act, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(act.getString(R.string.db_tbl_poi), null, null);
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
		String header = act.getString(R.string.ltt) + act.getString(R.string.a17f) + act.getString(R.string.nltt);
		String[] cols = columns(act);
		Cursor c = ndb.getWritableDatabase().query(act.getString(R.string.db_tbl_poi), null, null, null,
				null, null, null);
		while (c.moveToNext()) {
			String line = header + dr + c.getLong(c.getColumnIndex(idColumn)) + gt;
			header = "";
			ContentValues cv = readRow(c, act);
			for (int f = 0; f < cols.length; f++)
				line += lt + f + gt + BackupUtil.encodeBase64("" + cv.get(cols[f])) + nlt + f + gt;
			lines.add(line + ndr);
		}
		c.close();
		return lines.isEmpty() ? null : lines;
	}

	/**
	 * Rebuilds one exported row under its old _id. A field that fails to decode drops the row;
	 * with chkOnly nothing is inserted.
	 */
	public static void importRow(Activity act, NotepadDbHelper ndb, long rowId, String[] fields, boolean chkOnly) {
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
		if (cv != null && !chkOnly)
			insertLocation(cv, act, ndb);
	}
}
