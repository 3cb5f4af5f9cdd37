package app.backup2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database file. The schema is left to DatabaseSetup, which probes each table and
 * creates and seeds the ones that are missing, so onCreate and onUpgrade do nothing here. Foreign
 * keys stay off.
 */
public class NotepadDbHelper extends SQLiteOpenHelper {

	public NotepadDbHelper(Context context) {
		super(context, "notepad.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The given columns of the cursor's row, each as the type SQLite stored.
	 */
	public static ContentValues readRow(Cursor c, String[] cols) {
		ContentValues cv = new ContentValues();
		for (String col : cols) {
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
}
