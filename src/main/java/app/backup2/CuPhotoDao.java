/*
 * Stores, deletes, exports and re-imports rows of the photo table, whose table and column names
 * all come from string resources, so every method needs a Context or Activity to build its SQL.
 * Removing a photo row also calls PhotoDimensDao to drop its dimension rows and PhotoFileDeleter
 * to drop the file named by the row's cu id and file name. exportAll turns each row into one text
 * record of numbered Base64 fields, and importRow reads those numbered fields back and inserts
 * them under the backed-up row id. attachOrphans moves rows saved under cu id -1 to a real cu id.
 */
package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import photo.PhotoFileDeleter;

import gmin.app.notepad.free.R;

import java.util.ArrayList;

public class CuPhotoDao {

    /**
     * Primary key column, read when listing row ids and written by importRow so that a restored
     * row keeps the id it had in the backup.
     */
    static  String idColumn = "_id";


    /**
     * Returns true once the rows are gone, whatever their number; the delete throws on failure.
     */
    public static boolean deleteAll(Activity w, NotepadDbHelper helper) {

        long del_rowid = -99;
        String table_name = w.getResources().getString(R.string.db_tbl_cuphoto);
        // A null where clause removes every row of the table; unlike the other delete methods, no
        // files or dimension rows are touched here.
        del_rowid = helper.getWritableDatabase().delete(table_name, null, null);

        if (del_rowid >= 0) return true;
        else return false;

    }

    /**
     * Removes every photo row of one cu id together with its dimension rows and files. The
     * matching ids are collected and the cursor closed before anything is deleted, and the rows
     * themselves go in one delete at the end, after the loop has read each row's file name through
     * loadValues.
     */
    public static void deleteByCuIdWithFiles(long cu_id, Activity w, NotepadDbHelper helper) {

        String[] projection = {
                idColumn
        };
        String selection = w.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        // The id is passed as a bind argument in text form, e.g. cu_id 7 becomes "7".
        String[] selections = {"" + cu_id};
        String table_name = w.getResources().getString(R.string.db_tbl_cuphoto);

        Cursor c = helper.getReadableDatabase().query(
                table_name,          // The table to query
                projection,    // The columns to return
                selection,     // The columns for the WHERE clause
                selections,     // The values for the WHERE clause
                null,                  // don't group the rows
                null,                   // don't filter by row groups
                null,                        // The sort order
                null                        // don't LIMIT results
        );

        ArrayList<Long> recIds = new ArrayList<Long>();

        // moveToFirst is false for an empty result, so a cu id without photos leaves recIds empty,
        // skips the loop and only runs the final delete, which then matches nothing.
        if (c != null && c.moveToFirst()) {

            do {
                Long rec_rowid = new Long(c.getLong(
                        c.getColumnIndex(idColumn)));

                recIds.add(rec_rowid);

            } while (c.moveToNext());
        }


        if (c != null) c.close();

        for ( Long rec_id: recIds) {

            // Dimension rows go first. This
            // happens even for an id whose own values then load empty.
            PhotoDimensDao.deleteById(rec_id, w, helper);

            //Attempt file delete; a record without values ends the whole operation
            ContentValues values = loadValues(rec_id, w, helper);
            if (values != null){
                // loadValues returns an empty set, not null, when no row has this id.
                if (values.size() == 0) return;
            }
            else
                return;

            // Any exception from the file removal is caught and dropped, so a missing file does
            // not stop the loop from going on to the next row.
            try {
                PhotoFileDeleter dlr = new PhotoFileDeleter();
                // The file is located by the cu id and the file name stored in the row, both read
                // back as strings.
                dlr.deleteFile(w,
                        values.getAsString(w.getString(R.string.tc_cuphoto_cuId)),
                        values.getAsString(w.getString(R.string.tc_cuphoto_fname)));
            } catch (Exception nf) {

            }
        }

        //now delete all the records for this cu_id
        selection = w.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        selections = new String[]{"" + cu_id};
        // One delete removes all table rows of this cu id, after their files and dimension rows
        // have been handled.
        helper.getWritableDatabase().delete(table_name, selection, selections);

    }

