/*
 * Robolectric tests that drive the Settings screen the way a user does, starting from the list's
 * options menu, then check the stored config, the files written and the database. The small
 * helpers drain the main looper, click views in the latest dialog and read config values by their
 * resource keys. fillTables and dump give each data table a known row and a text snapshot of every
 * row, so a backup and a restore can be compared table by table. backUp, pickRestoreFile and
 * awaitTask run the background backup and restore and wait for them to finish. The tests cover
 * settings surviving a new screen, an encrypted and shareable backup zip, restores with a wrong
 * and a right password, and the ignored and failing cases.
 */
package gmin.app.notepad.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import app.backup2.DatabaseSetup;
import app.backup2.NotepadDbHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppConfigActivityTest {

    /**
     * Runs every task queued on the main looper, so clicks, dialog callbacks and results posted
     * there have taken effect before the next assertion.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Acts on the most recently shown dialog, so it must be called right after the click that
     * opened that dialog.
     */
    private static void tap(int id) { ShadowDialog.getLatestDialog().findViewById(id).performClick(); idle(); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static String cfg(Activity a, int key) { return DatabaseSetup.getConfigValue(a, a.getString(key)); }

    /** The list's options menu -> Settings, as a user opens it (request 11006). */
    private static AppConfigActivity openSettings(Activity list) {
        list.findViewById(R.id.menu_btn).performClick();
        tap(R.id.settings_btn);
        // peek leaves the started intent queued, so a later getNextStartedActivityForResult can
        // still fetch it and hand the list its result.
        return Robolectric.buildActivity(AppConfigActivity.class, shadowOf(list).peekNextStartedActivity()).setup().get();
    }

    private static void setPassword(Activity cfg, String password) {
        // Clicking the field opens a name dialog; the text typed there is what OK stores as the
        // backup password.
        cfg.findViewById(R.id.bcp_password_et).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name_edit)).setText(password);
        tap(R.id.ok_btn);
    }

    /** Waits for the backup/restore task to hide its progress spinner. */
    private static void awaitTask(Activity cfg) throws InterruptedException {
        // The task runs off the main thread but reports through it, so the loop idles the looper
        // every 50 ms for up to 20 s until the spinner is no longer VISIBLE.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            if (cfg.findViewById(R.id.running_circle_progress_rl).getVisibility() != android.view.View.VISIBLE) return;
        }
        throw new AssertionError("the task did not end");
    }

    /** A row in every data table with each column filled; the note has a reminder tomorrow. */
    private static void fillTables(Context c) {
        SQLiteDatabase db = new NotepadDbHelper(c).getWritableDatabase();
        for (String t : tables(db)) {
            ContentValues cv = new ContentValues();
            Cursor ci = db.rawQuery("PRAGMA table_info(" + t + ")", null);
            while (ci.moveToNext()) {
                String col = ci.getString(1), type = ci.getString(2).toUpperCase();
                // _id is left for SQLite to assign, so a second call adds new rows instead of
                // clashing with the first ones.
                if (col.equals("_id")) continue;
                // Values follow the declared column type: an INTEGER or DATE column gets 7, REAL
                // or DOUBLE gets 1.5, and any other column gets text such as "Ünï <t> atitle" for
                // a column named title.
                if (type.contains("INT") || type.contains("DATE")) cv.put(col, 7L);
                else if (type.contains("REAL") || type.contains("DOUB")) cv.put(col, 1.5);
                else cv.put(col, "Ünï <t> a" + col);
            }
            ci.close();
            // The note row overrides two filler 7s: a reminder one day (86400000 ms) ahead and a
            // done time of -1, which the restore test relies on when it counts re-armed reminder
            // alarms.
            if (t.equals(c.getString(R.string.tbl_note))) {
                cv.put(c.getString(R.string.tc_note_rmd_ts), System.currentTimeMillis() + 86400000L);
                cv.put(c.getString(R.string.tc_note_done_ts), -1L);
            }
            // insert returns -1 on failure, so any filler value a table's constraints reject fails
            // the test here.
            assertNotEquals(-1, db.insert(t, null, cv));
        }
    }

    private static ArrayList<String> tables(SQLiteDatabase db) {
        ArrayList<String> names = new ArrayList<>();
        // Metadata, the autoincrement counters and app_config are skipped, so settings such as the
        // password are neither filled nor compared.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN"
                + " ('android_metadata','sqlite_sequence','app_config') ORDER BY name", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }

    /** Every row of every data table, as text. */
    private static String dump(Context c) {
        SQLiteDatabase db = new NotepadDbHelper(c).getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        for (String t : tables(db)) {
            Cursor r = db.rawQuery("SELECT * FROM " + t + " ORDER BY _id", null);
            while (r.moveToNext()) {
                sb.append(t);
                // Each cell is written as its SQLite type code and its text, so a value that comes
                // back with another type changes the dump even when its text matches.
                for (int i = 0; i < r.getColumnCount(); i++) sb.append('|').append(r.getType(i)).append(':').append(r.getString(i));
                sb.append('\n');
            }
            r.close();
        }
        return sb.toString();
    }

    /** Backs up through the Settings screen into the picked folder "Notes"; returns the zip. */
    private static File backUp(Activity cfg) throws Exception {
        cfg.findViewById(R.id.bcp_btn).performClick();
        File folder = AppStart.pickFolder(cfg);
        awaitTask(cfg);
        // Only files with the backup suffix count, and exactly one must exist.
        File[] zips = folder.listFiles((d, n) -> n.endsWith(cfg.getString(R.string.text_bcp_zipFileSuffix)));
        assertEquals(1, zips.length);
        return zips[0];
    }

    /** Picks a file of the folder "Notes" in the restore picker. */
    private static void pickRestoreFile(Activity cfg, String name) {
        cfg.findViewById(R.id.rst_btn).performClick();
        Intent picker = shadowOf(cfg).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The result is a document Uri under the test's provider for "Notes/<name>", the folder
        // that backUp wrote into.
        shadowOf(cfg).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(DirDocumentsProvider.AUTHORITY, "primary:Notes/" + name)));
    }

    @Test
    public void settingsAreStoredAndShownOnNextStart() throws Exception {
        Activity list = AppStart.start();
        AppConfigActivity cfg = openSettings(list);
        assertEquals("1.0", text(cfg, R.id.appVersion_tv));

        cfg.findViewById(R.id.rmdAlert_btn).performClick();
        Intent picker = shadowOf(cfg).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A result without a picked Uri stands for silence and is shown as "-"; the tone is
        // registered with ShadowMediaPlayer before it is picked, so its preview can play.
        shadowOf(cfg).receiveResult(picker, Activity.RESULT_OK, new Intent());   // "Silent" first, then a tone
        assertEquals("-", text(cfg, R.id.rmdAlert_btn));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cfg, tone), new ShadowMediaPlayer.MediaInfo()); // the phone's tone
        shadowOf(cfg).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        cfg.findViewById(R.id.rmdVol_btn).performClick();
        Dialog volume = ShadowDialog.getLatestDialog();
        SeekBar bar = volume.findViewById(R.id.vol_sb);
        bar.setProgress(bar.getMax() / 2);
        volume.cancel();
        idle();
        // Cancelling the dialog is enough to store the level, which is kept as a raw step count,
        // e.g. "7" when the bar's maximum is 15.
        assertEquals("" + bar.getMax() / 2, cfg(cfg, R.string.appCfg_rmdVolume));

        cfg.findViewById(R.id.alertPeriod_btn).performClick();
        tap(R.id.per_5000ms);
        // One click switches the distance units; the next screen shows "mi".
        cfg.findViewById(R.id.units_btn_iv).performClick();
        setPassword(cfg, "open sesame");

        cfg.findViewById(R.id.media_files_path).performClick();
        File folder = AppStart.pickFolder(cfg);
        assertTrue(new app.storage.AudioFileStore().isFolderAvailable(cfg));
        assertTrue(new File(cfg(cfg, R.string.app_cfg_param_bcp_path)).isDirectory());

        cfg.findViewById(R.id.paid_info_btn).performClick();
        Intent paid = shadowOf(cfg).getNextStartedActivity();
        Activity purchase = Robolectric.buildActivity(PurchaseProdAct.class, paid).setup().get();
        purchase.findViewById(R.id.appStore_btn).performClick();
        cfg.findViewById(R.id.appStore_btn).performClick();
        String store = "market://details?id=" + cfg.getPackageName();
        assertEquals(store, shadowOf(purchase).getNextStartedActivity().getDataString());
        // Both store buttons, the one on the purchase screen and the one in Settings, must open
        // the store-app page of this package.
        assertEquals(store, shadowOf(cfg).getNextStartedActivity().getDataString());

        cfg.findViewById(R.id.ok_btn).performClick();      // keeps the tone and closes Settings
        assertTrue(cfg.isFinishing());
        // OK finishes Settings; the list receives RESULT_CANCELED for its request and stays open
        // because the theme did not change.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(list.isFinishing());                      // the theme did not change

        AppConfigActivity again = openSettings(list);
        again.findViewById(R.id.uiThemeSel_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // After a theme change the list finishes itself and starts MeasManagerActivity.
        assertTrue(list.isFinishing());                       // the list restarts with the new theme
        assertEquals(MeasManagerActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // A fresh screen with no extras shows only what was stored earlier.
        Activity next = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        assertEquals("Light", text(next, R.id.uiThemeSel_btn));
        assertEquals(tone.toString(), cfg(next, R.string.appCfg_rmdToneUriStr));
        assertEquals(cfg(next, R.string.appCfg_rmdToneName), text(next, R.id.rmdAlert_btn));
        // The percentage uses integer division, e.g. a maximum of 15 stores 7 and shows 7 * 100 /
        // 15 = 46, as "46 %".
        assertEquals(bar.getMax() / 2 * 100 / bar.getMax() + " %", text(next, R.id.rmdVol_btn));
        assertEquals(next.getString(R.string.text_5secs), text(next, R.id.alertPeriod_btn));
        assertEquals("mi", text(next, R.id.units_btn_iv));
        assertEquals("open sesame", text(next, R.id.bcp_password_et));
    }

    @Test
    public void backupWritesEncryptedZipToPickedFolderAndShares() throws Exception {
        Activity list = AppStart.start();
        fillTables(list);
        AppConfigActivity cfg = openSettings(list);
        setPassword(cfg, "pw");
        File zip = backUp(cfg);

        ZipFile z = new ZipFile(zip);
        assertEquals("2", new String(z.getInputStream(z.getEntry("info.dat")).readAllBytes()));
        String data = new String(z.getInputStream(z.getEntry(cfg.getString(R.string.text_bcp_DbDataFileName))).readAllBytes());
        assertTrue(data.length() > 500);
        // Every filler text holds "<t>", so its absence from a data file longer than 500
        // characters shows that the rows are not stored as plain text.
        assertFalse(data.contains("<t>"));                 // encrypted
        z.close();

        Dialog result = ShadowDialog.getLatestDialog();
        // The result dialog shows the zip's path relative to the picked folder.
        assertEquals("/Notes/" + zip.getName(), ((TextView) result.findViewById(R.id.alert_text1)).getText().toString());
        tap(R.id.share_btn);
        // Share starts a chooser that wraps the ACTION_SEND intent; reading the stream must return
        // as many bytes as the zip has.
        Intent send = shadowOf(cfg).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(zip.length(), cfg.getContentResolver().openInputStream(stream).readAllBytes().length);
    }

    @Test
    public void restoreBringsEveryTableBackWithItsPasswordAndRearmsReminders() throws Exception {
        Activity list = AppStart.start();
        fillTables(list);
        String before = dump(list);
        AppConfigActivity cfg = openSettings(list);
        setPassword(cfg, "pw");
        String zip = backUp(cfg).getName();

        // The second call adds another row to each table, so the current dump differs from the one
        // that was backed up.
        fillTables(list);                                    // changes after the backup
        String changed = dump(list);
        setPassword(cfg, "wrong");
        pickRestoreFile(cfg, zip);
        awaitTask(cfg);
        assertEquals(cfg.getString(R.string.text_failed), ShadowToast.getTextOfLatestToast());
        // After a failed restore no table is left partly replaced.
        assertEquals(changed, dump(cfg));                     // rolled back whole

        AlarmManager am = (AlarmManager) cfg.getSystemService(Context.ALARM_SERVICE);
        // Every scheduled alarm is cancelled first, so the count at the end sees only the alarms
        // that the restore arms.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        setPassword(cfg, "pw");
        pickRestoreFile(cfg, zip);
        awaitTask(cfg);
        assertEquals(before, dump(cfg));
        // The restored data holds a single note with a future reminder, so exactly one "AT" alarm
        // is expected.
        assertEquals(1, shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> "AT".equals(shadowOf(a.operation).getSavedIntent().getAction())).count());
    }

    @Test
    public void aFileThatIsNotABackupIsIgnoredAndAFailedBackupIsReported() throws Exception {
        Activity list = AppStart.start();
        AppConfigActivity cfg = openSettings(list);
        String before = dump(cfg);
        cfg.findViewById(R.id.bcp_btn).performClick();
        File folder = AppStart.pickFolder(cfg);
        awaitTask(cfg);
        assertTrue(new File(folder, "notes.txt").createNewFile());
        // The picked file is empty, so it holds no backup; after idling, no spinner is shown and
        // the data is unchanged.
        pickRestoreFile(cfg, "notes.txt");
        idle();
        assertEquals(android.view.View.GONE, cfg.findViewById(R.id.running_circle_progress_rl).getVisibility());
        assertEquals(before, dump(cfg));

        File data = new File(cfg(cfg, R.string.app_cfg_param_bcp_path), cfg.getString(R.string.text_bcp_DbDataFileName));
        // A directory with a child placed at the data file's path makes writing that file fail,
        // and the result dialog must then show text_failed.
        assertTrue(new File(data, "x").mkdirs());                 // the backup's data file cannot be written
        cfg.findViewById(R.id.bcp_btn).performClick();
        awaitTask(cfg);
        assertEquals(cfg.getString(R.string.text_failed), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());
    }
}
