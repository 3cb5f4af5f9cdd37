/*
 * Writes and restores an encrypted, zipped text backup of ten groups of database tables.
 * createBackup writes a marker line and then every exported row through one AES cipher into a data
 * file. It then deletes older archives in the folder, zips the data file, removes it and hands the
 * archive to AudioFileStore. restoreBackup unzips the info and data entries and decrypts the data
 * file line by line. Inside one database transaction it clears the tables and passes each row to
 * the importer for its section. Rows are tagged lines of Base64 field values, built by exportTable
 * and read back by importFields.
 */
package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import gmin.app.notepad.free.R;
import gmin.app.notepad.free.rmd.ReminderService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.storage.AudioFileStore;

public class BackupUtil
{
	/**
	 * Initialization vector used by createCipher for both modes, so an archive only decrypts with
	 * these same bytes.
	 */
	private static final byte[] iv =
			{0x7C, -117, 83, 0x3F, -9, 84, 0x60, 0x49,
			103, -29, 112, 104, -58, 39, -37, 0x3F };
	
	/**
	 * Backup format number; restoreBackup only clears tables and imports rows when the caller's
	 * backupFileVersion equals it.
	 */
	public static int version = 2;
	
	private static void writeHeader(CipherOutputStream cipherOS) throws IOException
	{
		// First line of every data file; restoreBackup discards exactly one line before parsing,
		// so anything written ahead of this would be read as data.
		String header = encodeBase64("npflb")+"\n";
		cipherOS.write(header.getBytes());
	}
	
	/**
	 * Each entry becomes one newline-terminated line. A null list, which exportTable returns for
	 * an empty table, writes nothing, and null entries are skipped.
	 */
	private static void writeLines(CipherOutputStream cipherOS, ArrayList<String> lines) throws IOException
	{
		if (lines != null)
			for (String s : lines)
			{
				if (s==null) continue;
				cipherOS.write((s+"\n").getBytes());
			}
	}

	/**
	 * NO_WRAP keeps the encoded text free of line breaks, which matters because each exported row
	 * must stay on one line for readLine. Both directions use the platform default charset.
	 */
	public static String encodeBase64(String src)
	{  return Base64.encodeToString(src.getBytes(), Base64.NO_WRAP);  }

	public static String decodeBase64(String src)
	{  return new String(Base64.decode(src.getBytes(), Base64.NO_WRAP));  }

	public static String encodeField(String src)
	{  return encodeBase64(src);  }

	public static String decodeField(String src)
	{  return decodeBase64(src);  }

	/**
	 * One backup string per row of the table: the section header before the first row only, then
	 * dr + _id + gt and the columns as fields lt + n + gt + Base64(value) + nlt + n + gt, then ndr.
	 * A null value is written as the text "null". Returns null when the table is empty.
	 */
	public static ArrayList<String> exportTable(Activity act, NotepadDbHelper ndb, String table, String[] cols, int sectionRes)
	{
		ArrayList<String> lines = new ArrayList<String>();
		String lt = act.getString(R.string.lt), nlt = act.getString(R.string.nlt), gt = act.getString(R.string.gt),
				dr = act.getString(R.string.dr), ndr = act.getString(R.string.ndr);
		String header = act.getString(R.string.ltt) + act.getString(sectionRes) + act.getString(R.string.nltt);
		// All rows and columns are read, so the table needs an _id column and every name in cols.
		// Field numbers follow the order of cols: cols {"title","body"} gives fields 0 and 1, so
		// importFields must receive the same array order.
		Cursor c = ndb.getWritableDatabase().query(table, null, null, null, null, null, null);
		while (c.moveToNext())
		{
			String line = header + dr + c.getLong(c.getColumnIndex("_id")) + gt;
			header = "";
			for (int f = 0; f < cols.length; f++)
				line += lt + f + gt + encodeBase64("" + c.getString(c.getColumnIndex(cols[f]))) + nlt + f + gt;
			lines.add(line + ndr);
		}
		c.close();
		return lines.isEmpty() ? null : lines;
	}

