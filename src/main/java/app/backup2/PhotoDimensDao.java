/*
 * Keeps the dimension rows attached to photos; each row holds a photo id, a dimension text, a
 * units text and start and end x/y integers. exists, deleteById and loadRows select rows by photo
 * id, while loadValues works by a row's own _id, which is how exportAll reads each row after
 * listing the ids. exportAll writes seven Base64 fields per row in the same tagged layout
 * CuPhotoDao uses, and importRow maps the fields numbered 0 to 6 back to columns and inserts the
 * row under its backed-up _id. CuPhotoDao calls deleteById with a photo row id whenever it removes
 * a photo.
 */
package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.notepad.free.R;

import java.util.ArrayList;

public class PhotoDimensDao {


    /**
     * Primary key column of the dimensions table, read when listing rows and written by importRow.
     */
    static  String idColumn = "_id";

    /**
     * Returns true when at least one dimension row has idVal as its photo id; a null cursor or an
     * empty result gives false. The where text carries LIMIT 1 because only whether a row exists
     * matters.
     */
    public static boolean exists(long idVal, Context ctx, NotepadDbHelper helper){

        String table_name = ctx.getResources().getString(R.string.db_tbl_photodimens);
        String[] columns = {"*"};
        String selection  = ctx.getResources().getString(R.string.tc_pd_photo_id) + " = ? LIMIT 1";
        String[] selectionArgs = {""+idVal};

        Cursor c = helper.getReadableDatabase().query(
                table_name,          // The table to query
                columns,    // The columns to return
                selection,     // The columns for the WHERE clause
                selectionArgs,     // The values for the WHERE clause
                null,                  // don't group the rows
                null,                   // don't filter by row groups
                null,                        // The sort order
                null                        // don't LIMIT results
        );


        boolean result = false;
        if (c != null && c.moveToFirst()) {
            result = true;
        }

        if (c != null)
            c.close();

        return result;
    }

    public static boolean deleteAll(Activity w, NotepadDbHelper helper) {

        long del_rowid = -99;
        String table_name = w.getResources().getString(R.string.db_tbl_photodimens);
        // With a null where clause every dimension row of every photo is removed, and delete
        // returns how many rows went.
        del_rowid = helper.getWritableDatabase().delete(table_name, null, null);

        if (del_rowid == 1) return true;
        else return false;

    }

    /**
     * rec_id is a photo id. Every dimension row of that photo is removed.
     */
    public static void deleteById(long rec_id, Activity w, NotepadDbHelper helper) {

        //remove the dimension rows of this photo
        String table_name = w.getResources().getString(R.string.db_tbl_photodimens);
        // Rows are matched on the photo id column rather than their own _id; a photo without
        // dimension rows leaves the table unchanged.
        String selection = w.getResources().getString(R.string.tc_pd_photo_id) + " = ?";
        String[] selections = {"" + rec_id};

        helper.getWritableDatabase().delete(table_name, selection, selections);
    }


