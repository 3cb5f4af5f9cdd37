/*
 * Reads and writes rows of the note table through NotepadDbHelper, taking the table and column
 * names from string resources. The list queries copy the same eight columns into a ContentValues
 * and pair it with the row id in a ColorRecord, and getNoteValues does the same for one id.
 * exportNotes turns each note into a tagged, Base64-encoded text record, and importNote parses
 * such lines back and inserts them, so tag numbers and value types must change on both sides
 * together. deleteNote cancels the reminder alarm and clears rows in other tables before removing
 * the note row.
 */
package app.backup2;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.notepad.free.R;
import gmin.app.notepad.free.rmd.ReminderService;
import gmin.app.notepad.free.wdg.MyAppWidgetProvider;

import java.util.ArrayList;

public class NoteDao {
	/**
	 * Name of the row id column, used by the queries and cursor reads here; deleteNote and
	 * updateNote write the same name inline as "_id = ?", so a rename has to reach both places.
	 */
	static String ID_COLUMN = "_id";

	/**
	 * Removes every row of the note table in one statement with no where clause; unlike deleteNote
	 * it makes no calls to cancel alarms or to clear the other tables that deleteNote cleans.
	 */
	public static boolean deleteAllNotes(Activity activity, NotepadDbHelper helper) {
		String tblName = activity.getResources().getString(R.string.tbl_note);
		int deletedRows = helper.getWritableDatabase().delete(tblName, null, null);
		// delete returns the number of rows removed and throws on failure, so any count, an empty
		// table's 0 included, means the table is now empty.
		return deletedRows >= 0 ? true : false;
	}

	/**
	 * Cancels the note's reminder, removes the rows tied to the note first and the note row last.
	 * The result is always true, even when no row had this id.
	 */
	public static boolean deleteNote(long idNoteToDel, Activity activity, DatabaseSetup ignored,
			NotepadDbHelper dbHelper) {
		final String tblName = activity.getResources().getString(R.string.tbl_note);
		String whereClause = "_id = ?";
		// The id is bound as text, for example 42 as "42", rather than spliced into the SQL.
		String[] whereArgs = { idNoteToDel + "" };

		// delete note - clean related items / resources
		ReminderService.cancelAlarm(activity, idNoteToDel);
		CuPhotoDao.deleteByCuIdWithFiles(idNoteToDel, activity, dbHelper);
		AudioNoteDao.deleteByNoteId(idNoteToDel, activity, dbHelper);

		LocationDb.deleteByNoteId(idNoteToDel, activity, dbHelper);
		ColorDao.deleteColorsForNote(idNoteToDel, activity, dbHelper);

		LocationBackup.deleteByNoteId(idNoteToDel, activity, dbHelper);
		PhotoBackup.deleteByNoteId(idNoteToDel, activity, dbHelper);

		// delete note itself
		dbHelper.getWritableDatabase().delete(tblName, whereClause, whereArgs);

		return true;
	}

