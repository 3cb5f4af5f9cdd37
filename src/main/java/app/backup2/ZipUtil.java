package app.backup2;

import android.app.Activity;
import android.net.Uri;

import gmin.app.notepad.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs and unpacks the backup zip. Every zip holds an "info.dat" entry with the backup format
 * version, which restoreBackup looks for before it reads the data file.
 */
public class ZipUtil {
	public static final int infoMode = 0;
	public static final int dataMode = 1;

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	/**
	 * Writes folder/zipName with info.dat and each named file of folder. Returns false when that
	 * fails; the error is printed.
	 */
	public static boolean zip(String folder, String zipName, String[] fileNames) {
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(folder + File.separator + zipName));
			zos.putNextEntry(new ZipEntry("info.dat"));
			zos.write(("" + BackupUtil.version).getBytes());
			zos.closeEntry();
			for (String name : fileNames) {
				zos.putNextEntry(new ZipEntry(name));
				FileInputStream in = new FileInputStream(folder + File.separator + name);
				copy(in, zos);
				in.close();
				zos.closeEntry();
			}
			zos.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Extracts one entry of the zip document at zipUri into destFolder: info.dat in infoMode, the
	 * backup data file in dataMode. Returns false when the entry is missing or unreadable.
	 */
	public static boolean unzip(Activity act, Uri zipUri, String destFolder, int mode) {
		String wanted = mode == infoMode ? "info.dat" : act.getString(R.string.text_bcp_DbDataFileName);
		boolean found = false;
		try {
			ZipInputStream zis = new ZipInputStream(act.getContentResolver().openInputStream(zipUri));
			for (ZipEntry e; (e = zis.getNextEntry()) != null;)
				if (e.getName().equals(wanted)) {
					FileOutputStream out = new FileOutputStream(destFolder + File.separator + wanted);
					copy(zis, out);
					out.close();
					found = true;
				}
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return found;
	}
}
