/*
 * Reads and writes the rows that tie a note to its audio recordings, one SQLite table reached
 * through NotepadDbHelper, giving single rows as ContentValues without _id and lists as
 * ColorRecord objects that carry it. Many public methods are plain aliases that pass straight to
 * getAudio, loadRows, insertAudio, updateAudio or deleteAudio. Rows saved under parent id -1 stay
 * unattached until attachOrphans is called with a real note id. Backup goes through exportAll and
 * importRow, which share columns() for the field order.
 */
package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.notepad.free.R;

import java.util.ArrayList;

/**
 * Static access to the note-to-audio table (tbl_note2audio). The audio files themselves live in
 * the chosen storage folder under <noteId>/<fname>. Table and column names come from string
 * resources.
 */
public class AudioNoteDao {
	/**
	 * Key for every lookup, update and delete by row id; it is not in columns(), so readRow
	 * results never hold it and loadRows reads it separately.
	 */
	static String idColumn = "_id";

	/**
	 * The data columns, in the order of the backup fields 0 to 3.
	 */
	private static String[] columns(Context ctx) {
		// Names are resolved from resources on each call, and importRow maps backup fields by this
		// position, so reordering shifts which field lands in which column.
		return new String[] { ctx.getString(R.string.tc_note2audio_noteId), ctx.getString(R.string.tc_note2audio_fname),
				ctx.getString(R.string.tc_note2audio_title), ctx.getString(R.string.tc_note2audio_descr) };
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static ContentValues getAudio(long audioId, Context ctx, NotepadDbHelper ndb) {
		// The id is bound as text, so audioId 42 becomes the argument "42"; the writable handle is
		// used for reads as well.
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.tbl_note2audio), null,
				idColumn + " = ?", new String[] { "" + audioId }, null, null, null);
		// moveToFirst is false on an empty result, which yields the null; otherwise only the first
		// row is copied.
		ContentValues cv = c.moveToFirst() ? NotepadDbHelper.readRow(c, columns(ctx)) : null;
		// The values were already copied into ContentValues, so closing the cursor here does not
		// affect what is returned.
		c.close();
		return cv;
	}

	/**
	 * loadValues, getAudioNote and getValues all return exactly what getAudio returns.
	 */
	public static ContentValues loadValues(long audioId, Context ctx, NotepadDbHelper ndb) {
		return getAudio(audioId, ctx, ndb);
	}

	public static ContentValues getAudioNote(long audioId, Context ctx, NotepadDbHelper ndb) {
		return getAudio(audioId, ctx, ndb);
	}

	public static ContentValues getValues(long audioId, Context ctx, NotepadDbHelper ndb) {
		return getAudio(audioId, ctx, ndb);
	}

	/**
	 * Never returns null; a note without audio gives an empty list. -9999 loads the rows of all
	 * notes.
	 */
	public static ArrayList<ColorRecord> loadRows(long noteId, Context ctx, NotepadDbHelper ndb) {
		ArrayList<ColorRecord> rows = new ArrayList<ColorRecord>();
		String where = ctx.getString(R.string.tc_note2audio_noteId) + " = ?";
		String[] whArgs = { "" + noteId };
		// Nulling both the where clause and its arguments makes query return the whole table,
		// which is how the -9999 case works.
		if (noteId == -9999L) {
			where = null;
			whArgs = null;
		}
		Cursor c = ndb.getWritableDatabase().query(ctx.getString(R.string.tbl_note2audio), null, where, whArgs,
				null, null, null);
		// Each row's _id becomes the ColorRecord id and its data columns the values, in table
		// order.
		while (c.moveToNext())
			rows.add(new ColorRecord(c.getLong(c.getColumnIndex(idColumn)), NotepadDbHelper.readRow(c, columns(ctx))));
		c.close();
		return rows;
	}

	public static ArrayList<ColorRecord> getRecords(long noteId, Context ctx, NotepadDbHelper ndb) {
		return loadRows(noteId, ctx, ndb);
	}

	/**
	 * insertOrThrow throws instead of returning -1, for example when the given _id exists.
	 */
	public static long insertAudio(ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		return ndb.getWritableDatabase().insertOrThrow(ctx.getString(R.string.tbl_note2audio), null, cv);
	}

	public static long insert(ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		return insertAudio(cv, ctx, ndb);
	}

	/**
	 * The count of changed rows is not checked, so true comes back even when no row has audioId.
	 */
	public static boolean updateAudio(long audioId, ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().update(ctx.getString(R.string.tbl_note2audio), cv, idColumn + " = ?",
				new String[] { "" + audioId });
		return true;
	}

	public static boolean update(long audioId, ContentValues cv, Context ctx, NotepadDbHelper ndb) {
		return updateAudio(audioId, cv, ctx, ndb);
	}

	/**
	 * Only the table row goes; the audio file under the storage folder is not touched by this
	 * method.
	 */
	public static void deleteAudio(long audioId, Context ctx, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(ctx.getString(R.string.tbl_note2audio), idColumn + " = ?",
				new String[] { "" + audioId });
	}

	public static void deleteById(long audioId, Context ctx, NotepadDbHelper ndb) {
		deleteAudio(audioId, ctx, ndb);
	}

	/**
	 * One statement removes every audio row of the note; a note with none deletes nothing.
	 */
	public static void deleteByNoteId(long noteId, Context ctx, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(ctx.getString(R.string.tbl_note2audio),
				ctx.getString(R.string.tc_note2audio_noteId) + " = ?", new String[] { "" + noteId });
	}

	/**
	 * Moves every audio row whose parent note id is -1 to noteId.
	 */
	public static void attachOrphans(long noteId, Context ctx, NotepadDbHelper ndb) {
		ContentValues cv = new ContentValues();
		// Only the parent column is set, so the update leaves title, file name and description as
		// they were.
		cv.put(ctx.getString(R.string.tc_note2audio_noteId), noteId);
		ndb.getWritableDatabase().update(ctx.getString(R.string.tbl_note2audio), cv,
				ctx.getString(R.string.tc_note2audio_noteId) + " = ?", new String[] { "-1" });
	}

	public static void deleteAll(Activity act, NotepadDbHelper ndb) {
		ndb.getWritableDatabase().delete(act.getString(R.string.tbl_note2audio), null, null);
	}

	public static ArrayList<String> exportAll(Activity act, NotepadDbHelper ndb) {
		return BackupUtil.exportTable(act, ndb, act.getString(R.string.tbl_note2audio), columns(act), R.string.a15f);
	}

	public static void importRow(Activity act, NotepadDbHelper ndb, long rowId, String[] fields, boolean chkOnly) {
		// A null from importFields skips the row; with chkOnly set the values are still built but
		// nothing is inserted, and a failed insert throws out of this method.
		ContentValues cv = BackupUtil.importFields(act, rowId, fields, columns(act));
		if (cv != null && !chkOnly)
			insertAudio(cv, act, ndb);
	}
}