	/**
	 * One exported row rebuilt under its old _id, field n into cols[n]; null when a field fails to
	 * decode.
	 */
	public static ContentValues importFields(Activity act, long rowId, String[] fields, String[] cols)
	{
		ContentValues cv = new ContentValues();
		String lt = act.getString(R.string.lt), gt = act.getString(R.string.gt);
		try
		{
			cv.put("_id", rowId);
			// Each split field is tested against every column index; a field whose tag matches
			// none is skipped. The value starts after the first '>', which closes the tag because
			// Base64 text contains no '>'.
			for (String field : fields)
				for (int f = 0; f < cols.length; f++)
					if (field.startsWith(lt + f + gt))
						cv.put(cols[f], decodeBase64(field.substring(field.indexOf(">") + 1)));
		}
		catch (Exception e)
		{
			// Base64.decode throws on malformed text, so one bad field turns the whole row into
			// null rather than a partial set of values.
			return null;
		}
		return cv;
	}
	
	public static String createBackup(String rootBcpFolderName, Activity act, NotepadDbHelper nots_Db)
	{
		Resources res = act.getResources();
		Calendar cal = Calendar.getInstance();
		String zipFilePath=null;
		
		// The name is "bcp-" plus the four-digit year, two-digit month and day, a dash, then hour
		// and minute, so two backups made in the same minute share a name.
		String fileName = "bcp-"
					+ String.format(Locale.getDefault(), "%tY%tm%td-%tH%tM", cal, cal, cal, cal, cal);
		String zipFileName = fileName+res.getString(R.string.text_bcp_zipFileSuffix);
		String dataFileName = act.getString(R.string.text_bcp_DbDataFileName); 
	    final String bkupDataFilePath = rootBcpFolderName+"/"+dataFileName;

		CipherOutputStream cipherOS=null;

		// A leftover data file from an earlier run is removed first; the stream below also opens
		// with append set to false.
		File dataFile = new File(bkupDataFilePath); 
		if (dataFile.exists())
			dataFile.delete();
		
		try
		{
			final Cipher cipher = createCipher(act, Cipher.ENCRYPT_MODE);
			FileOutputStream fstream = new FileOutputStream(bkupDataFilePath, false);
	        cipherOS = new CipherOutputStream(fstream, cipher);

		}
		catch (Exception ex)
		{  ex.printStackTrace();  return zipFilePath;  }

	    try 
	    {
        writeHeader(cipherOS);
        
    	ArrayList<String> list = null;
    	
        // Only a table's first row carries its section header, and restore applies that section to
        // the lines that follow, so each table's rows must be written together right after its
        // header.
        list = MeasRepository.exportAll(act, nots_Db);
        writeLines(cipherOS, list);
        
        list = NoteDao.exportNotes(act, nots_Db);
        writeLines(cipherOS, list);

        list = AudioNoteDao.exportAll(act, nots_Db);
        writeLines(cipherOS, list);

        list = CuPhotoDao.exportAll(act, nots_Db);
        writeLines(cipherOS, list);

        list = PhotoDimensDao.exportAll(act, nots_Db);
        writeLines(cipherOS, list);

        list = LocationDb.exportAll(act, nots_Db);
        writeLines(cipherOS, list);
        
        list = ColorDao.exportColors(act, nots_Db);
        writeLines(cipherOS, list);
        
        list = LocationBackup.exportAll(act, nots_Db);
        writeLines(cipherOS, list);

        list = PhotoBackup.exportAll(act, nots_Db);
        writeLines(cipherOS, list);

        list = AudioBackup.exportAll(act, nots_Db);
        writeLines(cipherOS, list);
                
	    	// Closing finishes the cipher; with CFB8 and no padding the encrypted file has exactly
	    	// as many bytes as the plain text.
	    	cipherOS.flush();
	    	cipherOS.close();
	    }
	    catch (Exception ex){  ex.printStackTrace();  return zipFilePath;  }
	    
	    
		try
		{
			// Cleanup old zip backup files, except dbDatFile
			File folder = new File(rootBcpFolderName);
			// Every file with the zip suffix is deleted before the new archive exists, so after a
			// successful run only the new archive remains. A null listing throws, and the empty
			// catch ignores it.
			String[] fltFileNames = folder.list();
			for (String fileName2 : fltFileNames)
			{		
				if (fileName2.endsWith(act.getString(R.string.text_bcp_zipFileSuffix)))
					if (false == fileName2.endsWith(dataFileName))
					{
						File file = new java.io.File(rootBcpFolderName+"/"+fileName2);
						file.delete();
					}
			}
		}
		catch (Exception e){}
		
		// Collecting data filenames for zipping
	    String[] dataFileNames = new String[] { act.getString(R.string.text_bcp_DbDataFileName) };
	    // Only the data file goes into the archive, and it is deleted next whether or not zipping
	    // succeeded.
	    boolean zipOK = ZipUtil.zip(rootBcpFolderName, zipFileName, dataFileNames);
	    
	    //    Remove db data file:
	    String tempDbDataFilePath = rootBcpFolderName+File.separator+dataFileName;
	    File dataFile1 = new File(tempDbDataFilePath);
	    dataFile1.delete();
	    if (!zipOK)
	    	return zipFilePath;
	    
	    // Runs only after a successful zip; the returned path names the same archive.
	    new AudioFileStore().appendToBackup(act, rootBcpFolderName, zipFileName);
	    
	    zipFilePath = rootBcpFolderName+File.separator+zipFileName;
		
		return zipFilePath;
	}
	
