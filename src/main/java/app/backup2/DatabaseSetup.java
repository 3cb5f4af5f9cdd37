package app.backup2;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import app.backup.MediaBackup;

import gmin.app.notepad.free.R;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds no fields, so instances carry no state; the static helpers can be called without creating
 * one.
 */
public class DatabaseSetup {
    /**
     * The context argument is ignored; an instance is only needed to reach createDatabase and
     * upgradeSchema.
     */
    public DatabaseSetup(Context context) {
    }

    /**
     * Adds one config row only when loadConfig does not already list paramName, which makes
     * repeated upgrade runs harmless. It returns true both when the row already exists and when it
     * was inserted; an insert failure throws instead of returning false.
     */
    private boolean insertParamIfAbsent(Context context,String paramName,String value) {
        // Reads the whole config table on each call, so the four calls in upgradeSchema read it
        // four times. If the table is missing, loadConfig returns an empty set and the insert
        // below is attempted anyway.
        ContentValues cfg = DatabaseSetup.loadConfig(context);
        if( cfg.containsKey(paramName) ) return true;
        String tbl_config = context.getString(R.string.tbl_config);
        ContentValues oneNewParam = new ContentValues();
        oneNewParam.put(context.getString(R.string.tc_cfg_param_name), paramName);
        oneNewParam.put(context.getString(R.string.tc_cfg_param_value), value);
        NotepadDbHelper noteHelper =  new NotepadDbHelper(context);
        // The config table's param name column is its primary key, so insertOrThrow throws if the
        // row appeared between the check above and this insert.
        noteHelper.getWritableDatabase().insertOrThrow(tbl_config, null, oneNewParam);
        noteHelper.close();
        return true;
    }

    /**
     * Returns true when the table already existed or was created just now, and false only when the
     * CREATE statement itself failed. The caller's DDL must create a table called tableName, or
     * the probe fails again on the next call.
     */
    private boolean createTableIfAbsent(Context context, String tableName, String createTableStatement) {
        SQLiteOpenHelper MyDbHelper = new NotepadDbHelper(context);
        String[] tbl_columns = new String[]{"_id"};
        int isDbReadingSuccess = 0;
        String[] tbl_select_args = new String[]{};
        try {
            // Probe query for one _id. The empty strings add no WHERE, GROUP BY, HAVING or ORDER
            // BY clause, and "1" is the LIMIT. A missing table or a table without an _id column
            // makes query throw, and the catch treats both as "absent".
            MyDbHelper.getWritableDatabase().query(
                    tableName,
                    tbl_columns,
                    "", tbl_select_args, "", "", "", "1").close();
            isDbReadingSuccess = 1;
        } catch (Exception e) {
            isDbReadingSuccess = 0;
        }
        // Runs only when the probe failed. A CREATE that fails, for example because the table
        // exists but lacks _id, ends in false.
        if (isDbReadingSuccess == 0) {
            try {
                MyDbHelper.getWritableDatabase().execSQL(createTableStatement);
            } catch (Exception e) {
                MyDbHelper.close();
                return false;
            }
        }
        MyDbHelper.close();
        return true;
    }

    private boolean addColumnIfAbsent(
            Context context, String tableName, String cName, String cType, String cDefault
    ) {
        SQLiteOpenHelper MyDbHelper = new NotepadDbHelper(context);
        boolean needAdd = false;
        String tableInfoQuery = "PRAGMA table_info("+tableName+")";
        Cursor tableInfoCursor = MyDbHelper.getWritableDatabase().rawQuery(tableInfoQuery, null);
        // Column is added only when the table has columns and none of them matches
        if (tableInfoCursor!=null && tableInfoCursor.moveToFirst()) {
            do {
                // In table_info rows, index 1 is the column name; index 0 is the column's
                // position.
                String column = tableInfoCursor.getString(1);
                if (column.equals(cName)) {
                    needAdd = false;
                    break;
                }
                // The last row has been checked without a match, so the column is missing.
                // Example: table columns (_id, title) and cName "pos" make the second pass reach
                // this branch and set needAdd.
                if(tableInfoCursor.moveToNext()==false){
                    needAdd = true;
                    break;
                }
            } while (true);
        }
        if(needAdd==true) {
            // Example with the upgrade call: tableName notes, cName pos, cType INTEGER and
            // cDefault -1 give "ALTER TABLE notes ADD COLUMN pos INTEGER DEFAULT -1". Existing
            // rows then read -1 in the new column.
            MyDbHelper.getWritableDatabase().execSQL(
                    "ALTER TABLE "+tableName+" ADD COLUMN "
                            +cName+" "+cType+" DEFAULT "+cDefault
            );
        }
        if( tableInfoCursor != null ) tableInfoCursor.close();
        MyDbHelper.close();
        return true;
    }

    /**
     * Returns every config row as a map from param name to value text. When the table is missing
     * or the query throws, the result is an empty ContentValues rather than null, so callers can
     * call containsKey on it directly.
     */
    public static ContentValues loadConfig(Context context) {
        ContentValues cCfg = new ContentValues();
        String cfgTableName = context.getResources().getString(R.string.tbl_config);
        Cursor db_cursor = null;
        int isDbReadingSuccess = 0;
        SQLiteOpenHelper MyDbHelper = new NotepadDbHelper(context);
        String[] tbl_columns = new String[] {
                context.getResources().getString(R.string.tc_cfg_param_name),
                context.getResources().getString(R.string.tc_cfg_param_value)
        };
        try {
            Cursor d = MyDbHelper.getWritableDatabase().query(
                    cfgTableName,
                    tbl_columns,
                    null, null, null, null, null, null);
            isDbReadingSuccess = 1;
            db_cursor = d;
        } catch (Exception e) {
            isDbReadingSuccess = 0;
        }

        // An empty table leaves moveToFirst false, and the empty map is returned.
        if(isDbReadingSuccess==1 && db_cursor!=null && db_cursor.moveToFirst()) {
            do{
                // The column indexes are looked up again on each row. A repeated name would
                // overwrite the earlier value, but the primary key on the name column rules that
                // out.
                cCfg.put(
                        db_cursor.getString(db_cursor.getColumnIndex(
                                context.getResources().getString(R.string.tc_cfg_param_name))),
                        db_cursor.getString(db_cursor.getColumnIndex(
                                context.getResources().getString(R.string.tc_cfg_param_value))));
                if( db_cursor.moveToNext() == false) break;
            }while(true);
        }
        if( db_cursor != null ) db_cursor.close();
        MyDbHelper.close();
        return cCfg;
    }

