package photo;

import android.app.Activity;

import androidx.documentfile.provider.DocumentFile;

import app.storage.AudioFileStore;

/**
 * Deletes a photo file from the chosen storage folder, where it lives at <folder>/<cuId>/<fileName>.
 */
public class PhotoFileDeleter {

	/**
	 * A missing folder or file throws; the callers swallow it.
	 */
	public void deleteFile(Activity act, String cuId, String fileName) {
		DocumentFile storeRootDir = DocumentFile.fromTreeUri(act, new AudioFileStore().getFolderUri(act));
		storeRootDir.findFile(cuId).findFile(fileName).delete();
	}
}