	private static Cipher createCipher(final Context context, int cipherMode)
	{
		String defaultKey = "BACKUP_KEY_PLACEHOLDER_32_BYTES!";
		byte k[] = defaultKey.getBytes();
		
		SecretKeySpec key;
		Cipher cipher=null;
		IvParameterSpec ivSpec;
		String userPass = "";
		try
		{
			android.content.SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	        userPass = sharedPref.getString(context.getString(R.string.appBackupPass_shPrefName), "");
			// The key starts as the default bytes, and a stored password overwrites them from the
			// start. A 5-byte password replaces bytes 0 to 4 and keeps the rest, while a password
			// longer than the key is cut to its length. An empty password leaves the key
			// unchanged.
			if (!userPass.isEmpty())
			{
		        byte[] keyArr = userPass.getBytes("UTF-8");
		        
		        //    Put user's password in Cipher:
				System.arraycopy(keyArr, 0, k, 0, (keyArr.length<k.length) ? keyArr.length : k.length);
			}
    		key = new SecretKeySpec(k, "AES");
    		ivSpec = new IvParameterSpec(iv);
			
    		// CFB8 works one byte at a time, so the streams need no padding. Any failure is only
    		// printed and leaves the returned cipher null.
    		cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(cipherMode, key, ivSpec);
			
		}
		catch (Exception ex)
		{	ex.printStackTrace();	}
		
		return cipher;
	}
	
	private static void restoreSection(Activity parentAct, NotepadDbHelper nots_Db, String sectionId, long mainRecId, String recFields[], boolean checkOnly)
	{
		Resources res = parentAct.getResources();
    	// Section ids are compared with string resources, and an id matching none of these
    	// branches is ignored without error. checkOnly is passed through unchanged to each
    	// importer.
    	if (sectionId.equals(res.getString(R.string.a2f)))
    	{
    		MeasRepository.importRow(parentAct, nots_Db, mainRecId, recFields, checkOnly);
    	}
		else if (sectionId.equals(res.getString(R.string.a3f)))
		{
	        NoteDao.importNote(parentAct, nots_Db, mainRecId, recFields, checkOnly);
		}
		else if (sectionId.equals(res.getString(R.string.a15f)))
		{
	        AudioNoteDao.importRow(parentAct, nots_Db, mainRecId, recFields, checkOnly);
		}
		else if (sectionId.equals(res.getString(R.string.a16f)))
		{
	        CuPhotoDao.importRow(parentAct, nots_Db, mainRecId, recFields, checkOnly);
		}
		else if (sectionId.equals(res.getString(R.string.a17f)))
		{
	        LocationDb.importRow(parentAct, nots_Db, mainRecId, recFields, checkOnly);
		}
		else if (sectionId.equals(res.getString(R.string.a18f)))
		{
	        PhotoDimensDao.importRow(parentAct, nots_Db, mainRecId, recFields, checkOnly);
		}
		else if (sectionId.equals(res.getString(R.string.a19f)))
		{
	        ColorDao.importColors(parentAct, nots_Db, mainRecId, recFields, checkOnly);
		}
		else if (sectionId.equals(res.getString(R.string.a20f)))
		{
	        LocationBackup.importRow(parentAct, nots_Db, mainRecId, recFields, checkOnly);
		}
		else if (sectionId.equals(res.getString(R.string.a21f)))
		{
	        PhotoBackup.importRow(parentAct, nots_Db, mainRecId, recFields, checkOnly);
		}
		else if (sectionId.equals(res.getString(R.string.a22f)))
		{
	        AudioBackup.importRow(parentAct, nots_Db, mainRecId, recFields, checkOnly);
		}
	}
	