    /**
     * Looks up one config value by exact name. It returns null when no row matches or when the
     * query throws, for example because the config table does not exist yet. A row whose value is
     * SQL NULL also yields null.
     */
    public static String getConfigValue(Context context, String paramName) {
        String value = null;
        Cursor cfgCursor = null;
        String tbl_config = context.getResources().getString(R.string.tbl_config);
        String tbl_config_constraint;
        String[] tbl_config_columns;
        String[] paramArgs;
        SQLiteOpenHelper MyDbHelper = new NotepadDbHelper(context);
        tbl_config_columns = new String[]{
                context.getResources().getString(R.string.tc_cfg_param_name),
                context.getResources().getString(R.string.tc_cfg_param_value)
        };
        paramArgs = new String[]{paramName};
        // The name is bound as a selection argument rather than concatenated, so any characters in
        // paramName are matched literally.
        tbl_config_constraint = context.getString(R.string.tc_cfg_param_name) + " = ?";
        try {
            cfgCursor = MyDbHelper.getWritableDatabase().query(
                    tbl_config,
                    tbl_config_columns,
                    tbl_config_constraint,
                    paramArgs,
                    null, null, null, null);
            // Only the first matching row is read; the primary key allows at most one.
            if (cfgCursor != null && cfgCursor.moveToFirst()) {
                value = cfgCursor.getString(cfgCursor.getColumnIndex(
                        context.getResources().getString(R.string.tc_cfg_param_value)));
            }
        } catch (Exception e) {
        }
        if( cfgCursor != null ) cfgCursor.close();
        MyDbHelper.close();
        return value;
    }

    /**
     * Overwrites the value of an existing config row. It never inserts, so a name missing from the
     * table changes nothing and gives no error; rows for new names must be added with
     * insertParamIfAbsent or during creation.
     */
    public static void setConfigValue(Context context, String paramName, String paramValue) {
        SQLiteOpenHelper MyDbHelper = new NotepadDbHelper(context);
        ContentValues cCfg = new ContentValues();
        String tbl_config = context.getResources().getString(R.string.tbl_config);
        String tbl_config_constraint;
        String[] paramArgs = new String[]{paramName};
        tbl_config_constraint = context.getString(R.string.tc_cfg_param_name) + " = ?";
        // String concatenation turns a null paramValue into the text "null", so SQL NULL is never
        // stored through this method.
        cCfg.put(context.getString(R.string.tc_cfg_param_value), "" + paramValue);
        MyDbHelper.getWritableDatabase().update(
                tbl_config, cCfg, tbl_config_constraint, paramArgs
        );
        MyDbHelper.close();
    }

    /**
     * Moves the backup folder to the primary external files directory plus the app's backup
     * subfolder name, then points the bcp path config row at the new location. When the stored
     * path already equals the target, no files are touched and the row is rewritten with the same
     * value. When a move fails and the old folder still exists, the method returns early and the
     * config row keeps the old path.
     */
    public static void relocateBackupPath(Context context) {
        SQLiteOpenHelper MyDbHelper = new NotepadDbHelper(context);
        String bcpPath = "";
        ContentValues cCfg = new ContentValues();
        String tbl_cfg = context.getResources().getString(R.string.tbl_config);
        String tbl_cfg_constraint;
        String[] tbl_cfg_params;
        tbl_cfg_constraint = context.getString(R.string.tc_cfg_param_name)+" = ?";
        tbl_cfg_params = new String[1];
        tbl_cfg_params[0] = context.getString(R.string.app_cfg_param_bcp_path);
        // The current path is read through getConfigValue, which opens and closes its own helper
        // alongside the one created above.
        String bcpPathOriginal = getConfigValue(
                context,
                context.getString(R.string.app_cfg_param_bcp_path)
        );
        // Index 0 of getExternalFilesDirs is the primary storage volume. The same formula seeds
        // the path in createDatabase, so a freshly created database already matches and skips the
        // move.
        bcpPath = ContextCompat.getExternalFilesDirs(context,null)[0]
                +File.separator+context.getString(R.string.appSafSubDirName_prefix);

        // Example: a stored path "/old/files/B" against a target "/new/files/B" makes
        // "/old/files/B/x.db" move to "/new/files/B/x.db", and "/old/files/B" is deleted once it
        // is empty.
        if( !bcpPathOriginal.equals(bcpPath) ) {
            try {
                File originalPath = new File(bcpPathOriginal);
                File newPath = new File(bcpPath);
                moveRecursively(originalPath, newPath);
            } catch (Exception e) {
                e.printStackTrace();
                // A move that failed part-way keeps the old path, so the files left there stay
                // reachable and a later call moves the rest. A missing old folder holds none.
                if (new File(bcpPathOriginal).exists()) {
                    MyDbHelper.close();
                    return;
                }
            }
        }
        // Writing the name column again is redundant for the matched row, but keeps the row's key
        // unchanged under the WHERE clause.
        cCfg.put(
                context.getString(R.string.tc_cfg_param_name),
                context.getString(R.string.app_cfg_param_bcp_path)
        );
        cCfg.put(
                context.getString(R.string.tc_cfg_param_value),
                bcpPath
        );
        MyDbHelper.getWritableDatabase().update(
                tbl_cfg, cCfg, tbl_cfg_constraint, tbl_cfg_params
        );
        MyDbHelper.close();
    }

