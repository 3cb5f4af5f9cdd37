/*
 * Copies note attachments from a local backup folder into a document tree that the user has
 * granted. backupAttachments reads the backup path from app config and walks its audio and photo
 * subfolders. It matches each file by name against the stored audio-note or photo records, then
 * hands the file to copyFileToBackup. That method writes the file under a folder named after the
 * record's note id and then deletes the local file.
 */
package app.backup;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import gmin.app.notepad.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;

import app.backup2.AudioNoteDao;
import app.backup2.ColorRecord;
import app.backup2.CuPhotoDao;
import app.backup2.DatabaseSetup;
import app.backup2.NotepadDbHelper;
import app.storage.AudioFileStore;

public class MediaBackup {

    /**
     * Finds or creates a child folder named after cuId in the granted tree, replaces any file
     * there with the same name, and streams afile into it. It returns false only when the tree URI
     * is null or does not resolve to an existing folder.
     */
    private boolean copyFileToBackup(Context context, AudioFileStore afs, Uri uri, File afile, long cuId) {

        if (uri == null) {
            return false;
        }

        DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
        if (dir == null || !dir.exists()) {
            return false;
        }

        // String concatenation gives the id in decimal, so cuId 42 becomes the folder name "42".
        String cuIdName = cuId + "";

        // An existing folder is reused, so files for the same note id collect in one place across
        // runs.
        DocumentFile cacheDir = dir.findFile(cuIdName);
        if (cacheDir == null) {
            cacheDir = dir.createDirectory(cuIdName);
        }

        DocumentFile destFile = cacheDir.findFile(afile.getName());

        // Removing the old file first makes the new copy take its place instead of sitting beside
        // it.
        if (destFile != null) {
            destFile.delete(); //overwrite
        }
        destFile = cacheDir.createFile("application/*", afile.getName());

        try {
            FileInputStream in = new FileInputStream(afile);
            OutputStream out = context.getContentResolver().openOutputStream(destFile.getUri());

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; the data moves in 1 KB
            // chunks.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();

            // This line is inside the try block, so the local file is deleted only if every read,
            // write and close before it succeeded.
            afile.delete();

        } catch (Exception e) {

        }

        return true;
    }

    public boolean canBackup(Context context) {
        return true;
    }

    public boolean backupAttachments(Context context, NotepadDbHelper dbHelper) {


        if (!canBackup(context)) {
            return false;
        }

        AudioFileStore afs = new AudioFileStore();
        // Without a destination tree there is nowhere to copy to, so the backup stops before
        // touching any files.
        Uri uri = afs.getFolderUri(context);
        if (uri == null) {
            return false;
        }

        // The string resource holds a config key; getConfigValue turns that key into the actual
        // backup path.
        String backupRoot = context.getString(R.string.app_cfg_param_bcp_path);
        backupRoot = DatabaseSetup.getConfigValue(context, backupRoot);

        File backupDir = new File(backupRoot);
        if (!backupDir.exists()) {
            return false;
        }
        if (!backupDir.isDirectory()) {
            return false;
        }

        // Only entries whose names equal the audio_dir or photo_dir resources are scanned, and
        // every other entry is ignored.
        for (File subDir : backupDir.listFiles()) {
            if (subDir.getName().equals(context.getString(R.string.audio_dir))) {
                for (File afile : subDir.listFiles()) {
                    // The record list is loaded again for every file, so the work grows with the
                    // number of files times the number of records. A file whose name matches two
                    // records is copied once for each, into each record's id folder.
                    List<ColorRecord> audioNoteList = AudioNoteDao.getRecords(-9999L, context, dbHelper);
                    for (ColorRecord audioNote : audioNoteList) {
                        if (afile.getName().equals(audioNote.getValues().getAsString(context.getString(R.string.tc_note2audio_fname)))) {
                            long cuId = audioNote.getValues().getAsLong(context.getString(R.string.tc_note2audio_noteId));
                            copyFileToBackup(context, afs, uri, afile, cuId);
                        }
                    }
                }
            }//audio
            if (subDir.getName().equals(context.getString(R.string.photo_dir))) {
                for (File afile : subDir.listFiles()) {
                    List<ColorRecord> cuPhotoList = CuPhotoDao.loadRows(-9999L, context, dbHelper);
                    for (ColorRecord cuPhoto : cuPhotoList) {
                        if (afile.getName().equals(cuPhoto.getValues().getAsString(context.getString(R.string.tc_cuphoto_fname)))) {
                            long cuId = cuPhoto.getValues().getAsLong(context.getString(R.string.tc_cuphoto_cuId));
                            copyFileToBackup(context, afs, uri, afile, cuId);
                        }
                    }
                }
            }//photo
        }

        // Reached once the whole directory walk finishes.
        return true;
    }

}