    /**
     * Builds one backup string per dimension row, or returns null when the table is empty. The
     * layout follows CuPhotoDao.exportAll with its own separator resource in the header: the
     * header on the first record only, then dr + _id + gt, then seven fields numbered 0 to 6 for
     * photo id, dimension text, units text, start x, start y, end x and end y, then ndr.
     */
    public static ArrayList<String> exportAll(Activity w, NotepadDbHelper helper) {
        String table_name = w.getResources().getString(R.string.db_tbl_photodimens);
        String sep = w.getResources().getString(R.string.a18f);

        String[] projection = {
                idColumn
        };

        ArrayList<String> result = new ArrayList<String>() ;

        Cursor c = helper.getReadableDatabase().query(
                table_name,          // The table to query
                projection,    // The columns to return
                null,     // The columns for the WHERE clause
                null,     // The values for the WHERE clause
                null,                  // don't group the rows
                null,                   // don't filter by row groups
                null,                        // The sort order
                null                        // don't LIMIT results
        );

        int i = 0;

        String lt = w.getResources().getString(R.string.lt);
        String nlt = w.getResources().getString(R.string.nlt);
        String gt = w.getResources().getString(R.string.gt);
        String dr = w.getResources().getString(R.string.dr);
        String ndr = w.getResources().getString(R.string.ndr);
        String header = w.getResources().getString(R.string.ltt) + sep + w.getResources().getString(R.string.nltt);

        if (c != null && c.moveToFirst()) {

            do {
                Long rec_rowid = new Long(c.getLong(
                        c.getColumnIndex(idColumn)));

                // the header is written only in front of the first record
                String dumpString = header;
                header = "";
                dumpString += dr + rec_rowid + gt;
                // loadValues looks a row up by _id, which fits here because rec_rowid was read
                // from the _id column.
                ContentValues values = loadValues(rec_rowid ,w, helper);
                ColorRecord rec = new ColorRecord(rec_rowid, values);


                int del = 0;
                // With del at 0 here and ++del on each following line, the tags run from 0 to 6; a
                // null value is written as the Base64 of the text "null".
                dumpString += lt + del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsLong(w.getResources().getString(R.string.tc_pd_photo_id))) + nlt + del + gt;
                dumpString += lt + ++del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsString(w.getResources().getString(R.string.tc_pd_dimention_text))) + nlt + del + gt;
                dumpString += lt + ++del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsString(w.getResources().getString(R.string.tc_pd_units_text))) + nlt + del + gt;
                // The four coordinates are read as Integer values and turned to decimal text
                // before encoding, e.g. 120 becomes "120".
                dumpString += lt + ++del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsInteger(w.getResources().getString(R.string.tc_pd_start_x))) + nlt + del + gt;
                dumpString += lt + ++del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsInteger(w.getResources().getString(R.string.tc_pd_start_y))) + nlt + del + gt;
                dumpString += lt + ++del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsInteger(w.getResources().getString(R.string.tc_pd_end_x))) + nlt + del + gt;
                dumpString += lt + ++del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsInteger(w.getResources().getString(R.string.tc_pd_end_y))) + nlt + del + gt;

                dumpString += ndr;


                // Records are appended in cursor order, one per dimension row.
                result.add(i++, dumpString);
            } while (c.moveToNext());

        } else
            result = null;

        if (c != null) c.close();

        return result;
    }

    /**
     * Reads the seven data columns of the dimension row whose _id is rec_id, not of rows matched
     * by photo id; the set is empty when no row has this _id. The coordinates are read with
     * getInt, so they are stored as Integer values.
     */
    public static ContentValues loadValues(long rec_id, Activity a, NotepadDbHelper helperInstance) {

        ContentValues values = new ContentValues();

        String table_name = a.getResources().getString(R.string.db_tbl_photodimens);
        String[] projection = {"*"};
        String[] selectionArgs = {"" + rec_id};

        String sortOrder = null;

        Cursor c = helperInstance.getReadableDatabase().query(
                table_name,          // The table to query
                projection,    // The columns to return
                "_id = ?",     // The columns for the WHERE clause
                selectionArgs,     // The values for the WHERE clause
                null,                  // don't group the rows
                null,                   // don't filter by row groups
                sortOrder,                        // The sort order
                null                        // don't LIMIT results
        );

        if (c != null && c.moveToFirst()) {

            values.put(a.getResources().getString(R.string.tc_pd_photo_id), c.getLong(c.getColumnIndex(a.getResources().getString(R.string.tc_pd_photo_id))));

            values.put(a.getResources().getString(R.string.tc_pd_dimention_text), c.getString(c.getColumnIndex(a.getResources().getString(R.string.tc_pd_dimention_text))));

            values.put(a.getResources().getString(R.string.tc_pd_units_text), c.getString(c.getColumnIndex(a.getResources().getString(R.string.tc_pd_units_text))));

            values.put(a.getResources().getString(R.string.tc_pd_start_x), c.getInt(c.getColumnIndex(a.getResources().getString(R.string.tc_pd_start_x))));

            values.put(a.getResources().getString(R.string.tc_pd_start_y), c.getInt(c.getColumnIndex(a.getResources().getString(R.string.tc_pd_start_y))));

            values.put(a.getResources().getString(R.string.tc_pd_end_x), c.getInt(c.getColumnIndex(a.getResources().getString(R.string.tc_pd_end_x))));

            values.put(a.getResources().getString(R.string.tc_pd_end_y), c.getInt(c.getColumnIndex(a.getResources().getString(R.string.tc_pd_end_y))));
        }

        if (c != null)
            c.close();

        return values;
    }

    /**
     * cu_id is matched against the photo id column, so this returns the dimension rows of one
     * photo as ColorRecords keyed by their own _id, or an empty list when that photo has none.
     */
    public static ArrayList<ColorRecord> loadRows(long cu_id, Activity ctx, NotepadDbHelper helper) {
        ArrayList<ColorRecord> recStack = new ArrayList<ColorRecord>();

        String table_name = ctx.getResources().getString(R.string.db_tbl_photodimens);
        String[] columns = {"*"};
        String selection        = ctx.getResources().getString(R.string.tc_pd_photo_id) + " = ?";
        String[] selectionArgs = {""+cu_id};
        // -9999 loads the rows of all photos
        if (cu_id == -9999L) {
            selection = null;
            selectionArgs = null;
        }

        String sortOrder = null;

        Cursor c = helper.getReadableDatabase().query(
                table_name,          // The table to query
                columns,    // The columns to return
                selection,     // The columns for the WHERE clause
                selectionArgs,     // The values for the WHERE clause
                null,                  // don't group the rows
                null,                   // don't filter by row groups
                sortOrder,                        // The sort order
                null                        // don't LIMIT results
        );

        ContentValues values = new ContentValues();
        int i = 0;

        if (c != null && c.moveToFirst()) {

            do {
                Long rowid = new Long(c.getLong(
                        c.getColumnIndex(idColumn)));

                values = new ContentValues();

                values.put(ctx.getResources().getString(R.string.tc_pd_photo_id), c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_pd_photo_id))));

                values.put(ctx.getResources().getString(R.string.tc_pd_dimention_text), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_pd_dimention_text))));

                values.put(ctx.getResources().getString(R.string.tc_pd_units_text), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_pd_units_text))));

                values.put(ctx.getResources().getString(R.string.tc_pd_start_x), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_pd_start_x))));

                values.put(ctx.getResources().getString(R.string.tc_pd_start_y), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_pd_start_y))));

                values.put(ctx.getResources().getString(R.string.tc_pd_end_x), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_pd_end_x))));

                values.put(ctx.getResources().getString(R.string.tc_pd_end_y), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_pd_end_y))));

                ColorRecord item = new ColorRecord(rowid, values);

                recStack.add(i++, item);
            } while (c.moveToNext());

        }

        if (c != null)
            c.close();

        return recStack;
    }



    /**
     * Inserts one dimension row and returns its new row id; insertOrThrow throws on failure
     * instead of returning -1, and the exception reaches the caller.
     */
    public static long insertRow(ContentValues values, Activity a, NotepadDbHelper helper){

        String  table_name = a.getResources().getString(R.string.db_tbl_photodimens);

        // values should contain a "set" of keys and values.
        return helper.getWritableDatabase().insertOrThrow(table_name, null, values);
    }

    /**
     * Parses a backup record the same way as CuPhotoDao.importRow, over seven numbered fields: 0
     * becomes a Long photo id, 1 and 2 stay strings, and 3 to 6 are parsed as Integer coordinates.
     * The value of a line is the text after its first ">", Base64-decoded; lines with other
     * prefixes are ignored, and with chkonly the record is only parsed, never written.
     */
    public static void importRow(Activity a, NotepadDbHelper helper, long rowid, String[] fields, boolean chkonly) {
        ContentValues values = new ContentValues();
        String lt = a.getResources().getString(R.string.lt);
        String gt = a.getResources().getString(R.string.gt);

        try {
            // Putting the backed-up rowid under _id makes the insert keep the id from the backup
            // instead of taking a new one.
            values.put(idColumn, rowid);

            for (String line : fields) {

                if (line.startsWith(lt + 0 + gt)) {
                    values.put(a.getResources().getString(R.string.tc_pd_photo_id), new Long(BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(lt + 1 + gt)) {
                    values.put(a.getResources().getString(R.string.tc_pd_dimention_text), BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));

                } else if (line.startsWith(lt + 2 + gt)) {
                    values.put(a.getResources().getString(R.string.tc_pd_units_text), BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(lt + 3 + gt)) {
                    // new Integer(String) accepts only decimal whole numbers within int range,
                    // e.g. "120" gives 120 while "12.5" throws, and the catch then skips the whole
                    // record.
                    values.put(a.getResources().getString(R.string.tc_pd_start_x), new Integer(BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(lt + 4 + gt)) {
                    values.put(a.getResources().getString(R.string.tc_pd_start_y), new Integer(BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(lt + 5 + gt)) {
                    values.put(a.getResources().getString(R.string.tc_pd_end_x), new Integer(BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(lt + 6 + gt)) {
                    values.put(a.getResources().getString(R.string.tc_pd_end_y), new Integer(BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                }

            }
        } catch(Exception e){
            values = null;
        }

        if (values != null) {
            if (!chkonly) {
                // The insert is outside the try, so a failed insert propagates to the caller
                // rather than being skipped.
                insertRow(values, a, helper);
            }

        }
    }

}