    /**
     * Moves a file or a whole directory tree from sourcePath to destinationPath. Directories are
     * emptied depth-first and then deleted; files are renamed into place. Any step that reports
     * failure throws a RuntimeException, and the parts already moved stay at the destination.
     */
    private static void moveRecursively(File sourcePath, File destinationPath){
        if (sourcePath.isDirectory()) {
            // Each child keeps its name under destinationPath, so the relative layout of the tree
            // is preserved.
            for (File subFile : sourcePath.listFiles()) {
                File newDestination = new File(destinationPath, subFile.getName());
                moveRecursively(subFile, newDestination);
            }
            // The directory can only be deleted after all its children have moved out. An empty
            // source directory is deleted without being recreated at the destination, because
            // destination directories are made only on behalf of files.
            if( sourcePath.delete()==false) throw new RuntimeException();
        } else {
            // Creates the missing parent chain before the rename, since renameTo does not create
            // directories.
            if (destinationPath.getParentFile().exists() == false) {
                if( destinationPath.getParentFile().mkdirs() == false) throw new RuntimeException();
            }
            // File.renameTo reports failure with false instead of an exception, for example when
            // the platform cannot rename across storage volumes; that false is turned into an
            // exception here.
            if( sourcePath.renameTo(destinationPath) == false) throw new RuntimeException();
        }
    }

