/*
 * Reads, writes, exports and imports rows of the color table through NotepadDbHelper, with table
 * and column names taken from string resources. exportColors turns each row into a tagged text
 * record by reading it back with getColor. importColors parses the matching tagged fields into
 * ContentValues and inserts them with insertColor. Rows link to a note through the parent note id
 * column: deleteColorsForNote and getColorsForNote select by it, and adoptOrphanColors moves rows
 * whose parent is -1 onto a given note.
 */
package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import gmin.app.notepad.free.R;

import java.util.ArrayList;

public class ColorDao {
	/**
	 * Primary key column name used by the id queries, the inserted values and the export and
	 * import id handling here.
	 */
	static String idColumn = BaseColumns._ID;

	public static boolean deleteAllColors(Activity act, NotepadDbHelper ndb) {
		String tableName = act.getResources().getString(R.string.db_tbl_color);
		SQLiteDatabase db = ndb.getWritableDatabase();

		// delete returns the number of rows removed and throws on failure, so any count, an empty
		// table's 0 included, means the table is now empty.
		return db.delete(tableName, null, null) >= 0;
	}

	/**
	 * Returns true whatever the delete count, including when the note had no colors.
	 */
	public static boolean deleteColorsForNote(long noteId, Context ctxt, NotepadDbHelper ndb) {
		String tableName = ctxt.getResources().getString(R.string.db_tbl_color);
		SQLiteDatabase db = ndb.getWritableDatabase();

		String whereClause = ctxt.getResources().getString(R.string.tc_color_parent_noteId) + " = ?";
		String[] whArgs = new String[1];
		// noteId is bound as a selection argument, so it reaches SQLite as a parameter and is not
		// spliced into the SQL text.
		whArgs[0] = "" + noteId;

		db.delete(tableName, whereClause, whArgs);

		return true;
	}

	/**
	 * Returns true even when no row had this id.
	 */
	public static boolean deleteColor(long colorId, Context ctxt, NotepadDbHelper ndb) {
		String tableName = ctxt.getResources().getString(R.string.db_tbl_color);
		SQLiteDatabase db = ndb.getWritableDatabase();

		String whereClause = BaseColumns._ID + " = ?";
		String[] whArgs = new String[1];
		whArgs[0] = "" + colorId;
		db.delete(tableName, whereClause, whArgs);
		return true;
	}

