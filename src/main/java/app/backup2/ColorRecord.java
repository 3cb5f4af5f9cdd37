package app.backup2;

import android.content.ContentValues;

/**
 * One row of any table: its _id and the values of its other columns. Every DAO returns its rows
 * in this form.
 */
public class ColorRecord {
	private long id;
	private ContentValues values;

	public ColorRecord(long id, ContentValues values) {
		this.id = id;
		this.values = values;
	}

	public long getId() {
		return id;
	}

	public ContentValues getValues() {
		return values;
	}

	/**
	 * The record's name is its id as text.
	 */
	public String getName() {
		return "" + id;
	}
}