	private static void restoreAll(Activity parentAct, NotepadDbHelper nots_Db, boolean checkOnly)
	{
		// Clears every table the backup covers. It runs inside restoreBackup's transaction, so a
		// failed import rolls the deletions back as well.
		MeasRepository.deleteAll(parentAct, nots_Db);
		NoteDao.deleteAllNotes(parentAct, nots_Db);
			AudioNoteDao.deleteAll(parentAct, nots_Db);
		CuPhotoDao.deleteAll(parentAct, nots_Db);
			PhotoDimensDao.deleteAll(parentAct, nots_Db);
		LocationDb.deleteAll(parentAct, nots_Db);
		ColorDao.deleteAllColors(parentAct, nots_Db);
		LocationBackup.deleteAll(parentAct, nots_Db);
		PhotoBackup.deleteAll(parentAct, nots_Db);
		AudioBackup.deleteAll(parentAct, nots_Db);
	}
	
	private static void restoreSkipped(Activity parentAct, NotepadDbHelper nots_Db, boolean checkOnly)
	{
	}

	private static void finishRestore(Activity parentAct, NotepadDbHelper nots_Db)
	{
	}
	
	public static boolean restoreBackup(boolean checkOnly, int backupFileVersion, final Uri backupUri, Activity parentAct, NotepadDbHelper nots_Db)
	{
	    ContentValues appConfig = DatabaseSetup.loadConfig(parentAct);
	    if (appConfig==null)
	    	return false;

	    // Get backup folder
		String rootBcpFolderName = appConfig.getAsString(parentAct.getString(R.string.app_cfg_param_bcp_path));
	    //End[Get backup folder]
	    
	    ZipUtil.unzip(parentAct, backupUri, rootBcpFolderName, ZipUtil.infoMode);
	   
	    String infoFile = rootBcpFolderName+"/"+"info.dat";
	    if (new java.io.File(infoFile).exists() == false)
	    	return false;

	    boolean unzipOK = ZipUtil.unzip(parentAct, backupUri, rootBcpFolderName, ZipUtil.dataMode);
	    if (!unzipOK)
	    	return false;

	    String tempDbDataFilePath = rootBcpFolderName+"/"+parentAct.getString(R.string.text_bcp_DbDataFileName);
	    if (!new java.io.File(tempDbDataFilePath).exists())
	    	return false;
	    
	    try
	    {
	    	// The reminder service gets one action before the import and another after it. A
	    	// failure of either is printed and does not stop the restore.
	    	ReminderService.dispatchAlarmAction(parentAct, "RM", "");
	    }
	    catch (Exception ex)
	    {  ex.printStackTrace();  }

	    boolean importError = false;
	    /////////////////////////////////////////////////////////////
	    // Open backup file to read
	    FileInputStream fileIS = null;
	    CipherInputStream cipherIS = null;
	    BufferedReader bufReader=null;
	    try
	    {
	    	// All deletes and inserts share this transaction. It is marked successful only when no
	    	// line was corrupt, so endTransaction in finally rolls back on bad data or any
	    	// exception.
	    	nots_Db.getWritableDatabase().beginTransaction();
	    	
	    	Cipher cipher = createCipher(parentAct, Cipher.DECRYPT_MODE);
	    	fileIS = new FileInputStream(tempDbDataFilePath);
	    	cipherIS = new CipherInputStream(fileIS, cipher);
			bufReader = new BufferedReader(new InputStreamReader(cipherIS));
			// With a matching version and checkOnly false, all tables are cleared before the first
			// row is read. With a different version nothing is cleared, and rows are parsed but
			// never imported.
			if ((backupFileVersion==version) && checkOnly)
			{
		    	restoreSkipped(parentAct, nots_Db, checkOnly);
			}
			else if ((backupFileVersion==version) && !checkOnly)
			{
		    	restoreAll(parentAct, nots_Db, checkOnly);
			}
		    //    Loop over main file and read lines and put to db
	    	bufReader.readLine();
		    String importLine = null;
		    // A line without its own '<t>' tag belongs to the last section read
		    String sectionId = null;
		    boolean corruptedData = false;
		    // Ends at end of file, or as soon as a line is marked corrupt.
		    while (!corruptedData)
		    {
		        importLine = bufReader.readLine();
		        if (importLine==null)
		        	break;
			    corruptedData = false;
			    // Find Tag which is preceded by '<t>' and followed by '</t>':
			    long mainRecId=-1;
			    if (!importLine.startsWith("<t>"))
			    	corruptedData=false;
			    else
			    {
		    		sectionId = importLine.substring(importLine.indexOf("<t>")+3, importLine.indexOf("</t>"));
			    	// The id must be "a" + number + "f" with the number from 1 to 24. "a3f" breaks
			    	// at g=3 with corruptedData false, while "a30f" fails every check, leaves it
			    	// true and ends the import.
			    	for (int g=1; (g < 25); g++)
			    	{
			    		if (sectionId.equals("a"+g+"f"))
			    		{
		    			 	corruptedData=false;
			    			break;
			    		}
			    		corruptedData=true;
			    	}
			    }
				if (!corruptedData)
			    {
			        // The id is the text between "<dr=" and the character just before "<f0>": for
			        // "<t>a3f</t><dr=12><f0>…" it is "12". A non-numeric id marks the line
			        // corrupt.
			        String recIdText = importLine.substring(importLine.indexOf("<dr=")+4, importLine.indexOf("<f0>")-1);
			        importLine = importLine.substring(importLine.indexOf("<f0>"), importLine.length());
			        try
			        {
			        	mainRecId = Long.parseLong(recIdText);
			        }
			        catch(Exception e)
			        {	corruptedData = true;	}
					// Extract aux record ID on the basis of tags like: <f1> ... </f1> 
					if (!corruptedData)
					{
						// Splitting on closing tags leaves pieces that each begin with an opening
						// field tag such as "<f0>" followed by encoded text, which the importers
						// match by number.
						Pattern pattern = Pattern.compile("</t>|</f[0-9]+>|</dr>");
						String[] recFields = pattern.split(importLine);
						for (String recField : recFields)
						{
							if (recField==null)
							{
								corruptedData = true;
								break;
							}
						}
						if ((backupFileVersion==version) && (sectionId!=null) && (!sectionId.equals("")) && !corruptedData)
						{
						    recFields = pattern.split(importLine);
					    	restoreSection(parentAct, nots_Db, sectionId, mainRecId, recFields, checkOnly);
						}
					}
				}
			}   //    End[Loop over main file and read lines and put to db]
		    if (!corruptedData)
		    {
				if ((backupFileVersion==version) && checkOnly)
				{
			    	finishRestore(parentAct, nots_Db);
				}
		    }
		    if (!corruptedData)
			    nots_Db.getWritableDatabase().setTransactionSuccessful();
		    else
		    	importError = true;
	    }
	    catch (Exception ex){  ex.printStackTrace();  importError=true;  }
	    finally
	    {
	    	nots_Db.getWritableDatabase().endTransaction();
	    }
	    
	    /////////////////////////////////////////////////////////
	    // Close already open stream
	    try
	    {
	    	if (cipherIS!=null)
	    		cipherIS.close();
	    	if (fileIS!=null)
	    		fileIS.close();
	    }
	    catch(Exception ex){}
	    /////////////////////////////////////////////////////////////////////////
	    //    Finish restore after import
        try
	    {
            ReminderService.dispatchAlarmAction(parentAct, "ST", "");
	    }
	    catch (Exception ex)
	    {  ex.printStackTrace();  }

	    // On failure, the decrypted data file and info.dat stay in the backup folder.
	    if (importError)
	    {
	    	return false;
	    }
	    // Clean up
	    java.io.File dataFile = new java.io.File(tempDbDataFilePath);
	    if (dataFile.exists())
	        dataFile.delete();

	    java.io.File infoFile2 = new java.io.File(rootBcpFolderName+File.separator+"info.dat");
	    if (infoFile2.exists())
	        infoFile2.delete();

	    // True once the decrypting stream had been opened.
	    return (cipherIS!=null);
	}
	
}
