/*
 * Stores saved map locations per note in one SQLite table reached through NotepadDbHelper: lookup
 * by row id, lists by parent note, insert, update, delete, reparenting of rows held under note -1,
 * and the export and import hooks for backup. Single rows come back as ContentValues without _id,
 * lists as ColorRecord objects carrying it. columns() sets the read columns and the backup field
 * order.
 */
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
		// Longitude comes before latitude, so backup field 3 is longitude and field 4 latitude;
		// swapping them here would swap the stored coordinates on import.
		return new String[] { ctx.getString(R.string.tc_poi_parent_noteId), ctx.getString(R.string.tc_poi_name),
				ctx.getString(R.string.tc_poi_desc), ctx.getString(R.string.tc_poi_gpsLon),
				ctx.getString(R.string.tc_poi_gpsLat), ctx.getString(R.string.tc_poi_def_zoom) };
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static ContentValues getLocation(long locId, Context ctx, NotepadDbHelper ndb) {
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.db_tbl_poi), null,
				idColumn + " = ?", new String[] { "" + locId }, null, null, null);
		// Coordinates read as the type SQLite stored, so values stored as reals come back as
		// doubles; no match gives null.
		ContentValues cv = c.moveToFirst() ? NotepadDbHelper.readRow(c, columns(ctx)) : null;
		c.close();
		return cv;
	}

	/**
	 * Never returns null; a note without locations gives an empty list.
	 */
	public static ArrayList<ColorRecord> loadRows(long noteId, Context ctx, NotepadDbHelper ndb) {
		ArrayList<ColorRecord> rows = new ArrayList<ColorRecord>();
		// The parent filter always applies; there is no sentinel id that lists every location.
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.db_tbl_poi), null,
				ctx.getString(R.string.tc_poi_parent_noteId) + " = ?", new String[] { "" + noteId }, null, null, null);
		while (c.moveToNext())
			rows.add(new ColorRecord(c.getLong(c.getColumnIndex(idColumn)), NotepadDbHelper.readRow(c, columns(ctx))));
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
		// The update's changed-row count is not checked, so true does not prove a row existed.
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
		// Only rows whose parent is "-1" move; other notes' locations are untouched.
		ndb.getWritableDatabase().update(ctx.getString(R.string.db_tbl_poi), cv,
				ctx.getString(R.string.tc_poi_parent_noteId) + " = ?", new String[] { "-1" });
	}

	public static void deleteAll(Activity act, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(act.getString(R.string.db_tbl_poi), null, null);
	}

	public static ArrayList<String> exportAll(Activity act, NotepadDbHelper ndb) {
		return BackupUtil.exportTable(act, ndb, act.getString(R.string.db_tbl_poi), columns(act), R.string.a17f);
	}

	public static void importRow(Activity act, NotepadDbHelper ndb, long rowId, String[] fields, boolean chkOnly) {
		// A null from importFields skips the row, and chkOnly builds the values without inserting
		// them.
		ContentValues cv = BackupUtil.importFields(act, rowId, fields, columns(act));
		if (cv != null && !chkOnly)
			insertLocation(cv, act, ndb);
	}
}
