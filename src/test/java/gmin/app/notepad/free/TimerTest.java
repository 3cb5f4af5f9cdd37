/*
 * Drives a note's stopwatch timers end to end under Robolectric. Each test stores a note, and
 * sometimes a running timer, through the database helpers, then opens the note editor and follows
 * the screens it starts. next builds each started screen from the intent the editor used and
 * records its controller in opened. back hands the finished screen's result to the editor, and
 * close tears every recorded controller down after the test. timer, start and duration read timer
 * records straight from the database, so assertions check both the stored values and the rows the
 * editor shows.
 */
package gmin.app.notepad.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.backup2.ColorRecord;
import app.backup2.LocationBackup;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;

/** Job: a note's stopwatch timers - add, run, pause, rename, reset, delete; running timers tick in the note editor. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * The current test's editor, set by openNote; timer, start, duration, timerRows, openTimerRow
     * and back all read it, so openNote must run before any of them.
     */
    ActivityController<EditMeasActivity> editor;
    /**
     * Every controller this test created, so close can take each one down through the lifecycle.
     */
    ArrayList<ActivityController<?>> opened = new ArrayList<>();
    NotepadDbHelper db;
    long noteId;

    /**
     * Runs every task queued on the main looper, so posted UI work such as dialog clicks, result
     * handling and row refreshes takes effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The started activity of that class, built with the intent its caller used. */
    <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the recorded start, so each started screen is seen once;
        // if nothing was started, the class check below throws on the null intent.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // setup drives create, start and resume, so the screen is ready for clicks when it is
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        opened.add(c);
        return c.get();
    }

    /** Hands the finished screen's result back to the editor. */
    void back(Activity done) {
        // The screen's own intent is passed as the request intent because it was built from the
        // intent the editor started it with, so receiveResult can match the editor's pending
        // request.
        shadowOf(editor.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    /** The screens' timer threads end with their screens. */
    @After
    public void close() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /** A note of group Home, with a timer started that many ms ago if given, opened in the editor. */
    EditMeasActivity openNote(long startedAgo) throws Exception {
        // The notes list supplies the context for the database and the string resources that name
        // the columns.
        Activity list = AppStart.start();
        db = new NotepadDbHelper(list);
        ContentValues note = new ContentValues();
        note.put(list.getString(R.string.tc_note_grpId), 1L);
        note.put(list.getString(R.string.tc_note_title), "Kitchen");
        noteId = NoteDao.insertNote(note, list, db);
        // With 0, no timer record is stored and the note opens without timers.
        if (startedAgo > 0) {
            ContentValues t = new ContentValues();
            t.put(list.getString(R.string.tc_rtc_parent_noteId), noteId);
            t.put(list.getString(R.string.tc_rtc_name), "Oven");
            // The start timestamp lies startedAgo ms in the past, so 10000 makes the timer show
            // about ten seconds once the editor opens.
            t.put(list.getString(R.string.tc_rtc_start_ts), System.currentTimeMillis() - startedAgo);
            LocationBackup.insertRecord(t, list, db);
        }
        // The same action and extras the notes list uses: pick action, note mode, group 1 and the
        // new note id.
        editor = Robolectric.buildActivity(EditMeasActivity.class, new Intent(list, EditMeasActivity.class)
                .setAction(Intent.ACTION_PICK).putExtra("md", EditMeasActivity.NOTE_MODE).putExtra("gid", 1L)
                .putExtra("id", noteId)).setup();
        opened.add(editor);
        idle();
        return editor.get();
    }

    /**
     * Reads one timer record by id; the first test also reads id 0, and the delete step expects
     * null once the record is gone.
     */
    ContentValues timer(long id) {
        return LocationBackup.getRecord(id, editor.get(), db);
    }

    /**
     * getAsLong yields a Long, and unboxing throws if the column is absent or null.
     */
    long start(ContentValues t) {
        return t.getAsLong(editor.get().getString(R.string.tc_rtc_start_ts));
    }

    long duration(ContentValues t) {
        return t.getAsLong(editor.get().getString(R.string.tc_rtc_duration_ms));
    }

    /** The editor's timer rows, one line per label. */
    String timerRows() {
        return AppStart.texts(editor.get().findViewById(R.id.timer_rows_ll));
    }

    /**
     * Taps the first timer row, which these tests keep as the only one, and returns the timer
     * screen it started.
     */
    RTCdurationActivity openTimerRow() {
        ((ViewGroup) editor.get().findViewById(R.id.timer_rows_ll)).getChildAt(0).performClick();
        return next(editor.get(), RTCdurationActivity.class);
    }

    @Test
    public void addRunPauseRenameResetDeleteTimer() throws Exception {
        // openNote(0) stores no timer, so the timer added below is the note's first.
        EditMeasActivity e = openNote(0);
        e.findViewById(R.id.add_item_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_timer_btn).performClick();
        idle();
        RTCdurationActivity rtc = next(e, RTCdurationActivity.class);
        ((EditText) rtc.findViewById(R.id.name_et)).setText("Tea");
        rtc.findViewById(R.id.startpause_btn).performClick(); // run
        // Before OK is tapped, the running timer's start is read from the id-0 record.
        assertTrue(start(timer(0)) > 0);
        rtc.findViewById(R.id.ok_btn).performClick();
        assertTrue(rtc.isFinishing());
        back(rtc);
        ArrayList<ColorRecord> rows = LocationBackup.loadRows(noteId, e, db);
        assertEquals(1, rows.size());
        long id = rows.get(0).getId();
        assertEquals("Tea", rows.get(0).getValues().getAsString(e.getString(R.string.tc_rtc_name)));
        assertTrue(start(timer(id)) > 0);
        // After saving, the id-0 record holds neither a start nor an elapsed time, so their sum is
        // 0.
        assertEquals(0, start(timer(0)) + duration(timer(0))); // the next new timer starts at 0
        // Minutes " 0", then seconds 00 to 59, then the name; this passes only while the test runs
        // under a minute.
        assertTrue(timerRows(), timerRows().matches(" 0 : [0-5]\\d\nTea\n"));

        rtc = openTimerRow(); // pause and rename
        assertEquals("Tea", ((EditText) rtc.findViewById(R.id.name_et)).getText().toString());
        rtc.findViewById(R.id.startpause_btn).performClick();
        // Pausing clears the start to 0 and keeps the elapsed time in duration, which is why
        // duration is then above 0.
        assertEquals(0, start(timer(id)));
        assertTrue(duration(timer(id)) > 0);
        ((EditText) rtc.findViewById(R.id.name_et)).setText("Green tea");
        rtc.findViewById(R.id.ok_btn).performClick();
        back(rtc);
        assertEquals("Green tea", timer(id).getAsString(e.getString(R.string.tc_rtc_name)));
        assertTrue(timerRows(), timerRows().endsWith("\nGreen tea\n"));

        rtc = openTimerRow(); // reset
        rtc.findViewById(R.id.rtc_reset_btn).performClick();
        // The reset asks for confirmation in an AlertDialog; its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, start(timer(id)) + duration(timer(id)));
        // After the reset the screen's time text shows zero minutes and zero seconds.
        assertEquals(" 0 : 00", ((TextView) rtc.findViewById(R.id.time_tv)).getText().toString());

        rtc.findViewById(R.id.delete_btn).performClick(); // delete
        // The delete confirmation is a custom dialog, so its OK is found by view id rather than as
        // an AlertDialog button.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(rtc.isFinishing());
        back(rtc);
        assertEquals(null, timer(id));
        // With no timers left, the editor hides the whole timer row container.
        assertEquals(View.GONE, e.findViewById(R.id.timer_rows_ll).getVisibility());
    }

    /** A running timer ticks in the editor, also in a note that has no text items. */
    @Test
    public void runningTimerTicksInEditor() throws Exception {
        // The timer started 10 s ago, so the first rendering shows 10 to 59 seconds.
        openNote(10000);
        String shown = timerRows();
        assertTrue(shown, shown.matches(" 0 : [1-5]\\d\nOven\n"));
        // Polls for up to 3 s, idling the main looper every 50 ms, until the rows text changes or
        // time runs out.
        for (long end = System.currentTimeMillis() + 3000; shown.equals(timerRows()) && System.currentTimeMillis() < end; Thread.sleep(50)) idle();
        assertFalse(shown.equals(timerRows()));
    }

    /** Past 5 minutes a running timer of the unpaid app shows the purchase text and cannot be paused. */
    @Test
    public void purchaseGateAfterFiveMinutes() throws Exception {
        openNote(6 * 60000);
        // Six minutes is past the five-minute limit, so the row shows the purchase text in place
        // of the time.
        assertEquals("Purchase required to go on!\nOven\n", timerRows());
        RTCdurationActivity rtc = openTimerRow();
        assertEquals("Purchase required to go on!\n", AppStart.texts(rtc.findViewById(R.id.purchase_msg_tv)));
        assertEquals(View.GONE, rtc.findViewById(R.id.time_tv).getVisibility());
        ImageButton pause = rtc.findViewById(R.id.startpause_btn);
        assertFalse(pause.isEnabled());
        // The seeded timer is read at id 1, the id the database gives the first timer record of
        // this test's note.
        long started = start(timer(1));
        pause.performClick();
        // performClick calls the listener even on a disabled view, so the unchanged start shows
        // the screen itself refused the pause.
        assertEquals(started, start(timer(1)));
    }
}