	/**
	 * Builds one string per note. Example for note 7: header + dr + "7" + gt, then eight fields
	 * tagged "0".."7", each as lt + tag + gt + Base64(value) + nlt + tag + gt, then ndr. Returns
	 * null, not an empty list, when the table has no rows.
	 */
	public static ArrayList<String> exportNotes(Activity activity, NotepadDbHelper dbHelper) {
		ArrayList<String> backupItems = new ArrayList<String>();
		String tblName = activity.getResources().getString(R.string.tbl_note);
		String a3f = activity.getResources().getString(R.string.a3f);
		String[] columnsNote = { ID_COLUMN };
		String whereClauseNote = null;
		String[] whereArgsNote = null;
		String orderByNote = null;
		// Only the id column is fetched here; each note's fields come from a separate
		// getNoteValues query inside the loop, so an export of n notes runs n + 1 queries.
		Cursor cursor = dbHelper.getWritableDatabase().query(tblName, columnsNote, whereClauseNote,
				whereArgsNote, null, null, orderByNote, null);
		// These marker strings come from resources and frame every field; importNote builds its
		// tag prefixes from the same lt and gt resources, so changing them stops exports written
		// before the change from being read back.
		String lt = activity.getResources().getString(R.string.lt), nlt = activity.getResources()
				.getString(R.string.nlt), gt = activity.getResources().getString(R.string.gt), dr = activity
				.getResources().getString(R.string.dr), ndr = activity.getResources()
				.getString(R.string.ndr), ltt = activity.getResources().getString(R.string.ltt), nltt = activity
				.getResources().getString(R.string.nltt);
		String header = ltt + a3f + nltt;

		// With no rows, or a null cursor, the result is null instead of an empty list, so callers
		// must test for null.
		if (cursor != null && cursor.moveToFirst()) {
			int i = 0;
			do {
				Long idNoteBackup = new Long(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
				String noteRec = "", backupItem = header;

				// Record opening: the header (first note only), then dr, the id in decimal and gt;
				// importNote does not parse this part and takes the id as its idNote argument
				// instead.
				noteRec = noteRec + (backupItem + dr + idNoteBackup + gt);
				// getNoteValues returns an empty ContentValues, not null, when the id has no row.
				ContentValues cv = NoteDao.getNoteValues(idNoteBackup, activity, dbHelper);
				ColorRecord crec = new ColorRecord(idNoteBackup, cv);

				// Appending "" turns each value into text before encoding, so a null value becomes
				// the text null; importNote stores that text as is for tags 1 and 2, but for the
				// numeric tags it cannot be parsed and that note is not inserted.
				backupItem = "";
				// Tags 0–7 must stay in step with the prefixes that importNote checks.
				backupItem = backupItem
						+ lt
						+ ("0")
						+ gt
						+ (BackupUtil.encodeBase64(crec.getValues().getAsLong(
								activity.getResources().getString(R.string.tc_note_grpId))
								+ ""));
				backupItem = backupItem + nlt + ("0") + gt;
				noteRec += backupItem;

				backupItem = "";
				backupItem = backupItem
						+ lt
						+ ("1")
						+ gt
						+ (BackupUtil.encodeBase64(crec.getValues().getAsString(
								activity.getResources().getString(R.string.tc_note_title))
								+ ""));
				backupItem = backupItem + nlt + ("1") + gt;
				noteRec += backupItem;

				backupItem = "";
				backupItem = backupItem
						+ lt
						+ ("2")
						+ gt
						+ (BackupUtil.encodeBase64(crec.getValues().getAsString(
								activity.getResources().getString(R.string.tc_note_desc))
								+ ""));
				backupItem = backupItem + nlt + ("2") + gt;
				noteRec += backupItem;

				// Tags 3 and 6 are read as Integer, tags 0, 4, 5 and 7 as Long and tags 1 and 2 as
				// String; importNote parses each tag back to the same type.
				backupItem = "";
				backupItem = backupItem
						+ lt
						+ ("3")
						+ gt
						+ (BackupUtil.encodeBase64(crec.getValues().getAsInteger(
								activity.getResources().getString(R.string.tc_note_task_status))
								+ ""));
				backupItem = backupItem + nlt + ("3") + gt;
				noteRec += backupItem;

				backupItem = "";
				backupItem = backupItem
						+ lt
						+ ("4")
						+ gt
						+ (BackupUtil.encodeBase64(crec.getValues().getAsLong(
								activity.getResources().getString(R.string.tc_note_due_ts))
								+ ""));
				backupItem = backupItem + nlt + ("4") + gt;
				noteRec += backupItem;

				backupItem = "";
				backupItem = backupItem
						+ lt
						+ ("5")
						+ gt
						+ (BackupUtil.encodeBase64(crec.getValues().getAsLong(
								activity.getResources().getString(R.string.tc_note_done_ts))
								+ ""));
				backupItem = backupItem + nlt + ("5") + gt;
				noteRec += backupItem;

				backupItem = "";
				backupItem = backupItem
						+ lt
						+ ("6")
						+ gt
						+ (BackupUtil.encodeBase64(crec.getValues().getAsInteger(
								activity.getResources().getString(R.string.tc_todo_list_pos))
								+ ""));
				backupItem = backupItem + nlt + ("6") + gt;
				noteRec += backupItem;

				backupItem = "";
				backupItem = backupItem
						+ lt
						+ ("7")
						+ gt
						+ (BackupUtil.encodeBase64(crec.getValues().getAsLong(
								activity.getResources().getString(R.string.tc_note_rmd_ts))
								+ ""));
				backupItem = backupItem + nlt + ("7") + gt;
				noteRec += backupItem;

				// ndr closes the record, so one list element holds one whole note.
				noteRec = noteRec + ndr;

				// Adding at index i always appends, because i equals the list size on each pass.
				backupItems.add(i++, noteRec);
				// the header only precedes the first record
				header = "";
			} while (cursor.moveToNext());
		} else {
			backupItems = null;
		}
		if (cursor != null) {
			cursor.close();
		}
		return backupItems;

	}

	/**
	 * Returns notes whose due value lies between tsFrom and tsTil, both ends included, plus every
	 * note whose due value is -9999, or null when nothing matches.
	 */
	public static ArrayList<ColorRecord> getNotesDueBetween(long tsFrom, long tsTil,
			Context context, NotepadDbHelper dbHelper) {
		ArrayList<ColorRecord> noteList = null;
		String tblName = context.getResources().getString(R.string.tbl_note);
		String[] columnsNote = { "*" };
		// SQL binds AND tighter than OR, so this reads as (due >= tsFrom AND due <= tsTil) OR due
		// = -9999. Example with tsFrom 100 and tsTil 200: dues 100 and 200 match, 201 does not,
		// and -9999 matches whatever the range.
		String whereClauseNote = context.getResources().getString(R.string.tc_note_due_ts)
				+ " >= ? AND " + context.getResources().getString(R.string.tc_note_due_ts)
				+ " <= ?" + " OR " + context.getResources().getString(R.string.tc_note_due_ts)
				+ " = ?";
		String[] whereArgsNote = { tsFrom + "", tsTil + "", "-9999" };
		String orderByNote = context.getResources().getString(R.string.tc_note_due_ts)
				+ " ASC, " + context.getResources().getString(R.string.tc_todo_list_pos) + " ASC";
		Cursor cursor = dbHelper.getWritableDatabase().query(tblName, columnsNote, whereClauseNote,
				whereArgsNote, null, null, orderByNote, null);
		// The list is created only once a row exists, so an empty result comes back as null,
		// unlike getNotesByGroup.
		if (cursor != null && cursor.moveToFirst()) {
			noteList = new ArrayList<ColorRecord>();
			int i = 0;
			do {
				Long idNote = new Long(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
				// The same eight columns, keys and cursor types are copied in getNoteValues,
				// getNotesByGroup, getReminderNotes and getDoneNotesWithoutDueDate, so a new note
				// column has to be added to each copy.
				ContentValues cv = new ContentValues();
				cv.put(context.getResources().getString(R.string.tc_note_grpId), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_grpId))));
				cv.put(context.getResources().getString(R.string.tc_note_title), cursor
						.getString(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_title))));
				cv.put(context.getResources().getString(R.string.tc_note_desc), cursor
						.getString(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_desc))));
				cv.put(context.getResources().getString(R.string.tc_note_task_status), cursor
						.getInt(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_task_status))));
				cv.put(context.getResources().getString(R.string.tc_note_due_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_due_ts))));
				cv.put(context.getResources().getString(R.string.tc_note_done_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_done_ts))));
				cv.put(context.getResources().getString(R.string.tc_note_rmd_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_rmd_ts))));
				cv.put(context.getResources().getString(R.string.tc_todo_list_pos), cursor
						.getInt(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_todo_list_pos))));
				ColorRecord crec = new ColorRecord(idNote, cv);
				noteList.add(i++, crec);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return noteList;
	}

	/**
	 * Loads one note's eight columns by _id into a fresh ContentValues that does not include the
	 * id itself; when no row matches, the result is empty rather than null.
	 */
	public static ContentValues getNoteValues(long noteId, Context context,
			NotepadDbHelper dbHelper) {
		ContentValues noteValues = new ContentValues();
		String tblName = context.getResources().getString(R.string.tbl_note);
		String[] columnsNote = { "*" };
		String whereClauseNote = ID_COLUMN + " = ?";
		String[] whereArgsNote = { noteId + "" };
		String orderByNote = null;
		Cursor cursor = dbHelper.getWritableDatabase().query(tblName, columnsNote, whereClauseNote,
				whereArgsNote, null, null, orderByNote, null);

		if (cursor != null && cursor.moveToFirst()) {
			noteValues.put(context.getResources().getString(R.string.tc_note_grpId), cursor
					.getLong(cursor.getColumnIndex(context.getResources().getString(
							R.string.tc_note_grpId))));
			noteValues.put(context.getResources().getString(R.string.tc_note_title), cursor
					.getString(cursor.getColumnIndex(context.getResources().getString(
							R.string.tc_note_title))));
			noteValues.put(context.getResources().getString(R.string.tc_note_desc), cursor
					.getString(cursor.getColumnIndex(context.getResources().getString(
							R.string.tc_note_desc))));
			noteValues.put(context.getResources().getString(R.string.tc_note_task_status), cursor
					.getInt(cursor.getColumnIndex(context.getResources().getString(
							R.string.tc_note_task_status))));
			noteValues
					.put(context.getResources().getString(R.string.tc_note_due_ts), cursor
							.getLong(cursor.getColumnIndex(context.getResources().getString(
									R.string.tc_note_due_ts))));
			noteValues.put(context.getResources().getString(R.string.tc_note_done_ts), cursor
					.getLong(cursor.getColumnIndex(context.getResources().getString(
							R.string.tc_note_done_ts))));
			noteValues
					.put(context.getResources().getString(R.string.tc_note_rmd_ts), cursor
							.getLong(cursor.getColumnIndex(context.getResources().getString(
									R.string.tc_note_rmd_ts))));
			noteValues.put(context.getResources().getString(R.string.tc_todo_list_pos), cursor
					.getInt(cursor.getColumnIndex(context.getResources().getString(
							R.string.tc_todo_list_pos))));
		}
		if (cursor != null) {
			cursor.close();
		}
		return noteValues;
	}

	public static int getMaxTodoListPos(Context context, NotepadDbHelper dbHelper) {
		// Starting at 0 means negative positions never win: positions -1, 3 and 2 give 3, while
		// rows holding only -1 give 0.
		int maxPos = 0;
		String tblName = context.getResources().getString(R.string.tbl_note);
		String[] columnsNote = { context.getResources().getString(R.string.tc_todo_list_pos) };
		String whereClauseNote = context.getResources().getString(R.string.tc_note_due_ts)
				+ " = ?";
		String[] whereArgsNote = { "-9999" };
		String orderByNote = null;
		Cursor cursor = dbHelper.getWritableDatabase().query(tblName, columnsNote, whereClauseNote,
				whereArgsNote, null, null, orderByNote, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				if (maxPos < cursor.getInt(cursor.getColumnIndex(context.getResources().getString(
						R.string.tc_todo_list_pos))))
					maxPos = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(
							R.string.tc_todo_list_pos)));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return maxPos;
	}

	/**
	 * The returned list is never null: no matching row gives an empty list.
	 */
	public static ArrayList<ColorRecord> getNotesByGroup(long grpId, Context context,
			NotepadDbHelper dbHelper) {
		ArrayList<ColorRecord> noteList = new ArrayList<ColorRecord>();
		String tblName = context.getResources().getString(R.string.tbl_note);
		String[] columnsNote = { "*" };
		String whereClauseNote = context.getResources().getString(R.string.tc_note_grpId) + " = ?";
		String[] whereArgsNote = { grpId + "" };
		String orderByNote = context.getResources().getString(R.string.tc_note_grpId)
				+ ","
				+ context.getResources().getString(R.string.tc_note_due_ts)
				+ ","
				+ context.getResources().getString(R.string.tc_todo_list_pos)
				+ ","
				+ context.getResources().getString(R.string.tc_note_title) + " COLLATE NOCASE";

		// -9999 selects the notes of all groups
		if (grpId == -9999) {
			// With no where clause and no arguments every row is returned, still sorted with group
			// id as the first key.
			whereClauseNote = null;
			whereArgsNote = null;
		}
		Cursor cursor = dbHelper.getWritableDatabase().query(tblName, columnsNote, whereClauseNote,
				whereArgsNote, null, null, orderByNote, null);
		if (cursor != null && cursor.moveToFirst()) {
			int i = 0;
			do {
				Long idNote = new Long(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));

				ContentValues cv = new ContentValues();
				cv.put(context.getResources().getString(R.string.tc_note_grpId), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_grpId))));
				cv.put(context.getResources().getString(R.string.tc_note_title), cursor
						.getString(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_title))));
				cv.put(context.getResources().getString(R.string.tc_note_desc), cursor
						.getString(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_desc))));
				cv.put(context.getResources().getString(R.string.tc_note_task_status), cursor
						.getInt(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_task_status))));
				cv.put(context.getResources().getString(R.string.tc_note_due_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_due_ts))));
				cv.put(context.getResources().getString(R.string.tc_note_done_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_done_ts))));
				cv.put(context.getResources().getString(R.string.tc_note_rmd_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_rmd_ts))));
				cv.put(context.getResources().getString(R.string.tc_todo_list_pos), cursor
						.getInt(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_todo_list_pos))));
				ColorRecord crec = new ColorRecord(idNote, cv);
				noteList.add(i++, crec);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return noteList;
	}

	/**
	 * Returns notes whose done value is -1 and whose reminder value is above -1, earliest reminder
	 * first, or null when none match.
	 */
	public static ArrayList<ColorRecord> getReminderNotes(Context context, NotepadDbHelper dbHelper) {
		ArrayList<ColorRecord> noteList = null;
		String tblName = context.getResources().getString(R.string.tbl_note);
		String[] columnsNote = { "*" };
		String whereClauseNote = context.getResources().getString(R.string.tc_note_done_ts)
				+ " = ? AND "
				+ context.getResources().getString(R.string.tc_note_rmd_ts) + " > ?";
		String[] whereArgsNote = { "-1", "-1" };
		String orderByNote = context.getResources().getString(R.string.tc_note_rmd_ts) + " ASC";
		Cursor cursor = dbHelper.getWritableDatabase().query(tblName, columnsNote, whereClauseNote,
				whereArgsNote, null, null, orderByNote, null);
		// As in getNotesDueBetween, the list exists only when a row does, so callers get null
		// rather than an empty list.
		if (cursor != null && cursor.moveToFirst()) {
			noteList = new ArrayList<ColorRecord>();
			int i = 0;
			do {
				Long idNote = new Long(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
				ContentValues cv = new ContentValues();
				cv.put(context.getResources().getString(R.string.tc_note_grpId), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_grpId))));
				cv.put(context.getResources().getString(R.string.tc_note_title), cursor
						.getString(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_title))));
				cv.put(context.getResources().getString(R.string.tc_note_desc), cursor
						.getString(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_desc))));
				cv.put(context.getResources().getString(R.string.tc_note_task_status), cursor
						.getInt(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_task_status))));
				cv.put(context.getResources().getString(R.string.tc_note_due_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_due_ts))));
				cv.put(context.getResources().getString(R.string.tc_note_done_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_done_ts))));
				cv.put(context.getResources().getString(R.string.tc_note_rmd_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_rmd_ts))));
				cv.put(context.getResources().getString(R.string.tc_todo_list_pos), cursor
						.getInt(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_todo_list_pos))));
				ColorRecord crec = new ColorRecord(idNote, cv);
				noteList.add(i++, crec);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return noteList;
	}

	public static ArrayList<ColorRecord> getDoneNotesWithoutDueDate(Context context,
			NotepadDbHelper dbHelper) {
		ArrayList<ColorRecord> noteList = new ArrayList<ColorRecord>();
		String tblName = context.getResources().getString(R.string.tbl_note);
		String[] columnsNote = { "*" };
		String whereClauseNote = context.getResources().getString(R.string.tc_note_done_ts)
				+ " = ? AND "
				+ context.getResources().getString(R.string.tc_note_due_ts) + " = ?";
		String[] whereArgsNote = { "-1", "-9999" };
		String orderByNote = context.getResources().getString(R.string.tc_todo_list_pos) + " ASC";
		Cursor cursor = dbHelper.getWritableDatabase().query(tblName, columnsNote, whereClauseNote,
				whereArgsNote, null, null, orderByNote, null);
		if (cursor != null && cursor.moveToFirst()) {
			int i = 0;
			do {
				Long idNote = new Long(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
				ContentValues cv = new ContentValues();
				cv.put(context.getResources().getString(R.string.tc_note_grpId), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_grpId))));
				cv.put(context.getResources().getString(R.string.tc_note_title), cursor
						.getString(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_title))));
				cv.put(context.getResources().getString(R.string.tc_note_desc), cursor
						.getString(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_desc))));
				cv.put(context.getResources().getString(R.string.tc_note_task_status), cursor
						.getInt(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_task_status))));
				cv.put(context.getResources().getString(R.string.tc_note_due_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_due_ts))));
				cv.put(context.getResources().getString(R.string.tc_note_done_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_done_ts))));
				cv.put(context.getResources().getString(R.string.tc_note_rmd_ts), cursor
						.getLong(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_note_rmd_ts))));
				cv.put(context.getResources().getString(R.string.tc_todo_list_pos), cursor
						.getInt(cursor.getColumnIndex(context.getResources().getString(
								R.string.tc_todo_list_pos))));
				ColorRecord crec = new ColorRecord(idNote, cv);
				noteList.add(i++, crec);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return noteList;
	}

	/**
	 * Inserts the values as given and returns the new row id; insertOrThrow raises an SQLException
	 * instead of returning -1 when the insert fails.
	 */
	public static long insertNote(ContentValues cvsOfNote, Activity activity,
			NotepadDbHelper dbHelper) {
		String tblName = activity.getResources().getString(R.string.tbl_note);
		long insertedId = dbHelper.getWritableDatabase().insertOrThrow(tblName, null, cvsOfNote);
		return insertedId;
	}

	/**
	 * Rebuilds one note from tagged lines written by exportNotes and inserts it under the given
	 * id. Lines with an unknown tag are skipped.
	 */
	public static void importNote(Activity activity, NotepadDbHelper mDbHelper, long idNote,
			String[] changesToAdd, boolean checkOnly) {
		// Collects the parsed fields; it becomes null if any step in the try block throws, and
		// null means no insert.
		ContentValues nCvs = new ContentValues();

		String lt = activity.getResources().getString(R.string.lt), gt = activity.getResources()
				.getString(R.string.gt);

		try {
			// Storing the id in the values makes the inserted row carry idNote in its _id column.
			nCvs.put(ID_COLUMN, idNote);
			// A null array throws here, inside the try, so nothing is inserted. A repeated tag
			// overwrites the earlier value because ContentValues.put replaces by key, and a
			// missing tag just leaves that column out of the insert.
			for (String chg : changesToAdd) {
				// The payload is everything after the first > character of the line, decoded from
				// Base64; numeric tags then parse that text, so a value such as null or abc throws
				// NumberFormatException and drops the whole note.
				if (chg.startsWith(lt + ("0") + gt)) {
					// tc_note_grpId
					String subInfo = chg.substring(chg.indexOf(">") + 1, chg.length());
					nCvs.put(activity.getResources().getString(R.string.tc_note_grpId),
							new Long(BackupUtil.decodeBase64(subInfo)));
				} else if (chg.startsWith(lt + ("1") + gt)) {
					// tc_note_title
					String subInfo = chg.substring(chg.indexOf(">") + 1, chg.length());
					nCvs.put(activity.getResources().getString(R.string.tc_note_title),
							BackupUtil.decodeBase64(subInfo));
				} else if (chg.startsWith(lt + ("2") + gt)) {
					// tc_note_desc
					String subInfo = chg.substring(chg.indexOf(">") + 1, chg.length());
					nCvs.put(activity.getResources().getString(R.string.tc_note_desc),
							BackupUtil.decodeBase64(subInfo));
				} else if (chg.startsWith(lt + ("3") + gt)) {
					// tc_note_task_status
					String subInfo = chg.substring(chg.indexOf(">") + 1, chg.length());
					// Tags 3 and 6 parse as Integer, matching the getAsInteger reads in
					// exportNotes, so a number outside int range fails and drops the note.
					nCvs.put(activity.getResources().getString(R.string.tc_note_task_status),
							new Integer(BackupUtil.decodeBase64(subInfo)));
				} else if (chg.startsWith(lt + ("4") + gt)) {
					// tc_note_due_ts
					String subInfo = chg.substring(chg.indexOf(">") + 1, chg.length());
					nCvs.put(activity.getResources().getString(R.string.tc_note_due_ts),
							new Long(BackupUtil.decodeBase64(subInfo)));
				} else if (chg.startsWith(lt + ("5") + gt)) {
					// tc_note_done_ts
					String subInfo = chg.substring(chg.indexOf(">") + 1, chg.length());
					nCvs.put(activity.getResources().getString(R.string.tc_note_done_ts),
							new Long(BackupUtil.decodeBase64(subInfo)));
				} else if (chg.startsWith(lt + ("6") + gt)) {
					// tc_todo_list_pos
					String subInfo = chg.substring(chg.indexOf(">") + 1, chg.length());
					nCvs.put(activity.getResources().getString(R.string.tc_todo_list_pos),
							new Integer(BackupUtil.decodeBase64(subInfo)));
				} else if (chg.startsWith(lt + ("7") + gt)) {
					// tc_note_rmd_ts
					String subInfo = chg.substring(chg.indexOf(">") + 1, chg.length());
					nCvs.put(activity.getResources().getString(R.string.tc_note_rmd_ts),
							new Long(BackupUtil.decodeBase64(subInfo)));
				}
			}
		} catch (Exception e) {
			// Any exception raised while parsing ends the loop and leaves nothing to insert; the
			// error itself is not passed on.
			nCvs = null;
		}

		// Insert errors are raised outside the try block and reach the caller. A check-only run
		// (checkOnly) inserts nothing.
		if (nCvs != null && !checkOnly) {
			insertNote(nCvs, activity, mDbHelper);
		}
	}

	public static void renumberTodoListPos(Context context, NotepadDbHelper dbHelper) {
		String tblName = context.getResources().getString(R.string.tbl_note);
		String[] columnsNote = { context.getResources().getString(R.string.tc_todo_list_pos) };
		String whereClauseNote = context.getResources().getString(R.string.tc_note_due_ts)
				+ " = ? AND "
				+ context.getResources().getString(R.string.tc_todo_list_pos) + " = ?";
		String[] whereArgsNote = { "-9999", "-1" };
		String orderByNote = null;
		boolean hasPosCode = false;
		int curPos = 0;

		Cursor cursor = dbHelper.getWritableDatabase().query(tblName, columnsNote, whereClauseNote,
				whereArgsNote, null, null, orderByNote, null);

		// The first query only checks whether any such row exists; the id query below runs only in
		// that case.
		if (cursor != null && cursor.moveToFirst()) {
			hasPosCode = true;
		}
		if (cursor != null) {
			cursor.close();
		}

		if (hasPosCode) {
			columnsNote = new String[] { ID_COLUMN };
			cursor = dbHelper.getWritableDatabase().query(tblName, columnsNote, whereClauseNote,
					whereArgsNote, null, null, orderByNote, null);
			// One ContentValues is reused, and clear() on each pass makes sure only the position
			// column reaches updateNote.
			ContentValues cv = new ContentValues();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Long idNote = new Long(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
					// update with new result
					cv.clear();
					// Example: three matching rows receive positions 0, 1 and 2 in cursor order.
					cv.put(context.getResources().getString(R.string.tc_todo_list_pos), curPos);
					updateNote(idNote, cv, context, dbHelper);
					curPos++;
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Applies the given columns to the row with this id and returns true in every case, even when
	 * no row matched, because the count returned by update is not used.
	 */
	public static boolean updateNote(long idNote, ContentValues cvsOfNote, Context context,
			NotepadDbHelper dbHelper) {
		boolean jobDone = false;
		String tblName = context.getResources().getString(R.string.tbl_note);
		String whereClause = "_id = ?";
		String[] whereArgs = { idNote + "" };

		dbHelper.getWritableDatabase().update(tblName, cvsOfNote, whereClause, whereArgs);
		jobDone = true;
		return jobDone;
	}

	/**
	 * Finds every widget instance of MyAppWidgetProvider through the application context and marks
	 * its widget_listv collection as changed, which makes the platform call onDataSetChanged on
	 * that list's remote views factory so it reloads; with no widgets the id array is empty.
	 */
	public static void notifyWidgetDataChanged(Context context) {
		Context appContext = context.getApplicationContext();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(appContext,
				MyAppWidgetProvider.class));
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_listv);
	}

}
