package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.notepad.free.R;

import java.util.ArrayList;

/**
 * Static access to the note group table (tbl_note_grp). Table and column names come from string
 * resources.
 */
public class MeasRepository {
	static String idColumn = "_id";

	/**
	 * The data columns, in the order of the backup fields 0 and 1.
	 */
	private static String[] columns(Context ctx) {
		return new String[] { ctx.getString(R.string.tc_notegrp_name), ctx.getString(R.string.tc_notegrp_desc) };
	}

	/**
	 * Every group in _id order. Never returns null; no groups give an empty list.
	 */
	public static ArrayList<ColorRecord> getGroups(Context ctx, NotepadDbHelper ndb) {
		ArrayList<ColorRecord> rows = new ArrayList<ColorRecord>();
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.tbl_note_grp), null, null, null, null,
				null, null);
		while (c.moveToNext())
			rows.add(new ColorRecord(c.getLong(c.getColumnIndex(idColumn)), NotepadDbHelper.readRow(c, columns(ctx))));
		c.close();
		return rows;
	}

	public static ArrayList<ColorRecord> getAllGroups(Context ctx, NotepadDbHelper ndb) {
		return getGroups(ctx, ndb);
	}

	public static ArrayList<ColorRecord> loadGroups(Context ctx, NotepadDbHelper ndb) {
		return getGroups(ctx, ndb);
	}

	/**
	 * Returns null when no group has this id.
	 */
	public static ContentValues getGroupValues(long grpId, Context ctx, NotepadDbHelper ndb) {
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.tbl_note_grp), null, idColumn + " = ?",
				new String[] { "" + grpId }, null, null, null);
		ContentValues cv = c.moveToFirst() ? NotepadDbHelper.readRow(c, columns(ctx)) : null;
		c.close();
		return cv;
	}

	public static ContentValues loadGroupValues(long grpId, Context ctx, NotepadDbHelper ndb) {
		return getGroupValues(grpId, ctx, ndb);
	}

	public static ContentValues getNoteGroupValues(long grpId, Context ctx, NotepadDbHelper ndb) {
		return getGroupValues(grpId, ctx, ndb);
	}

	/**
	 * insertOrThrow throws instead of returning -1, for example when the given _id exists.
	 */
	public static long insertGroup(ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		return ndb.getWritableDatabase().insertOrThrow(ctx.getString(R.string.tbl_note_grp), null, cv);
	}

	public static boolean updateGroup(long grpId, ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().update(ctx.getString(R.string.tbl_note_grp), cv, idColumn + " = ?",
				new String[] { "" + grpId });
		return true;
	}

	/**
	 * Deletes each note of the group through NoteDao.deleteNote, with the rows and files tied to
	 * it, and then the group row.
	 */
	public static void deleteGroup(long grpId, Activity act, DatabaseSetup dbSetup, NotepadDbHelper ndb) {
		for (ColorRecord note : NoteDao.getNotesByGroup(grpId, act, ndb))
			NoteDao.deleteNote(note.getId(), act, dbSetup, ndb);
		ndb.getWritableDatabase().delete(act.getString(R.string.tbl_note_grp), idColumn + " = ?",
				new String[] { "" + grpId });
	}

	public static void deleteAll(Activity act, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(act.getString(R.string.tbl_note_grp), null, null);
	}

	public static ArrayList<String> exportAll(Activity act, NotepadDbHelper ndb) {
		return BackupUtil.exportTable(act, ndb, act.getString(R.string.tbl_note_grp), columns(act), R.string.a2f);
	}

	public static void importRow(Activity act, NotepadDbHelper ndb, long rowId, String[] fields, boolean chkOnly) {
		ContentValues cv = BackupUtil.importFields(act, rowId, fields, columns(act));
		if (cv != null && !chkOnly)
			insertGroup(cv, act, ndb);
	}
}
