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

	private static ContentValues readRow(Cursor c, Context ctx) {
		ContentValues cv = new ContentValues();
		for (String col : columns(ctx))
			cv.put(col, c.getString(c.getColumnIndex(col)));
		return cv;
	}

	/**
	 * Every group in _id order. Never returns null; no groups give an empty list.
	 */
	public static ArrayList<ColorRecord> getGroups(Context ctx, NotepadDbHelper ndb) {
		ArrayList<ColorRecord> rows = new ArrayList<ColorRecord>();
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.tbl_note_grp), null, null, null, null,
				null, null);
		while (c.moveToNext())
			rows.add(new ColorRecord(c.getLong(c.getColumnIndex(idColumn)), readRow(c, ctx)));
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
		ContentValues cv = c.moveToFirst() ? readRow(c, ctx) : null;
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

	/**
	 * One backup string per group: the section header before the first row only, then dr + _id +
	 * gt and fields 0 and 1 as lt + n + gt + Base64(value) + nlt + n + gt, then ndr. A null value is
	 * written as the text "null". Returns null when the table is empty.
	 */
	public static ArrayList<String> exportAll(Activity act, NotepadDbHelper ndb) {
		ArrayList<String> lines = new ArrayList<String>();
		String lt = act.getString(R.string.lt), nlt = act.getString(R.string.nlt), gt = act.getString(R.string.gt),
				dr = act.getString(R.string.dr), ndr = act.getString(R.string.ndr);
		String header = act.getString(R.string.ltt) + act.getString(R.string.a2f) + act.getString(R.string.nltt);
		String[] cols = columns(act);
		for (ColorRecord rec : getGroups(act, ndb)) {
			String line = header + dr + rec.getId() + gt;
			header = "";
			for (int f = 0; f < cols.length; f++)
				line += lt + f + gt + BackupUtil.encodeBase64("" + rec.getValues().get(cols[f])) + nlt + f + gt;
			lines.add(line + ndr);
		}
		return lines.isEmpty() ? null : lines;
	}

	/**
	 * Rebuilds one exported group under its old _id. A field that fails to decode drops the row;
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
			insertGroup(cv, act, ndb);
	}
}