    /**
     * Creates each table that a one-row probe cannot read, in a fixed order: config, note groups,
     * notes, photos, audio, points of interest, colors, timers, text items, photo dimensions and
     * history. Seed rows are written only into tables created during this call. The notes seeding
     * uses the group ids produced by the groups step in the same call, so the groups step must
     * stay ahead of the notes step. Calling it again on a complete database only runs the probes.
     */
    public void createDatabase(Context context) {
        //Необходимые таблицы: Config param, Notes group, note items
        boolean isDbReadingSuccess = false;
        SQLiteOpenHelper MyDbHelper = new NotepadDbHelper(context);
        Cursor db_cursor = null;
        String cfgTableName = context.getResources().getString(R.string.tbl_config);
        String grpTableName = context.getResources().getString(R.string.tbl_note_grp);
        String noteTableName = context.getResources().getString(R.string.tbl_note);
        String groupCreateQuery, noteCreateQuery, tbl_config_create;
        Resources app_resources = context.getApplicationContext().getResources();
        String []note_grp_names;
        String []note_grp_descr;
        String []note_items_names;
        String []note_items_descr;
        long []note_grp_ids = null;
        ContentValues cNoteGrp = new ContentValues();
        ContentValues cNoteItem = new ContentValues();
        // Config table
        String[] wsParams = new String[0];
        // Selects every param name without a limit only to check that the table can be read; the
        // empty strings add no clauses.
        try{
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    cfgTableName,
                    new String[]{context.getString(R.string.tc_cfg_param_name)},
                    "", wsParams, "", "", "", "");
            isDbReadingSuccess = true;
        }catch (Exception e){
            isDbReadingSuccess = false;
        }
        if( isDbReadingSuccess == false ) {
            // The param name is the primary key, so each name can appear once and a duplicate
            // insert below throws.
            tbl_config_create = "CREATE TABLE "+cfgTableName+"("
                    + app_resources.getString(R.string.tc_cfg_param_name) + " TEXT PRIMARY KEY,"
                    + app_resources.getString(R.string.tc_cfg_param_value) + " TEXT )";
            try{
                MyDbHelper.getWritableDatabase().execSQL(tbl_config_create);
                isDbReadingSuccess = true;
            }catch (Exception e){
                isDbReadingSuccess = false;
            }
            // Default config values
            if( isDbReadingSuccess == true ) {
                // Sets the locale used for LOCALIZED collation on the writable connection before
                // the default rows are added.
                MyDbHelper.getWritableDatabase().setLocale(Locale.getDefault());
                ContentValues cCfg = new ContentValues();
                // Same path formula as relocateBackupPath, so the two agree on a new install.
                String bcpPath = ContextCompat.getExternalFilesDirs(context,null)[0]
                        +File.separator+context.getString(R.string.appSafSubDirName_prefix);
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(R.string.app_cfg_param_bcp_path)
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        bcpPath
                );
                // Stores the backup path before trying to create the folder. If mkdirs fails, the
                // setting still points at the intended location.
                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);
                File dir = new File(bcpPath);
                // mkdirs reports failure by returning false, which is ignored here; the catch only
                // covers exceptions thrown by the file system layer.
                if( dir.isDirectory() == false ) {
                    try{
                        dir.mkdirs();
                    }catch (Exception e){
                    }
                }
                // Clearing between rows keeps each insert to exactly one name and one value.
                cCfg.clear();
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(R.string.appCfg_rmdToneName)
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        ""
                );
                // The tone name and tone URI defaults are empty strings, not NULL, so
                // getConfigValue returns "" for them on a new install.
                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);
                cCfg.clear();
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(R.string.appCfg_rmdToneUriStr)
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        ""
                );
                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);
                cCfg.clear();
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(R.string.appCfg_rmdVolume)
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        "5"
                );
                // Numeric defaults such as the volume "5" are stored as text; readers parse them.
                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);

                cCfg.clear();
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(R.string.appCfg_adCnt_dpAct)
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        "0"
                );
                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);

                cCfg.clear();
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(R.string.appCfg_lastKnownLocation)
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        "52.520852,13.409466"
                );
                // A single text value holding two comma-separated decimals, which a reader has to
                // split on the comma.
                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);

                cCfg.clear();
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(R.string.appCfg_targetLocation)
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        "-1.0,-1.0"
                );
                // Uses the same two-number text form with -1.0 in both places.
                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);

                cCfg.clear();
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(R.string.appCfg_distanceUnitCategory)
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        "M"
                );
                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);

                cCfg.clear();
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(R.string.appCfg_distanceUnit)
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        "0"
                );

                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);

                cCfg.clear();
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(R.string.appCfg_alertPeriodMs)
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        "15000"
                );
                // The value is stored as the text "15000".
                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);

                // A resource key named for shared preferences is used here as the name of a config
                // row.
                cCfg.clear();
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_name),
                        app_resources.getString(
                                R.string.shPref_lastAlertBeepMs
                        )
                );
                cCfg.put(
                        app_resources.getString(R.string.tc_cfg_param_value),
                        "0"
                );
                MyDbHelper.getWritableDatabase().insertOrThrow(cfgTableName, null, cCfg);
            }

        }
        // Note groups table
        try{
            // Probes the groups table with LIMIT 1. The result flag alone decides whether the
            // table is created and seeded.
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    grpTableName,
                    new String[]{"_id"},
                    "", wsParams, "", "", "","1");
            isDbReadingSuccess = true;
        }catch (Exception e){
            isDbReadingSuccess = false;
        }

        if( isDbReadingSuccess == false ) {
            MyDbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            // AUTOINCREMENT makes SQLite hand out increasing _id values and never reuse ids of
            // deleted rows.
            groupCreateQuery = "CREATE TABLE "+grpTableName+"(_id INTEGER PRIMARY KEY AUTOINCREMENT," ;
            groupCreateQuery += app_resources.getString(R.string.tc_notegrp_name)+" TEXT DEFAULT '', ";
            groupCreateQuery += app_resources.getString(R.string.tc_notegrp_desc) + " TEXT DEFAULT '')";
            try {
                MyDbHelper.getWritableDatabase().execSQL(groupCreateQuery);
                isDbReadingSuccess = true;
            } catch (Exception e) {
                isDbReadingSuccess = false;
            }
            // Populate groups table
            note_grp_names = app_resources.getStringArray(R.array.grp_name_arr);
            note_grp_descr = app_resources.getStringArray(R.array.grp_desc_arr);
            note_grp_ids = new long[note_grp_names.length];
            for(int i=0; i<note_grp_names.length; i++) {
                cNoteGrp.clear();
                cNoteGrp.put(app_resources.getString(R.string.tc_notegrp_name), note_grp_names[i]);
                cNoteGrp.put(app_resources.getString(R.string.tc_notegrp_desc), note_grp_descr[i]);
                // The new row ids are kept in array order because the notes seeding below links
                // its rows to groups through them.
                long row_id = MyDbHelper.getWritableDatabase().insertOrThrow(grpTableName, null, cNoteGrp);
                note_grp_ids[i] = row_id;
            }
        }
        // Note items table
        try{
            // Probe for the notes table; creation and seeding follow only if it fails.
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    noteTableName,
                    new String[] {"_id"},
                    "", wsParams, "", "", "","1");
            isDbReadingSuccess = true; // Table exists
        }catch (Exception e){
            isDbReadingSuccess = false; // Table absent. Create new one
        }

        if( isDbReadingSuccess == false ) {
            MyDbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            noteCreateQuery = "CREATE TABLE "+ noteTableName +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT," ;
            // Declares the group id column with a references clause. The default values of the
            // DATE columns below are -1, and task status defaults to 0.
            noteCreateQuery += app_resources.getString(R.string.tc_note_grpId) +
                    " INTEGER references _id("
                    + grpTableName +"),";
            noteCreateQuery += app_resources.getString(R.string.tc_note_title)+" TEXT DEFAULT '', ";
            noteCreateQuery += app_resources.getString(R.string.tc_note_desc) + " TEXT DEFAULT '', ";
            noteCreateQuery += app_resources.getString(R.string.tc_note_task_status) + " INTEGER DEFAULT 0, ";
            // SQLite gives a DATE column numeric affinity, so the millisecond values inserted
            // below are stored as integers.
            noteCreateQuery += app_resources.getString(R.string.tc_note_due_ts) + " DATE DEFAULT -1, ";
            noteCreateQuery += app_resources.getString(R.string.tc_note_rmd_ts) + " DATE DEFAULT -1, ";
            noteCreateQuery += app_resources.getString(R.string.tc_note_done_ts) + " DATE DEFAULT -1,";
            noteCreateQuery += app_resources.getString(R.string.tc_todo_list_pos) + " INTEGER DEFAULT -1 )";
            try{
                MyDbHelper.getWritableDatabase().execSQL(noteCreateQuery);
                isDbReadingSuccess = true;
            }catch (Exception e){
                isDbReadingSuccess = false;
            }
            //Note item data preparation
            // grp_item_descr_arr is read at the positions of grp_item_name_arr. The -9999 pass
            // reads element 0, so the name array must not be empty.
            note_items_names = app_resources.getStringArray(R.array.grp_item_name_arr);
            note_items_descr = app_resources.getStringArray(R.array.grp_item_descr_arr);
            // Every item for every group
            for (int i=0; i<note_grp_ids.length; i++) {
                for (int j=0; j<note_items_names.length; j++) {
                    cNoteItem.clear();
                    cNoteItem.put(app_resources.getString(R.string.tc_note_grpId), note_grp_ids[i]);
                    cNoteItem.put(app_resources.getString(R.string.tc_note_title), note_items_names[j]);
                    cNoteItem.put(app_resources.getString(R.string.tc_note_desc), note_items_descr[j]);
                    MyDbHelper.getWritableDatabase().insertOrThrow(noteTableName, null, cNoteItem);
                }
            }
            // First item per group with due ts -9999
            for (int i=0; i<note_grp_ids.length; i++) {
                cNoteItem.clear();
                cNoteItem.put(app_resources.getString(R.string.tc_note_grpId), note_grp_ids[i]);
                cNoteItem.put(app_resources.getString(R.string.tc_note_title), note_items_names[0]);
                cNoteItem.put(app_resources.getString(R.string.tc_note_desc), note_items_descr[0]);
                cNoteItem.put(app_resources.getString(R.string.tc_note_task_status), 0);

                // Stored as an integer; any comparison against real due times sees it as far below
                // them.
                cNoteItem.put(app_resources.getString(R.string.tc_note_due_ts), Integer.valueOf(-9999));
                MyDbHelper.getWritableDatabase().insertOrThrow(noteTableName, null, cNoteItem);
            }
            // Items with due ts one day apart, starting two days ago
            Calendar cd = Calendar.getInstance();
            cd.add(Calendar.DATE, -2);
            for (int i = 0; i < note_grp_ids.length; i++) {
                for (int j = 0; j < note_items_names.length; j++) {
                    cNoteItem.clear();
                    cNoteItem.put(app_resources.getString(R.string.tc_note_grpId), note_grp_ids[i]);
                    cNoteItem.put(app_resources.getString(R.string.tc_note_title), note_items_names[j]);
                    cNoteItem.put(app_resources.getString(R.string.tc_note_desc), note_items_descr[j]);
                    cNoteItem.put(app_resources.getString(R.string.tc_note_task_status), 0);
                    // Only the minute is fixed at 30; the hour, second and millisecond keep the
                    // values taken from the moment of the call.
                    cd.set(Calendar.MINUTE, 30);

                    cNoteItem.put(app_resources.getString(R.string.tc_note_due_ts), cd.getTimeInMillis());

                    // Moves the calendar forward one day after the due time has been copied into
                    // the row, so the next row is due one day later.
                    cd.add(Calendar.DATE, 1);
                    MyDbHelper.getWritableDatabase().insertOrThrow(noteTableName, null, cNoteItem);
                }
            }
        }
        //Create tbl_cuphoto for photos attachments
        isDbReadingSuccess = false;
        // The flag is reset before each of the following probes; the try block sets it to its
        // final value either way.
        try{
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    context.getResources().getString(R.string.db_tbl_cuphoto),
                    new String[] {"_id"},
                    "", wsParams, "", "", "","1");
            isDbReadingSuccess = true; // Table exists
        }catch (Exception e){
            isDbReadingSuccess = false; // Table absent. Create new one
        }

        if( isDbReadingSuccess == false ) {
            // Photo attachment rows link to their parent through an integer column that defaults
            // to -1, and file name, title and description default to empty text. No sample rows
            // are inserted.
            String cuphotoCreateQuery =
                    "CREATE TABLE "+ context.getResources().getString(R.string.db_tbl_cuphoto) +"("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + context.getResources().getString(R.string.tc_cuphoto_cuId) + " INTEGER DEFAULT -1,"
                    + context.getResources().getString(R.string.tc_cuphoto_fname) + " TEXT DEFAULT '',"
                    + context.getResources().getString(R.string.tc_cuphoto_title) + " TEXT DEFAULT '',"
                    + context.getResources().getString(R.string.tc_cuphoto_descr) + " TEXT DEFAULT '')";
            try {
                MyDbHelper.getWritableDatabase().execSQL(cuphotoCreateQuery);
            } catch (Exception e) {
            }
        }
        // Create table to store audio comments
        isDbReadingSuccess = false;
        // Audio table probe; the sample row is written only if the table is created here.
        try{
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    context.getResources().getString(R.string.tbl_note2audio),
                    new String[] {"_id"},
                    "", wsParams, "", "", "", "1");
            isDbReadingSuccess = true; // Table exists
        }catch (Exception e){
            isDbReadingSuccess = false; // Table absent. Create new one
        }

        ContentValues cTestAudio1 = new ContentValues();
        if( isDbReadingSuccess == false ) {
            String noteAudioCreateQuery =
                    "CREATE TABLE "+ context.getResources().getString(R.string.tbl_note2audio) +"("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + context.getResources().getString(R.string.tc_note2audio_noteId) + " INTEGER DEFAULT -1,"
                    + context.getResources().getString(R.string.tc_note2audio_fname) + " TEXT DEFAULT '',"
                    + context.getResources().getString(R.string.tc_note2audio_title) + " TEXT DEFAULT '',"
                    + context.getResources().getString(R.string.tc_note2audio_descr) + " TEXT DEFAULT '')";
            try {
                MyDbHelper.getWritableDatabase().execSQL(noteAudioCreateQuery);
                isDbReadingSuccess = true;
            } catch (Exception e) {
                isDbReadingSuccess = false;
            }

            // Test data
            // The test rows in the attachment tables point at note _id 1. When the notes table was
            // seeded in the same call, that is the first note inserted above, because
            // AUTOINCREMENT numbering starts at 1.
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_note2audio_noteId),
                    Long.valueOf(1)
            );
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_note2audio_title),
                    app_resources.getString(R.string.text_TestAudio1Name)
            );
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_note2audio_fname),
                    app_resources.getString(R.string.text_TestAudio1FileName)
            );
            // insertOrThrow makes a failed sample insert abort the rest of createDatabase, so
            // later tables are not created in that call.
            MyDbHelper.getWritableDatabase().insertOrThrow(
                    context.getResources().getString(R.string.tbl_note2audio),
                    null,
                    cTestAudio1
            );
        }
        // Create table to store points of interest
        isDbReadingSuccess = false;
        // Same probe, create and sample pattern for the points of interest table.
        String poiTableName = app_resources.getString(R.string.db_tbl_poi);
        try{
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    poiTableName,
                    new String[] {"_id"},
                    "", wsParams, "", "", "", "1");
            isDbReadingSuccess = true; // Table exists
        }catch (Exception e){
            isDbReadingSuccess = false; // Table absent. Create new one
        }

        if( isDbReadingSuccess == false ) {
            // The name and description columns are declared as STRING, which SQLite maps to
            // numeric affinity, so text that looks like a number may be stored as a number. The
            // longitude and latitude columns are REAL, with -1.0 as their default.
            String poiCreateQuery =
                    "CREATE TABLE "+ poiTableName +"("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + app_resources.getString(R.string.tc_poi_parent_noteId) + " INTEGER DEFAULT -1,"
                            + app_resources.getString(R.string.tc_poi_name) + " STRING DEFAULT '',"
                            + app_resources.getString(R.string.tc_poi_desc) + " STRING DEFAULT '',"
                            + app_resources.getString(R.string.tc_poi_gpsLon) + " REAL DEFAULT -1.0,"
                            + app_resources.getString(R.string.tc_poi_gpsLat) + " REAL DEFAULT -1.0,"
                            + app_resources.getString(R.string.tc_poi_def_zoom) + " INTEGER DEFAULT 17 )";
            try {
                MyDbHelper.getWritableDatabase().execSQL(poiCreateQuery);
                isDbReadingSuccess = true;
            } catch (Exception e) {
                isDbReadingSuccess = false;
            }

            // Reuses the audio sample's map; clear removes the audio column names so they are not
            // sent to this table.
            cTestAudio1.clear();
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_poi_parent_noteId),
                    Long.valueOf(1)
            );
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_poi_name),
                    app_resources.getString(R.string.text_TestLocation1Name)
            );
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_poi_desc),
                    "..."
            );
            // The float values are widened to double by SQLite's REAL storage, so reading them
            // back can show extra digits beyond the literals.
            float lat = 52.409523F;
            float lon = 12.945831F;
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_poi_gpsLat),
                    lat
            );
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_poi_gpsLon),
                    lon
            );
            MyDbHelper.getWritableDatabase().insertOrThrow(
                    poiTableName,
                    null,
                    cTestAudio1
            );
        }
        // Create table to store Color hue/subhue information
        isDbReadingSuccess = false;
        // Color table probe, followed by creation and one sample row.
        String colorTableName = app_resources.getString(R.string.db_tbl_color);
        try{
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    colorTableName,
                    new String[] {"_id"},
                    "", wsParams, "", "", "", "1");
            isDbReadingSuccess = true; // Table exists
        }catch (Exception e){
            isDbReadingSuccess = false; // Table absent. Create new one
        }

        if( isDbReadingSuccess == false ) {
            String colorCreateQuery =
                    "CREATE TABLE "+ colorTableName +"("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + app_resources.getString(R.string.tc_color_parent_noteId) + " INTEGER DEFAULT -1,"
                            + app_resources.getString(R.string.tc_color_name) + " STRING DEFAULT '',"
                            + app_resources.getString(R.string.tc_color_desc) + " STRING DEFAULT '',"
                            + app_resources.getString(R.string.tc_color_hue_color) + " INTEGER DEFAULT 0,"
                            + app_resources.getString(R.string.tc_color_subhue_color) + " INTEGER DEFAULT 0,"
                            + app_resources.getString(R.string.tc_color_brigh_color) + " INTEGER DEFAULT 0 )";
            try {
                MyDbHelper.getWritableDatabase().execSQL(colorCreateQuery);
                isDbReadingSuccess = true;
            } catch (Exception e) {
                isDbReadingSuccess = false;
            }

            cTestAudio1.clear();
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_color_parent_noteId),
                    Long.valueOf(1)
            );
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_color_name),
                    app_resources.getString(R.string.text_TestColor1Name)
            );
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_color_desc),
                    "..."
            );
            // Cyan
            int hueColor = Color.CYAN;
            int subhueColor =  -16721665;
            int brighnessColor =  -16748907;
            // The three sample values are stored as packed integers, taken unchanged from
            // Color.CYAN and the two literals above.
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_color_hue_color),
                    hueColor
            );
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_color_subhue_color),
                    subhueColor
            );
            cTestAudio1.put(
                    app_resources.getString(R.string.tc_color_brigh_color),
                    brighnessColor
            );
            MyDbHelper.getWritableDatabase().insertOrThrow(
                    colorTableName,
                    null,
                    cTestAudio1
            );
        }

        // Create table to store Timer information
        isDbReadingSuccess = false;
        // Timer table probe; creation and two sample timers follow.
        String rtcTimerTableName = app_resources.getString(R.string.db_tbl_rtctimer);
        try{
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    rtcTimerTableName,
                    new String[] {"_id"},
                    "", wsParams, "", "", "", "1");
            isDbReadingSuccess = true; // Table exists
        }catch (Exception e){
            isDbReadingSuccess = false; // Table absent. Create new one
        }
        if( isDbReadingSuccess == false ) {
            String rtcTimerCreateQuery =
                    "CREATE TABLE "+ rtcTimerTableName +"("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + app_resources.getString(R.string.tc_rtc_parent_noteId) + " INTEGER DEFAULT -1,"
                            + app_resources.getString(R.string.tc_rtc_name) + " STRING DEFAULT '',"
                            + app_resources.getString(R.string.tc_rtc_desc) + " STRING DEFAULT '',"
                            + app_resources.getString(R.string.tc_rtc_start_ts) + " DATE DEFAULT 0,"
                            + app_resources.getString(R.string.tc_rtc_duration_ms) + " DATE DEFAULT 0 )";
            try {
                MyDbHelper.getWritableDatabase().execSQL(rtcTimerCreateQuery);
                isDbReadingSuccess = true;
            } catch (Exception e) {
                isDbReadingSuccess = false;
            }

            ContentValues c_rtc_data = new ContentValues();
            c_rtc_data.put(
                    app_resources.getString(R.string.tc_rtc_parent_noteId),
                    Long.valueOf(1)
            );
            c_rtc_data.put(
                    app_resources.getString(R.string.tc_rtc_name),
                    app_resources.getString(R.string.text_TestTimer1Name)
            );
            c_rtc_data.put(
                    app_resources.getString(R.string.tc_rtc_start_ts),
                    Long.valueOf(0)
            );
            // 12000 ms is 12 seconds.
            int duration = 12000;
            c_rtc_data.put(
                    app_resources.getString(R.string.tc_rtc_duration_ms),
                    Integer.valueOf(duration)
            );
            MyDbHelper.getWritableDatabase().insertOrThrow(
                    rtcTimerTableName,
                    null,
                    c_rtc_data
            );

            c_rtc_data.clear();
            c_rtc_data.put(
                    app_resources.getString(R.string.tc_rtc_parent_noteId),
                    Long.valueOf(1)
            );
            c_rtc_data.put(
                    app_resources.getString(R.string.tc_rtc_name),
                    app_resources.getString(R.string.text_TestTimer2Name)
            );
            c_rtc_data.put(
                    app_resources.getString(R.string.tc_rtc_start_ts),
                    Long.valueOf(0)
            );
            // 1000 × (60 × 6 + 52) = 1000 × 412 = 412000 ms, which is 6 minutes 52 seconds.
            duration = 1000 * (60 * 6 + 52);
            c_rtc_data.put(
                    app_resources.getString(R.string.tc_rtc_duration_ms),
                    Integer.valueOf(duration)
            );
            MyDbHelper.getWritableDatabase().insertOrThrow(
                    rtcTimerTableName,
                    null,
                    c_rtc_data
            );
        }

        // Create table to store static text information
        isDbReadingSuccess = false;
        // Text items table probe; creation and five sample rows follow.
        String TextItemTableName = app_resources.getString(R.string.db_tbl_textitem);
        try{
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    TextItemTableName,
                    new String[] {"_id"},
                    "", wsParams, "", "", "", "1");
            isDbReadingSuccess = true; // Table exists
        }catch (Exception e){
            isDbReadingSuccess = false; // Table absent. Create new one
        }
        if( isDbReadingSuccess == false ) {
            String textItemCreateQuery =
                    "CREATE TABLE "+ TextItemTableName +"("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + app_resources.getString(R.string.tc_text_parent_noteId) + " INTEGER DEFAULT -1,"
                            + app_resources.getString(R.string.tc_text_src_type) + " INTEGER DEFAULT 0,"
                            + app_resources.getString(R.string.tc_text_name) + " TEXT DEFAULT '',"
                            + app_resources.getString(R.string.tc_text_content) + " TEXT DEFAULT '' )";
            try {
                MyDbHelper.getWritableDatabase().execSQL(textItemCreateQuery);
                isDbReadingSuccess = true;
            } catch (Exception e) {
                isDbReadingSuccess = false;
            }

            // Five sample rows follow: two with source type 0, two with type 1 and one with type
            // 3, all linked to note _id 1.
            ContentValues c_text_item = new ContentValues();
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_parent_noteId),
                    Long.valueOf(1)
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_src_type),
                    0 // - "Ocr Text"
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_name),
                    app_resources.getString(R.string.text_TestTextScan1Name)
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_content),
                    "Test"
            );
            MyDbHelper.getWritableDatabase().insertOrThrow(
                    TextItemTableName,
                    null,
                    c_text_item
            );

            c_text_item.clear();
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_parent_noteId),
                    Long.valueOf(1)
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_src_type),
                    0 // - "Ocr Text"
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_name),
                    app_resources.getString(R.string.text_TestTextScan2Name)
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_content),
                    "Test"
            );
            MyDbHelper.getWritableDatabase().insertOrThrow(
                    TextItemTableName,
                    null,
                    c_text_item
            );

            c_text_item.clear();
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_parent_noteId),
                    Long.valueOf(1)
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_src_type),
                    1 // - "Qr Text"
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_name),
                    app_resources.getString(R.string.text_TestQR1Name)
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_content),
                    "QR Test"
            );
            MyDbHelper.getWritableDatabase().insertOrThrow(
                    TextItemTableName,
                    null,
                    c_text_item
            );

            c_text_item.clear();
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_parent_noteId),
                    Long.valueOf(1)
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_src_type),
                    1 // - "Qr Text"
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_name),
                    app_resources.getString(R.string.text_TestQR2Name)
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_content),
                    "QR Test"
            );
            MyDbHelper.getWritableDatabase().insertOrThrow(
                    TextItemTableName,
                    null,
                    c_text_item
            );

            c_text_item.clear();
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_parent_noteId),
                    Long.valueOf(1)
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_src_type),
                    3 // - "Raw Text"
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_name),
                    app_resources.getString(R.string.text_TestRawTextName)
            );
            c_text_item.put(
                    app_resources.getString(R.string.tc_text_content),
                    app_resources.getString(R.string.text_TestRawTextContent)
            );
            MyDbHelper.getWritableDatabase().insertOrThrow(
                    TextItemTableName,
                    null,
                    c_text_item
            );
        }

        // Photo dimensions table
        try{
            // The photo dimensions table is created empty; its coordinate columns default to -1.
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    context.getResources().getString(R.string.db_tbl_photodimens),
                    new String[] {"_id"},
                    "", wsParams, "", "", "","1");
            isDbReadingSuccess = true;
        }catch (Exception e){
            isDbReadingSuccess = false;
        }

        if( isDbReadingSuccess == false ) {
            MyDbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            String photoDimensCreateQuery = "CREATE TABLE "
                    +context.getResources().getString(R.string.db_tbl_photodimens)+"("
                    +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    +context.getResources().getString(R.string.tc_pd_photo_id)+" INTEGER DEFAULT -1,"
                    +context.getResources().getString(R.string.tc_pd_dimention_text)+" TEXT DEFAULT '', "
                    +context.getResources().getString(R.string.tc_pd_units_text)+" TEXT DEFAULT '',"
                    +context.getResources().getString(R.string.tc_pd_start_x)+" INTEGER DEFAULT -1,"
                    +context.getResources().getString(R.string.tc_pd_start_y)+" INTEGER DEFAULT -1,"
                    +context.getResources().getString(R.string.tc_pd_end_x)+" INTEGER DEFAULT -1,"
                    +context.getResources().getString(R.string.tc_pd_end_y)+" INTEGER DEFAULT -1)";
            try {
                MyDbHelper.getWritableDatabase().execSQL(photoDimensCreateQuery);
                isDbReadingSuccess = true;
            } catch (Exception e) {
                isDbReadingSuccess = false;
            }
        }

        // History table
        try{
            // The history table gets no sample rows. Its due time column is part of the CREATE
            // statement here, while upgradeSchema adds it with a separate ALTER.
            db_cursor = MyDbHelper.getWritableDatabase().query(
                    app_resources.getString(R.string.db_tbl_history),
                    new String[] {"_id"},
                    "", wsParams, "", "", "","1");
            isDbReadingSuccess = true;
        }catch (Exception e){
            isDbReadingSuccess = false;
        }

        if( isDbReadingSuccess == false ) {
            String historyCreateQuery = "CREATE TABLE "
                    +app_resources.getString(R.string.db_tbl_history)+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,";
            historyCreateQuery += app_resources.getString(R.string.tc_hist_complete_ts)+" DATE DEFAULT -1,";
            historyCreateQuery += app_resources.getString(R.string.tc_hist_td_due_ts)+" DATE DEFAULT -1,";
            historyCreateQuery += app_resources.getString(R.string.tc_hist_grp_name)+" TEXT DEFAULT '',";
            historyCreateQuery += app_resources.getString(R.string.tc_hist_item_name)+" TEXT DEFAULT '',";
            historyCreateQuery += app_resources.getString(R.string.tc_hist_item_desc)+" TEXT DEFAULT '',";
            historyCreateQuery += app_resources.getString(R.string.tc_hist_closing_comment)+" TEXT DEFAULT '' )";
            try{
                MyDbHelper.getWritableDatabase().execSQL(historyCreateQuery);
                isDbReadingSuccess = true;
            }catch (Exception e){
                isDbReadingSuccess=false;
            }
        }

        // Closes the cursor left by the last probe, then the helper and its connection.
        if(db_cursor!=null) db_cursor.close();
        MyDbHelper.close();
    }

    public boolean upgradeSchema(Context context){
        // The quoted '-1' makes the default the text -1. Because the column has DATE (numeric)
        // affinity, SQLite stores it as the number -1, the same as the -1 default used in
        // createDatabase.
        addColumnIfAbsent(
                context,
                context.getString(R.string.tbl_note),
                context.getString(R.string.tc_note_rmd_ts),
                "DATE",
                "'-1'"
        );
        // These four names and defaults match the ones createDatabase seeds, so an upgraded
        // database and a new one hold the same config rows.
        insertParamIfAbsent(
                context,
                context.getString(R.string.appCfg_rmdToneName),
                ""
        );
        insertParamIfAbsent(
                context,
                context.getString(R.string.appCfg_rmdToneUriStr),
                ""
        );
        insertParamIfAbsent(
                context,
                context.getString(R.string.appCfg_rmdVolume),
                "5"
        );
        insertParamIfAbsent(
                context,
                context.getString(R.string.appCfg_adCnt_dpAct),
                "0"
        );

        addColumnIfAbsent(context,
            context.getString(R.string.tbl_note),
            context.getString(R.string.tc_todo_list_pos),
            "INTEGER",
            "-1");

        //Create textItemTable
        String ddl =
            "CREATE TABLE "+context.getString(R.string.db_tbl_textitem)+"("
            +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            +context.getString(R.string.tc_text_parent_noteId)+" INTEGER DEFAULT -1,"
            +context.getString(R.string.tc_text_src_type)+" INTEGER DEFAULT 0,"
            +context.getString(R.string.tc_text_name)+" TEXT DEFAULT '',"
            +context.getString(R.string.tc_text_content)+" TEXT DEFAULT '' )";
        // The text columns are TEXT here as in createDatabase. Tables made before with STRING
        // (numeric affinity) keep their type.
        createTableIfAbsent(context,context.getString(R.string.db_tbl_textitem),ddl);

        // History table
        ddl =
        "CREATE TABLE "+context.getString(R.string.db_tbl_history)+"("
        +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        +context.getString(R.string.tc_hist_complete_ts)+" DATE DEFAULT -1,"
        +context.getString(R.string.tc_hist_grp_name)+" TEXT DEFAULT '',"
        +context.getString(R.string.tc_hist_item_name)+" TEXT DEFAULT '',"
        +context.getString(R.string.tc_hist_item_desc)+" TEXT DEFAULT '',"
        +context.getString(R.string.tc_hist_closing_comment)+" TEXT DEFAULT '' )";
        // This DDL lacks the due time column, which the addColumnIfAbsent call below supplies. The
        // column order then differs from createDatabase's, so the table should be read by column
        // name.
        boolean isCreated = createTableIfAbsent(
            context,
            context.getString(R.string.db_tbl_history),
            ddl
        );

        // Runs after the table creation so that it finds a table to alter. It adds the due time
        // column both to older history tables and to one created just above.
        addColumnIfAbsent(
        context,
        context.getString(R.string.db_tbl_history),
        context.getString(R.string.tc_hist_td_due_ts),
        "DATE",
        "-1"
        );

        // One helper is shared by the renumbering and the backup and closed after both. It is
        // opened only after the schema changes, so both see the new columns.
        NotepadDbHelper appDbHelper = new NotepadDbHelper(context);
        NoteDao.renumberTodoListPos(context, appDbHelper);
        MediaBackup mb = new MediaBackup();
        mb.backupAttachments(context, appDbHelper);
        appDbHelper.close();

        // Reports only the history table result; failures in the earlier steps either throw or are
        // not reflected here.
        return isCreated;
    }
}