	/**
	 * Returns one string per color row, or null when the table is empty or the query gave no
	 * cursor. Each record is recSeparator_Open, the row id and the close tag, then six fields
	 * numbered 0 to 5 (parent note id, name, description, hue, subhue, brightness). Each field is
	 * written as open tag, index and close tag, then the encoded value, then the second closing
	 * form, index and close tag. recSeparator_Close ends the record.
	 */
	public static ArrayList<String> exportColors(Activity act, NotepadDbHelper ndb) {
		ArrayList<String> rtrn = new ArrayList<String>();
		Cursor cursor;

		String tableName;
		String[] columnsToSelect;
		String whereClause;
		String[] whArgs;
		String orderByStatemnt;

		String dataSeparator_Open, dataSeparator_Close, dataSeparator_Close2, recSeparator_Open,
				recSeparator_Close, dataRecSeparator;
		String dataOpen;

		tableName = act.getResources().getString(R.string.db_tbl_color);

		// Only the id is selected here; the full row is fetched for each id through getColor
		// below.
		columnsToSelect = new String[1];
		int cs_counter = 0;
		columnsToSelect[cs_counter++] = idColumn;
		whereClause = null;
		whArgs = null;
		orderByStatemnt = null;

		cursor = ndb.getReadableDatabase().query(tableName, columnsToSelect, whereClause, whArgs, null, null, orderByStatemnt, null);

		int i = 0;

		dataSeparator_Open = act.getResources().getString(R.string.lt);
		dataSeparator_Close = act.getResources().getString(R.string.nlt);
		dataSeparator_Close2 = act.getResources().getString(R.string.gt);
		recSeparator_Open = act.getResources().getString(R.string.dr);
		recSeparator_Close = act.getResources().getString(R.string.ndr);
		dataRecSeparator = act.getResources().getString(R.string.ltt)
				+ act.getResources().getString(R.string.a19f)
				+ act.getResources().getString(R.string.nltt);

		String recData;
		// the data header precedes only the first record
		dataOpen = dataRecSeparator;
		if (null != cursor && cursor.moveToFirst()) {
			Long obj_id;
			while (true) {
				obj_id = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));
				recData = dataOpen;
				recData = recData + recSeparator_Open + obj_id + dataSeparator_Close2;
				// This costs one extra query per row. ColorRecord wraps the id and values, and the
				// fields are read back through getValues.
				ContentValues objCV = getColor(obj_id, act, ndb);
				ColorRecord objCR = new ColorRecord(obj_id, objCV);
				// String concatenation turns each typed value into text before
				// BackupUtil.encodeField. importColors parses fields 0 and 3 to 5 back into
				// numbers.
				recData = recData + dataSeparator_Open + "" + 0 + dataSeparator_Close2 +
						BackupUtil.encodeField("" + objCR.getValues().getAsLong(act.getResources().getString(R.string.tc_color_parent_noteId))) +
						dataSeparator_Close + "" + 0 + dataSeparator_Close2;

				recData = recData + dataSeparator_Open + "" + 1 + dataSeparator_Close2 +
						BackupUtil.encodeField("" + objCR.getValues().getAsString(act.getResources().getString(R.string.tc_color_name))) +
						dataSeparator_Close + "" + 1 + dataSeparator_Close2;

				recData = recData + dataSeparator_Open + "" + 2 + dataSeparator_Close2 +
						BackupUtil.encodeField("" + objCR.getValues().getAsString(act.getResources().getString(R.string.tc_color_desc))) +
						dataSeparator_Close + "" + 2 + dataSeparator_Close2;

				recData = recData + dataSeparator_Open + "" + 3 + dataSeparator_Close2 +
						BackupUtil.encodeField("" + objCR.getValues().getAsInteger(act.getResources().getString(R.string.tc_color_hue_color))) +
						dataSeparator_Close + "" + 3 + dataSeparator_Close2;

				recData = recData + dataSeparator_Open + "" + 4 + dataSeparator_Close2 +
						BackupUtil.encodeField("" + objCR.getValues().getAsInteger(act.getResources().getString(R.string.tc_color_subhue_color))) +
						dataSeparator_Close + "" + 4 + dataSeparator_Close2;

				recData = recData + dataSeparator_Open + "" + 5 + dataSeparator_Close2 +
						BackupUtil.encodeField("" + objCR.getValues().getAsInteger(act.getResources().getString(R.string.tc_color_brigh_color))) +
						dataSeparator_Close + "" + 5 + dataSeparator_Close2;

				recData += recSeparator_Close;

				// i always equals the current list size, so add(i, ...) appends.
				rtrn.add(i, recData);

				if (!cursor.moveToNext())
					break;
				i++;
				dataOpen = "";
			}
		} else
			rtrn = null;

		if (null != cursor)
			cursor.close();

		return rtrn;
	}

	/**
	 * Returns every color row of one note as ColorRecords, or an empty list when there are none.
	 * Unlike getColor, each values set here also carries the _ID.
	 */
	public static ArrayList<ColorRecord> getColorsForNote(long noteId, Context ctxt, NotepadDbHelper ndb) {
		ArrayList<ColorRecord> rtrn = new ArrayList<ColorRecord>();
		ColorRecord rec;

		String tableName = ctxt.getResources().getString(R.string.db_tbl_color);
		String[] columnsToSelect;
		columnsToSelect = new String[1];
		columnsToSelect[0] = "*";
		// SQLite accepts == as equality, so this matches the same rows as "= ?".
		String whereClause = ctxt.getResources().getString(R.string.tc_color_parent_noteId) + " == ?";
		String[] whArgs = new String[1];
		whArgs[0] = "" + noteId;

		Cursor cursor = ndb.getWritableDatabase().query(tableName,
				columnsToSelect,
				whereClause,
				whArgs, null, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				ContentValues tmpRec = new ContentValues();
				Long nColorId = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));
				tmpRec.put(idColumn, nColorId);

				tmpRec.put(ctxt.getResources().getString(R.string.tc_color_parent_noteId), cursor.getLong(cursor.getColumnIndex(ctxt
						.getResources().getString(R.string.tc_color_parent_noteId))));
				tmpRec.put(ctxt.getResources().getString(R.string.tc_color_name), cursor.getString(cursor.getColumnIndex(ctxt
						.getResources().getString(R.string.tc_color_name))));
				tmpRec.put(ctxt.getResources().getString(R.string.tc_color_desc), cursor.getString(cursor.getColumnIndex(ctxt
						.getResources().getString(R.string.tc_color_desc))));
				tmpRec.put(ctxt.getResources().getString(R.string.tc_color_hue_color), cursor.getInt(cursor.getColumnIndex(ctxt
						.getResources().getString(R.string.tc_color_hue_color))));
				tmpRec.put(ctxt.getResources().getString(R.string.tc_color_subhue_color), cursor.getInt(cursor.getColumnIndex(ctxt
						.getResources().getString(R.string.tc_color_subhue_color))));
				tmpRec.put(ctxt.getResources().getString(R.string.tc_color_brigh_color), cursor.getInt(cursor.getColumnIndex(ctxt
						.getResources().getString(R.string.tc_color_brigh_color))));

				rec = new ColorRecord(nColorId, tmpRec);
				rtrn.add(rec);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return rtrn;

	}

	/**
	 * Returns the six data columns of one color without its _ID, or null when no row has that id.
	 */
	public static ContentValues getColor(long colorId, Context ctxt, NotepadDbHelper ndb) {
		ContentValues rtrn = new ContentValues();

		String tableName = ctxt.getResources().getString(R.string.db_tbl_color);
		String[] columnsToSelect;
		columnsToSelect = new String[1];
		columnsToSelect[0] = "*";
		String whereClause = idColumn + " = ?";
		String[] whArgs = new String[1];
		whArgs[0] = "" + colorId;

		Cursor cursor = ndb.getWritableDatabase().query(tableName,
				columnsToSelect,
				whereClause,
				whArgs, null, null, null, null);

		if (cursor.moveToFirst()) {
			rtrn.put(ctxt.getResources().getString(R.string.tc_color_parent_noteId), cursor.getLong(cursor.getColumnIndex(ctxt
					.getResources().getString(R.string.tc_color_parent_noteId))));
			rtrn.put(ctxt.getResources().getString(R.string.tc_color_name), cursor.getString(cursor.getColumnIndex(ctxt.getResources()
					.getString(R.string.tc_color_name))));
			rtrn.put(ctxt.getResources().getString(R.string.tc_color_desc), cursor.getString(cursor.getColumnIndex(ctxt.getResources()
					.getString(R.string.tc_color_desc))));
			rtrn.put(ctxt.getResources().getString(R.string.tc_color_hue_color), cursor.getInt(cursor.getColumnIndex(ctxt.getResources()
					.getString(R.string.tc_color_hue_color))));
			rtrn.put(ctxt.getResources().getString(R.string.tc_color_subhue_color), cursor.getInt(cursor.getColumnIndex(ctxt
					.getResources().getString(R.string.tc_color_subhue_color))));
			rtrn.put(ctxt.getResources().getString(R.string.tc_color_brigh_color), cursor.getInt(cursor.getColumnIndex(ctxt.getResources()
					.getString(R.string.tc_color_brigh_color))));
		} else
			rtrn = null;

		cursor.close();

		return rtrn;
	}


	/**
	 * insertOrThrow throws SQLException on failure instead of returning -1, and otherwise returns
	 * the new row id. If colorValues holds _ID, as importColors's values do, that id is used for
	 * the row.
	 */
	public static long insertColor(ContentValues colorValues, Context ctxt, NotepadDbHelper ndb) {
		String tableName;
		tableName = ctxt.getResources().getString(R.string.db_tbl_color);
		SQLiteDatabase db = ndb.getWritableDatabase();
		long id = db.insertOrThrow(tableName, null, colorValues);
		return id;
	}

	/**
	 * recs holds one color's fields, each starting with open tag, index and close tag as
	 * exportColors writes them. The value is the text after the first '>' character, decoded with
	 * BackupUtil.decodeField. Fields with no recognized prefix are skipped, and a field missing
	 * from recs stays absent from the insert.
	 */
	public static void importColors(Activity act, NotepadDbHelper ndb, long objectId, String[] recs, boolean justDetailsTest) {
		ContentValues cv = new ContentValues();

		String sepLet_O, sepLet_C;

		sepLet_O = act.getResources().getString(R.string.lt);
		sepLet_C = act.getResources().getString(R.string.gt);
		try {
			// The imported row keeps the id given by the caller. An id already in the table makes
			// insertOrThrow throw, and that call lies outside this try.
			cv.put(idColumn, objectId);
			for (String rec : recs) {

				if (rec.startsWith(sepLet_O + 0 + sepLet_C))
					cv.put(act.getResources().getString(R.string.tc_color_parent_noteId), new Long(
							BackupUtil.decodeField(rec.substring(rec.indexOf(">") + 1,
									rec.length()))));
				else if (rec.startsWith(sepLet_O + 1 + sepLet_C))
					cv.put(act.getResources().getString(R.string.tc_color_name),
							BackupUtil.decodeField(rec.substring(rec.indexOf(">") + 1,
									rec.length())));
				else if (rec.startsWith(sepLet_O + 2 + sepLet_C))
					cv.put(act.getResources().getString(R.string.tc_color_desc),
							BackupUtil.decodeField(rec.substring(rec.indexOf(">") + 1,
									rec.length())));
				else if (rec.startsWith(sepLet_O + 3 + sepLet_C))
					cv.put(act.getResources().getString(R.string.tc_color_hue_color), new Integer(
							BackupUtil.decodeField(rec.substring(rec.indexOf(">") + 1,
									rec.length()))));
				else if (rec.startsWith(sepLet_O + 4 + sepLet_C))
					cv.put(act.getResources().getString(R.string.tc_color_subhue_color), new Integer(
							BackupUtil.decodeField(rec.substring(rec.indexOf(">") + 1,
									rec.length()))));
				else if (rec.startsWith(sepLet_O + 5 + sepLet_C))
					cv.put(act.getResources().getString(R.string.tc_color_brigh_color), new Integer(
							BackupUtil.decodeField(rec.substring(rec.indexOf(">") + 1,
									rec.length()))));
			}
		} catch (Exception ex) {
			// Any parse or decode failure, such as a non-numeric note id or color value, drops the
			// whole record, so nothing partial is inserted.
			cv = null;
		}

		// With justDetailsTest set, the record is only parsed, which checks that it decodes
		// without writing to the database.
		if (null != cv && !justDetailsTest)
			insertColor(cv, act, ndb);


	}

	/**
	 * Returns true whatever db.update reports, including zero matched rows.
	 */
	public static boolean updateColor(long colorId, ContentValues cv, Context ctxt, NotepadDbHelper ndb) {

		String tbln = ctxt.getResources().getString(R.string.db_tbl_color);
		SQLiteDatabase db = ndb.getWritableDatabase();

		String where = BaseColumns._ID + " = ?";
		String[] whArgs = new String[1];
		whArgs[0] = "" + colorId;
		db.update(tbln, cv, where, whArgs);

		return true;
	}

	/**
	 * Moves every color whose parent note id is -1 onto noteId in a single update.
	 */
	public static void adoptOrphanColors(long noteId, Activity act, NotepadDbHelper ndb) {
		String tableName = act.getResources().getString(R.string.db_tbl_color);
		String whereClause = act.getResources().getString(R.string.tc_color_parent_noteId) + " = ?";
		String[] whArgs = new String[1];
		whArgs[0] = "" + -1;
		ContentValues cv = new ContentValues();
		cv.put(act.getResources().getString(R.string.tc_color_parent_noteId), noteId);
		ndb.getWritableDatabase().update(tableName, cv, whereClause, whArgs);
	}

}
