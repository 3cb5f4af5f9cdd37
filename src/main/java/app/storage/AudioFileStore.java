package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import app.backup2.ThemeUtils;
import gmin.app.notepad.free.R;

/**
 * The storage folder the user picks (a document tree). A note's files live at
 * folder/noteId/fileName, backup zips at the top of the folder. The folder's Uri is kept in the
 * app's SharedPreferences.
 */
public class AudioFileStore {

    private static final String FOLDER_KEY = "storageTreeUri";

    /** The picked folder, or null when none has been picked. */
    public Uri getFolderUri(Context context) {
        String uri = context.getSharedPreferences(context.getPackageName(), 0).getString(FOLDER_KEY, null);
        return uri == null ? null : Uri.parse(uri);
    }

    /** True when a folder has been picked and can be reached. */
    public boolean isFolderAvailable(Context context) {
        Uri uri = getFolderUri(context);
        return uri != null && DocumentFile.fromTreeUri(context, uri).exists();
    }

    /** Opens the folder picker; the activity hands the result of request 17032 to saveSelectedFolder. */
    public void requestFolderSelection(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 17032);
    }

    /** The same picker for a backup: AppConfigActivity saves the folder and backs up on request 17033. */
    public void pickBackupFolder(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 17033);
    }

    /**
     * Keeps the picked folder and its read and write grant across restarts. A cancelled pick
     * (no data; EditMeasActivity passes every result) keeps the folder as it was.
     */
    public void saveSelectedFolder(Context context, Intent data) {
        if (data == null) return;
        Uri uri = data.getData();
        context.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.getSharedPreferences(context.getPackageName(), 0).edit().putString(FOLDER_KEY, uri.toString()).apply();
    }

    /** Keeps the read grant of an audio file picked by the user (request 17035). */
    public void handleRingtoneResult(Activity activity, Intent data) {
        activity.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** Uri of folder/dirName/fileName, or null when the folder or the file is missing. */
    public Uri getFileUri(Context context, String dirName, String fileName) {
        Uri uri = getFolderUri(context);
        DocumentFile dir = uri == null ? null : DocumentFile.fromTreeUri(context, uri).findFile(dirName);
        DocumentFile file = dir == null ? null : dir.findFile(fileName);
        return file == null ? null : file.getUri();
    }

    public AudioFileInfo getFileInfo(Context context, Uri uri) {
        return new AudioFileInfo(context, uri.getPath());
    }

    /** Lets the user pick a backup file to restore (request 17034), starting in initialFolder when given. */
    public void startPicker(Activity activity, Uri initialFolder) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        if (initialFolder != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialFolder);
        activity.startActivityForResult(intent, 17034);
    }

    public Uri getUriFromIntent(Activity activity, Intent data) {
        return data.getData();
    }

    public String getFileName(Context context, Uri uri) {
        return DocumentFile.fromSingleUri(context, uri).getName();
    }

    /**
     * Copies localFolder/zipFileName to the top of the picked folder, replacing a file of that
     * name. A failure leaves the backup only in localFolder.
     */
    public void appendToBackup(Activity activity, String localFolder, String zipFileName) {
        try {
            DocumentFile dir = DocumentFile.fromTreeUri(activity, getFolderUri(activity));
            DocumentFile old = dir.findFile(zipFileName);
            if (old != null) old.delete();
            DocumentFile dest = dir.createFile("application/*", zipFileName);
            FileInputStream in = new FileInputStream(new File(localFolder, zipFileName));
            OutputStream out = activity.getContentResolver().openOutputStream(dest.getUri());
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
        }
    }

    /** Shows where an exported file went, or that the export failed. */
    public void notifyExportResult(Activity activity, Uri file, boolean ok) {
        ThemeUtils.showMessage(activity, ok ? getFileInfo(activity, file).getPath() : activity.getString(R.string.text_failed));
    }

    /**
     * Storage label (without its colon: callers add their own), path and name of a document or of
     * the picked folder, read from its Uri path,
     * e.g. ".../document/primary:Notes/42/a.aac": the volume before the first ':', the path after
     * the last one.
     */
    public static class AudioFileInfo {
        private final String label;
        private final String path;

        AudioFileInfo(Context context, String uriPath) {
            label = context.getString(uriPath.substring(0, uriPath.indexOf(':')).contains(context.getString(R.string.dirUriStrPattern_primary))
                    ? R.string.text_DeviceStorageC : R.string.text_SDcardStorageC).replace(":", "");
            path = "/" + uriPath.substring(uriPath.lastIndexOf(':') + 1);
        }

        public String getLabel() {
            return label;
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }
}