    /**
     * Removes one photo row by primary key: file first, then dimension rows, then the row itself;
     * the file has to go before the row because its cu id and file name are read from that row.
     * Returns false without deleting anything when no row has this id, otherwise true, even if the
     * file removal threw.
     */
    public static boolean deleteById(long rec_id, Activity w, NotepadDbHelper helper) {

        String table_name = w.getResources().getString(R.string.db_tbl_cuphoto);
        String[] whereArgs = new String[]{"" + rec_id};

        //first remove the file
        ContentValues values = loadValues(rec_id, w, helper);
        if (values != null){
            if (values.size() == 0) return false;
        }
        else
            return false;

        try {
            PhotoFileDeleter dlr = new PhotoFileDeleter();
            dlr.deleteFile(w,
                    values.getAsString(w.getString(R.string.tc_cuphoto_cuId)),
                    values.getAsString(w.getString(R.string.tc_cuphoto_fname)));
        }catch (Exception nf) {

        }

        //remove dimens
        PhotoDimensDao.deleteById(rec_id, w, helper);

        // Define 'where' part of query.
        String selection = "_id = ?";

        // Deletes by primary key; whereArgs holds rec_id as text.
        helper.getWritableDatabase().delete(table_name, selection, whereArgs);

        return true;
    }
    /**
     * Builds one backup string per photo row, or returns null when the table has no rows. Each
     * string is the header (first record only), then dr + id + gt, then four fields numbered 0 to
     * 3 for cu id, file name, title and description, each written as lt + n + gt + Base64 text +
     * nlt + n + gt, and finally ndr. importRow depends on these numbers to map fields back to
     * columns.
     */
    public static ArrayList<String> exportAll(Activity w, NotepadDbHelper helper) {
        String table_name = w.getResources().getString(R.string.db_tbl_cuphoto);
        // sep is placed between the ltt and nltt resource strings to form the header.
        String sep = w.getResources().getString(R.string.a16f);

        String[] projection = {
                idColumn
        };

        ArrayList<String> result = new ArrayList<String>() ;

        // Only ids are read here; each row's values come from a separate loadValues query.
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
                ContentValues values = loadValues(rec_rowid ,w, helper);
                ColorRecord rec = new ColorRecord(rec_rowid, values);


                int del = 0;
                // del numbers the fields: it is 0 here and the pre-increment gives 1, 2 and 3 on
                // the next lines, so the opening and closing tag of a field carry the same number.
                // A null value becomes the text "null" through the "" + concatenation before
                // encoding.
                dumpString += lt + del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsLong(w.getResources().getString(R.string.tc_cuphoto_cuId))) + nlt + del + gt;
                dumpString += lt + ++del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsString(w.getResources().getString(R.string.tc_cuphoto_fname))) + nlt + del + gt;
                dumpString += lt + ++del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsString(w.getResources().getString(R.string.tc_cuphoto_title))) + nlt + del + gt;
                dumpString += lt + ++del + gt + BackupUtil.encodeBase64("" + rec.getValues().getAsString(w.getResources().getString(R.string.tc_cuphoto_descr))) + nlt + del + gt;

                dumpString += ndr;


                // i counts from 0, so add(i++, ...) appends the records in cursor order.
                result.add(i++, dumpString);
            } while (c.moveToNext());

        } else
            result = null;

        if (c != null) c.close();

        return result;
    }


    /**
     * Reads the four data columns of the row whose _id is rec_id, taking only the first match.
     * When no row matches, the returned set is empty rather than null, which is what the size() ==
     * 0 checks in the delete methods test.
     */
    public static ContentValues loadValues(long rec_id, Activity a, NotepadDbHelper helperInstance) {

        ContentValues values = new ContentValues();

        String table_name = a.getResources().getString(R.string.db_tbl_cuphoto);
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

            // The cu id is read as a long and the other three columns as strings.
            values.put(a.getResources().getString(R.string.tc_cuphoto_cuId), c.getLong(c.getColumnIndex(a.getResources().getString(R.string.tc_cuphoto_cuId))));

            values.put(a.getResources().getString(R.string.tc_cuphoto_fname), c.getString(c.getColumnIndex(a.getResources().getString(R.string.tc_cuphoto_fname))));

            values.put(a.getResources().getString(R.string.tc_cuphoto_title), c.getString(c.getColumnIndex(a.getResources().getString(R.string.tc_cuphoto_title))));

            values.put(a.getResources().getString(R.string.tc_cuphoto_descr), c.getString(c.getColumnIndex(a.getResources().getString(R.string.tc_cuphoto_descr))));
        }

        if (c != null)
            c.close();

        return values;
    }

    /**
     * Returns the photo rows of one cu id as ColorRecords that pair each row's _id with its four
     * data columns, or an empty list when nothing matches.
     */
    public static ArrayList<ColorRecord> loadRows(long cu_id, Context ctx, NotepadDbHelper helper) {
        ArrayList<ColorRecord> recStack = new ArrayList<ColorRecord>();

        String table_name = ctx.getResources().getString(R.string.db_tbl_cuphoto);
        String[] columns = {"*"};
        String selection = ctx.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        String[] selectionArgs = {"" + cu_id};
        // -9999 loads the rows of all cu ids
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
                // The row id comes from the _id column and is not placed in the values map.
                Long rowid = new Long(c.getLong(
                        c.getColumnIndex(idColumn)));

                values = new ContentValues();

                values.put(ctx.getResources().getString(R.string.tc_cuphoto_cuId), c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_cuphoto_cuId))));

                values.put(ctx.getResources().getString(R.string.tc_cuphoto_fname), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_cuphoto_fname))));

                values.put(ctx.getResources().getString(R.string.tc_cuphoto_title), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_cuphoto_title))));

                values.put(ctx.getResources().getString(R.string.tc_cuphoto_descr), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_cuphoto_descr))));

                ColorRecord item = new ColorRecord(rowid, values);

                recStack.add(i++, item);
            } while (c.moveToNext());

        }

        if (c != null)
            c.close();

        return recStack;
    }

    /**
     * Inserts one row and returns its new row id; insertOrThrow throws an SQLException on failure
     * instead of returning -1, and nothing here catches it.
     */
    public static long insertRow(ContentValues values, Context ctx, NotepadDbHelper helper){

        String  table_name = ctx.getResources().getString(R.string.db_tbl_cuphoto);

        // values should contain a "set" of keys and values.
        return helper.getWritableDatabase().insertOrThrow(table_name, null, values);
    }

    /**
     * Rebuilds one photo row from the lines of a backup record and, unless chkonly is set, inserts
     * it with rowid as its _id. A line is recognised by its prefix lt + n + gt with n from 0 to 3,
     * as written by exportAll; its value is the text after the first ">" in the line,
     * Base64-decoded. Lines with any other prefix are ignored, and any exception while decoding or
     * converting skips the whole record.
     */
    public static void importRow(Activity a, NotepadDbHelper helper, long rowid, String[] fields, boolean chkonly) {
        ContentValues values = new ContentValues();
        String lt = a.getResources().getString(R.string.lt);
        String gt = a.getResources().getString(R.string.gt);

        try {
            values.put(idColumn, rowid);

            for (String line : fields) {

                if (line.startsWith(lt + 0 + gt)) {
                    // new Long(String) throws NumberFormatException for text that is not a whole
                    // number, which the catch below turns into a skipped record.
                    values.put(a.getResources().getString(R.string.tc_cuphoto_cuId), new Long(BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(lt + 1 + gt)) {
                    values.put(a.getResources().getString(R.string.tc_cuphoto_fname), BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));

                } else if (line.startsWith(lt + 2 + gt)) {
                    values.put(a.getResources().getString(R.string.tc_cuphoto_title), BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(lt + 3 + gt)) {
                    values.put(a.getResources().getString(R.string.tc_cuphoto_descr), BackupUtil.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                }

            }
        } catch(Exception e){
            values = null;
        }

        if (values != null) {
            if (!chkonly) {
                // insertRow runs outside the try, so a failed insert, such as a constraint
                // violation, throws to the caller instead of being skipped.
                insertRow(values, a, helper);
            }

        }
    }

    /**
     * Updates only the columns present in values for the row with this _id, and returns true
     * whether or not any row matched.
     */
    public static boolean updateRow(long rec_id, ContentValues values, Activity a, NotepadDbHelper helperInstance) {

        String table_name = a.getResources().getString(R.string.db_tbl_cuphoto);

         String[] selectionArgs = {""+rec_id};

        // Define 'where' part of query.
        String selection = "_id = ?";

        // Issue SQL statement.
        helperInstance.getWritableDatabase().update(table_name, values, selection, selectionArgs);

        return true;
    }

    /**
     * Gives every photo row stored under cu id -1 the cu id cu_id in one update; rows under any
     * other cu id stay as they are.
     */
    public static void attachOrphans(long cu_id, Activity a, NotepadDbHelper helper){

        String table_name = a.getResources().getString(R.string.db_tbl_cuphoto);
        String cuIdColumn = a.getResources().getString(R.string.tc_cuphoto_cuId);
        String selection = cuIdColumn + " = ?";

        String[] selectionArgs = {"-1"};

        ContentValues values = new ContentValues();

        values.put(a.getResources().getString(R.string.tc_cuphoto_cuId), cu_id);

        helper.getWritableDatabase().update(table_name, values, selection, selectionArgs);
    }

}
