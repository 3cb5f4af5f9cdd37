/*
 * Moves photo files into the configured backup directory, keeps their rows in step through
 * CuPhotoDao, and deletes files and rows again. Every directory is the bcp_path config value plus
 * a resource folder name, and a thumbnail shares its photo's name with a "t" prefix. importPhoto
 * copies a file in and inserts its row. deletePhotoFiles removes the files behind all rows of a
 * cuId. The cb callback handles a delete_btn message by removing one photo's files, row and list
 * entry. Each of these returns without acting when bcp_path is null or empty.
 */
package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import gmin.app.notepad.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class PhotoFileManager {

    /**
     * Supplied by the constructor and used by importPhoto, queryLastImagePath and cb for
     * resources, views and database access.
     */
    NotepadDbHelper helper;
    Activity activity;

    public PhotoFileManager(Activity a, NotepadDbHelper h) {
        activity = a;
        helper = h;
    }

    /**
     * Returns the DATA path of the MediaStore image with the highest _ID, or null when the query
     * gives no cursor or no rows.
     */
    private String queryLastImagePath() {
        String path = null;
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        };
        Cursor cursor = activity.getContentResolver()
                .query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        , projection
                        , null
                        , null
                        , MediaStore.Images.Media._ID + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                );
            }
            cursor.close();
        }

        return path;
    }

    /**
     * Deletes the photo and thumbnail files named by each row for cuId but leaves the rows
     * themselves in place. For a row named "a.jpg" it removes photo_dir/a.jpg and
     * photo_dir/ta.jpg. A file that is missing or cannot be deleted is skipped.
     */
    public static void deletePhotoFiles(long cuId, Activity activity, NotepadDbHelper helper) {

        String bcp_path = DatabaseSetup.loadConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcp_path == null) {
            return;
        }
        if (bcp_path.equals("")) {
            return;
        }
        String photoDir = bcp_path + "/" + activity.getResources().getString(R.string.photo_dir);

        ArrayList<ColorRecord> phs = null;
        phs = CuPhotoDao.loadRows(cuId, activity, helper);
        if (phs == null) {
            return;
        }
        for (ColorRecord cr : phs) {
            String pfname = cr.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

            File f = new File(photoDir + "/" + pfname);
            try {
                f.delete();
            } catch (Exception e) {
            }
            String p = photoDir + "/t" + pfname;
            File tf = new File(p);
            try {
                tf.delete();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Copies the image into bcp_path/photo_dir for type 1, or dimension_data_dir for type 2, then
     * inserts a row. Any other type, or a failed copy, returns before the row is inserted.
     */
    public void importPhoto(long cuId, String path, int cuPhotoType) {

        // Below API 23 the given path is replaced by the newest MediaStore image; the original
        // path is still used for the delete at the end.
        String cpath = path;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cpath = queryLastImagePath();
        }

        if (cpath == null) {
            return;
        }
        if (cpath.equals("")) {
            return;
        }
        File f;

        // Only the name part is kept, so the copy keeps it, and a file of the same name already in
        // the target directory is overwritten.
        String fname;
        try {
            f = new File(cpath);
            fname = f.getName();
        } catch (Exception e) {
            return;
        }

        String bcp_path = DatabaseSetup.loadConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcp_path == null) {
            return;
        }
        if (bcp_path.equals("")) {
            return;
        }
        String photoDir = bcp_path + "/";

        if (cuPhotoType == 1) {
            photoDir += activity.getResources().getString(R.string.photo_dir);
        } else if (cuPhotoType == 2) {
            photoDir += activity.getResources().getString(R.string.dimension_data_dir);
        } else {
            return;
        }

        // Creates the target directory if needed, copies in 1 KB chunks, then deletes the source
        // at cpath only after the copy succeeded.
        try {
            byte[] buf = new byte[1024];
            InputStream in = null;
            OutputStream out = null;

            File fp = new File(photoDir);
            if (!fp.exists()) {
                fp.mkdirs();
            }
            in = new FileInputStream(cpath);

            out = new FileOutputStream(photoDir + "/" + fname);
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            f = new File(cpath);
            f.delete();
        } catch (Exception e) {
            // Without a copy no row is inserted and the original is kept.
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), cuId);
        cv.put(activity.getResources().getString(R.string.tc_cuphoto_fname), fname);
        // Title and description both get the current date and time.
        cv.put(activity.getString(R.string.tc_cuphoto_title), DateFormats.formatDateTime(activity, Calendar.getInstance()));
        cv.put(activity.getString(R.string.tc_cuphoto_descr), DateFormats.formatDateTime(activity, Calendar.getInstance()));

        CuPhotoDao.insertRow(cv, activity, helper);

        // On API 23 and up this is the same file already deleted after the copy. Below API 23,
        // cpath came from MediaStore, so this removes the file passed in.
        File file = new File(path);
        file.delete();
    }

    /**
     * Acts only on messages whose arg1 is R.id.delete_btn, and expects obj to hold the photo id as
     * a Long. Returns false on every path, so the Handler's own handleMessage also runs.
     */
    private Handler.Callback cb = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            if (message.arg1 != R.id.delete_btn) {
                return false;
            }

            String bcp_path = DatabaseSetup.loadConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
            if (bcp_path == null) {
                return false;
            }
            if (bcp_path.equals("")) {
                return false;
            }
            String photoDir = bcp_path + "/" + activity.getResources().getString(R.string.photo_dir);

            long pid = (long) (message.obj);
            ContentValues cn = CuPhotoDao.loadValues(pid, activity, helper);
            if (cn == null) {
                return false;
            }

            String fname = cn.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

            try {
                File f = new File(photoDir + "/" + fname);
                f.delete();
                // The thumbnail is deleted only if it exists.
                if (new File(photoDir + "/t" + fname).exists()) {
                    new File(photoDir + "/t" + fname).delete();
                }
            } catch (Exception e) {
                return false;
            }

            // The row is deleted only after the file deletes ran without an exception; an
            // exception returns first and keeps the row.
            CuPhotoDao.deleteById(pid, activity, helper);

            // Scans the LinearLayout children of photo_list_ll for a TaggedImageView whose id
            // equals pid, and records the index of the outer child. For example, a match inside
            // the third row gives pos 2, and that whole row is removed.
            boolean removed = false;
            int pos = 0;
            for (int l = 0; l < ((LinearLayout) activity.findViewById(R.id.photo_list_ll)).getChildCount(); l++) {
                if (((LinearLayout) activity.findViewById(R.id.photo_list_ll)).getChildAt(l) instanceof LinearLayout) {
                    LinearLayout il = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.photo_list_ll)).getChildAt(l);
                    for (int t = 0; t < il.getChildCount(); t++) {
                        if (il.getChildAt(t) instanceof TaggedImageView && ((TaggedImageView) il.getChildAt(t)).id == pid) {
                            removed = true;
                            pos = l;
                            break;
                        }
                    }
                }
                if (removed == true) {
                    break;
                }
            }

            final int rowPos = pos;
            if (removed) {
                // The removal is posted, so it runs on a later turn of this thread's loop rather
                // than inside the message callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) activity.findViewById(R.id.photo_list_ll)).removeViewAt(rowPos);
                        ((LinearLayout) activity.findViewById(R.id.photo_list_ll)).invalidate();
                    }
                });
            }

            return false;
        }
    };

}
