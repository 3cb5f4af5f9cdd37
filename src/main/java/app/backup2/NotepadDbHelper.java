package app.backup2;

import android.content.Context;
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
}
