package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.notepad.free.R;

import java.util.ArrayList;

/**
 * Static access to the text item table (db_tbl_textitem: OCR, QR and typed text), despite the
 * class name. Table and column names come from string resources.
 */
public class PhotoBackup {
	static String idColumn = "_id";

	/**
	 * The data columns, in the order of the backup fields 0 to 3.
	 */
	private static String[] columns(Context ctx) {
		return new String[] { ctx.getString(R.string.tc_text_parent_noteId), ctx.getString(R.string.tc_text_src_type),
				ctx.getString(R.string.tc_text_name), ctx.getString(R.string.tc_text_content) };
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static ContentValues load(long itemId, Context ctx, NotepadDbHelper ndb) {
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.db_tbl_textitem), null,
				idColumn + " = ?", new String[] { "" + itemId }, null, null, null);
		ContentValues cv = c.moveToFirst() ? NotepadDbHelper.readRow(c, columns(ctx)) : null;
		c.close();
		return cv;
	}

	/**
	 * Never returns null; a note without text items gives an empty list.
	 */
	public static ArrayList<ColorRecord> loadRows(long noteId, Context ctx, NotepadDbHelper ndb) {
		ArrayList<ColorRecord> rows = new ArrayList<ColorRecord>();
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.db_tbl_textitem), null,
				ctx.getString(R.string.tc_text_parent_noteId) + " = ?", new String[] { "" + noteId }, null, null, null);
		while (c.moveToNext())
			rows.add(new ColorRecord(c.getLong(c.getColumnIndex(idColumn)), NotepadDbHelper.readRow(c, columns(ctx))));
		c.close();
		return rows;
	}

	/**
	 * insertOrThrow throws instead of returning -1, for example when the given _id exists.
	 */
	public static long insert(ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		return ndb.getWritableDatabase().insertOrThrow(ctx.getString(R.string.db_tbl_textitem), null, cv);
	}

	public static boolean update(long itemId, ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().update(ctx.getString(R.string.db_tbl_textitem), cv, idColumn + " = ?",
				new String[] { "" + itemId });
		return true;
	}

	public static void delete(long itemId, Context ctx, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_textitem), idColumn + " = ?",
				new String[] { "" + itemId });
	}

	public static void deleteByNoteId(long noteId, Context ctx, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_textitem),
				ctx.getString(R.string.tc_text_parent_noteId) + " = ?", new String[] { "" + noteId });
	}

	/**
	 * Moves every text item whose parent note id is -1 to noteId.
	 */
	public static void attachOrphans(long noteId, Context ctx, NotepadDbHelper ndb) {
		ContentValues cv = new ContentValues();
		cv.put(ctx.getString(R.string.tc_text_parent_noteId), noteId);
		ndb.getWritableDatabase().update(ctx.getString(R.string.db_tbl_textitem), cv,
				ctx.getString(R.string.tc_text_parent_noteId) + " = ?", new String[] { "-1" });
	}

	public static void deleteAll(Activity act, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(act.getString(R.string.db_tbl_textitem), null, null);
	}

	public static ArrayList<String> exportAll(Activity act, NotepadDbHelper ndb) {
		return BackupUtil.exportTable(act, ndb, act.getString(R.string.db_tbl_textitem), columns(act), R.string.a21f);
	}

	public static void importRow(Activity act, NotepadDbHelper ndb, long rowId, String[] fields, boolean chkOnly) {
		ContentValues cv = BackupUtil.importFields(act, rowId, fields, columns(act));
		if (cv != null && !chkOnly)
			insert(cv, act, ndb);
	}
}
