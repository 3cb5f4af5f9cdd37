/*
 * Exercises the task side: the editor in task mode with its date and time picker screens, the
 * to-do list's filters, ticking tasks done with a closing comment, drag-and-drop reordering and
 * the history log. Pickers are driven by hand: ask taps a button and stops the editor, the picker
 * is built from the intent it started, and answer restarts the editor, delivers the picker's
 * result and resumes it. Each to-do list opened through openTodo is kept in lists so leaveLists
 * can pause it after the test. Because the list loads its rows in the background, idle pumps the
 * main looper many times with short sleeps rather than once.
 */
package gmin.app.notepad.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import app.backup2.ColorRecord;
import app.backup2.IndexedButton;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;
import gmin.app.notepad.free.history.ActHistoryLog;
import gmin.app.notepad.free.history.DlgAddHistClosingComment;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tasks: the editor's task mode with its pickers, the to-do list, ticking done, reordering and the history. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /** Lets the list's loader (an AsyncTask that posts back) finish. */
    static void idle() throws InterruptedException {
        // Ten rounds with 30 ms sleeps, about 300 ms, give the loader time to post back and its
        // posted callbacks time to run; a single idle could run before the post arrives.
        for (int i = 0; i < 10; i++, Thread.sleep(30)) shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shared by all tests; emptied by leaveLists after each one.
     */
    static final ArrayList<ActivityController<ToDoTasksActivity>> lists = new ArrayList<>();

    static ToDoTasksActivity openTodo(Activity from) throws InterruptedException {
        // setup runs create, start and resume, and the loader is then given time by idle.
        ActivityController<ToDoTasksActivity> todo = Robolectric.buildActivity(ToDoTasksActivity.class, new Intent(from, ToDoTasksActivity.class)).setup();
        lists.add(todo);
        idle();
        return todo.get();
    }

    /** Leaves the lists as a user does, so that their today animation threads end with the test. */
    @After
    public void leaveLists() {
        // Pausing each opened list lets its animation thread end; lists is then emptied for the
        // next test.
        for (ActivityController<ToDoTasksActivity> c : lists) c.pause();
        lists.clear();
    }

    static String rows(Activity todo) {
        return AppStart.texts(todo.findViewById(R.id.text_rows_ll));
    }

    /** Clicks the view with that text in the dialog shown last. */
    static void clickText(View v, String text) {
        // Walks the whole tree and clicks every TextView whose text equals text, so duplicate
        // labels are all clicked; contentEquals also matches styled text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) v.performClick();
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickText(((ViewGroup) v).getChildAt(i), text);
    }

    /**
     * choice 0 means the menu item opens no further dialog; otherwise choice is tapped in the
     * dialog the item opened.
     */
    static void menu(Activity todo, int item, int choice) throws InterruptedException {
        todo.findViewById(R.id.menu_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
        if (choice != 0) {
            ShadowDialog.getLatestDialog().findViewById(choice).performClick();
            idle();
        }
    }

    /**
     * Only tasks the DAO returns as due from 1 ms up to Long.MAX_VALUE are searched for the title.
     */
    static ArrayList<ColorRecord> tasksTitled(Context ctx, String title) {
        ArrayList<ColorRecord> found = new ArrayList<>();
        for (ColorRecord r : NoteDao.getNotesDueBetween(1L, Long.MAX_VALUE, ctx, new NotepadDbHelper(ctx)))
            if (title.equals(r.getValues().getAsString(ctx.getString(R.string.tc_note_title)))) found.add(r);
        return found;
    }

    /** Taps the shown button; the editor stops while the picker is open. */
    static Intent ask(ActivityController<? extends Activity> ec, int button) {
        // Fails if the button is hidden; in the tests below each date and time button is tapped
        // only after its check box is ticked.
        assertTrue(ec.get().findViewById(button).isShown());
        ec.get().findViewById(button).performClick();
        // The editor stops, as it would under the picker, before the started intent is read.
        ec.pause().stop();
        return shadowOf(ec.get()).getNextStartedActivity();
    }

    /** Back in the editor as Android brings it back: restarted, the answer, resumed. */
    static void answer(ActivityController<? extends Activity> ec, Intent asked, Activity picker) {
        // Restart, result, then resume: the result arrives before the editor is in front again.
        ec.restart();
        shadowOf(ec.get()).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ec.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the date picker from the button, goes a month on and taps day 15; hands the answer back. */
    static void pickDate(ActivityController<? extends Activity> ec, int button) {
        Intent asked = ask(ec, button);
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, asked).setup().get();
        // One month on from the month passed as "m".
        picker.findViewById(R.id.date_arr_right).performClick();
        // The target month wraps at 12: "m" 11 gives (11 + 1) % 12 = 0, so December moves to
        // January.
        tapDay15((ViewGroup) picker.findViewById(R.id.month_days_table), (asked.getIntExtra("m", 0) + 1) % 12);
        answer(ec, asked, picker);
    }

    static void tapDay15(ViewGroup g, int month) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // A button is tapped only when its slot is 15, its column is the target month and it
            // has a click listener; any other group is searched recursively.
            if (v instanceof IndexedButton && ((IndexedButton) v).slot == 15 && ((IndexedButton) v).column == month && v.hasOnClickListeners()) v.performClick();
            else if (v instanceof ViewGroup) tapDay15((ViewGroup) v, month);
        }
    }

    public static void pickTime(ActivityController<? extends Activity> ec, int button, int h, int m) {
        Intent asked = ask(ec, button);
        TimePickerDlgAct picker = Robolectric.buildActivity(TimePickerDlgAct.class, asked).setup().get();
        ((NumberPicker) picker.findViewById(R.id.hour_np)).setValue(h);
        ((NumberPicker) picker.findViewById(R.id.minute_np)).setValue(m / 5);
        picker.findViewById(R.id.ok_btn).performClick();
        answer(ec, asked, picker);
    }

    @Test
    public void newTaskWithDueAndReminderIsSavedOnceAndListed() throws Exception {
        ToDoTasksActivity todo = openTodo(AppStart.start());
        todo.findViewById(R.id.create_btn).performClick();
        // The create button started the editor; it is built from that intent.
        ActivityController<EditMeasActivity> ec = Robolectric.buildActivity(EditMeasActivity.class, shadowOf(todo).getNextStartedActivity()).setup();
        EditMeasActivity edit = ec.get();
        ((EditText) edit.findViewById(R.id.title_etv)).setText("Dentist");
        edit.findViewById(R.id.grp_btn).performClick();
        // Chooses the Work group, whose name the list shows under the title later.
        clickText(ShadowDialog.getLatestDialog().findViewById(R.id.btns_ll), "Work");
        idle();
        edit.findViewById(R.id.due_cb).performClick();
        pickDate(ec, R.id.date_btn);
        pickTime(ec, R.id.time_btn, 10, 30);
        edit.findViewById(R.id.rmd_cb).performClick();
        pickDate(ec, R.id.rmd_date_btn);
        pickTime(ec, R.id.rmd_time_btn, 9, 15);

        edit.findViewById(R.id.ok_btn).performClick();      // battery optimisation is on: the app asks to lift it
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(edit).getNextStartedActivity().getAction());
        // Once the shadow reports the app as exempt, the next OK no longer asks.
        shadowOf((PowerManager) edit.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(edit.getPackageName(), true);
        ec.pause().stop().restart().resume();                // back from the settings, OK again
        idle();
        edit.findViewById(R.id.ok_btn).performClick();
        assertTrue(edit.isFinishing());

        ArrayList<ColorRecord> saved = tasksTitled(edit, "Dentist");
        // One saved task, though OK was pressed twice around the settings visit.
        assertEquals(1, saved.size());
        ContentValues v = saved.get(0).getValues();
        Calendar due = Calendar.getInstance(), rmd = Calendar.getInstance();
        due.setTimeInMillis(v.getAsLong(edit.getString(R.string.tc_note_due_ts)));
        rmd.setTimeInMillis(v.getAsLong(edit.getString(R.string.tc_note_rmd_ts)));
        // Both times land on day 15 with the picked hours and minutes.
        assertEquals("15 10:30 15 9:15", due.get(Calendar.DAY_OF_MONTH) + " " + due.get(Calendar.HOUR_OF_DAY) + ":" + due.get(Calendar.MINUTE)
                + " " + rmd.get(Calendar.DAY_OF_MONTH) + " " + rmd.get(Calendar.HOUR_OF_DAY) + ":" + rmd.get(Calendar.MINUTE));
        boolean armed = false;
        // An alarm counts when it fires at the reminder time and its pending intent carries action
        // "AT".
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) edit.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            armed |= a.triggerAtTime == rmd.getTimeInMillis() && "AT".equals(shadowOf(a.operation).getSavedIntent().getAction());
        assertTrue(armed);
        todo.findViewById(R.id.refresh_btn).performClick();
        idle();
        assertTrue(rows(todo), rows(todo).contains("Dentist\nWork\n"));
    }

    @Test
    public void taskWithoutGroupIsRefusedWithMessage() throws Exception {
        // Task mode with no "gid" extra, so no group is set.
        EditMeasActivity edit = Robolectric.buildActivity(EditMeasActivity.class,
                new Intent(AppStart.start(), EditMeasActivity.class).putExtra("md", EditMeasActivity.TASK_MODE)).setup().get();
        ((EditText) edit.findViewById(R.id.title_etv)).setText("Call Bob");
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals("Group !", ShadowToast.getTextOfLatestToast());
        // Refused: the editor stays open and nothing is saved.
        assertTrue(!edit.isFinishing() && tasksTitled(edit, "Call Bob").isEmpty());
    }

    @Test
    public void filtersNarrowTheListAndAreKept() throws Exception {
        ToDoTasksActivity todo = openTodo(AppStart.start());
        // seeded: per group one undated task and dated ones from two days ago to tomorrow
        assertEquals(6, ((LinearLayout) todo.findViewById(R.id.cb_rows_ll)).getChildCount());
        // The today limit keeps 3 of the 6 seeded rows; the 2-day limit below keeps 5.
        menu(todo, R.id.listLength_btn, R.id.limit_today);
        assertTrue(rows(todo), rows(todo).contains("\n0\n"));
        assertEquals(3, ((LinearLayout) todo.findViewById(R.id.cb_rows_ll)).getChildCount());
        menu(todo, R.id.listLength_btn, R.id.limit_in2days);
        assertEquals(5, ((LinearLayout) todo.findViewById(R.id.cb_rows_ll)).getChildCount());
        ((CheckBox) ((ViewGroup) ((LinearLayout) todo.findViewById(R.id.cb_rows_ll)).getChildAt(2)).getChildAt(0)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        menu(todo, R.id.what2show_btn, R.id.what_open_only);
        assertEquals(4, ((LinearLayout) todo.findViewById(R.id.cb_rows_ll)).getChildCount());
        // The header icon shows the open-only view.
        assertEquals(R.drawable.ic_tdl_notdoneonly, shadowOf(((android.widget.ImageView) todo.findViewById(R.id.hdr_ico_viewdone)).getDrawable()).getCreatedFromResId());
        ToDoTasksActivity again = openTodo(todo);              // kept for the next opening
        assertEquals(4, ((LinearLayout) again.findViewById(R.id.cb_rows_ll)).getChildCount());
        assertEquals(R.drawable.ic_tdl_notdoneonly, shadowOf(((android.widget.ImageView) again.findViewById(R.id.hdr_ico_viewdone)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tickingDoneWritesHistoryCommentThenDeletes() throws Exception {
        ToDoTasksActivity todo = openTodo(AppStart.start());
        // The first row's check box holds its task id, read before the tap.
        long first = ((ToDoTasksActivity.TaskCheckBox) ((ViewGroup) ((LinearLayout) todo.findViewById(R.id.cb_rows_ll)).getChildAt(0)).getChildAt(0)).getTaskId();
        CheckBox cb = (CheckBox) ((ViewGroup) ((LinearLayout) todo.findViewById(R.id.cb_rows_ll)).getChildAt(0)).getChildAt(0);
        cb.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The tick alone, before any confirmation, already stores status 1 and a done time.
        ContentValues v = NoteDao.getNoteValues(first, todo, new NotepadDbHelper(todo));
        assertEquals(1, (int) v.getAsInteger(todo.getString(R.string.tc_note_task_status)));
        assertTrue(v.getAsLong(todo.getString(R.string.tc_note_done_ts)) > 0);
        // The tick also starts the closing comment screen.
        Intent comment = shadowOf(todo).getNextStartedActivity();
        DlgAddHistClosingComment dlg = Robolectric.buildActivity(DlgAddHistClosingComment.class, comment).setup().get();
        ((EditText) dlg.findViewById(R.id.comment_et)).setText("done early");
        dlg.findViewById(R.id.ok_btn).performClick();
        // Taken before the pause and resume; joined for up to 2.5 s afterwards.
        Thread anim = todo.animationThread;
        lists.get(0).pause().resume();                             // back at once from the comment
        anim.join(2500);
        assertFalse(anim.isAlive());                               // one today animation, not two
        // Confirming deletes the task: its values come back empty and 6 rows become 5.
        confirm.findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(0, NoteDao.getNoteValues(first, todo, new NotepadDbHelper(todo)).size());
        assertEquals(5, ((LinearLayout) todo.findViewById(R.id.cb_rows_ll)).getChildCount());

        cb = (CheckBox) ((ViewGroup) ((LinearLayout) todo.findViewById(R.id.cb_rows_ll)).getChildAt(0)).getChildAt(0);
        long second = ((ToDoTasksActivity.TaskCheckBox) cb).getTaskId();
        cb.performClick();                                         // ticked, kept, then reopened
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        // The second tap unticks: status goes back to 0 and the done time to -1.
        cb.performClick();
        v = NoteDao.getNoteValues(second, todo, new NotepadDbHelper(todo));
        assertEquals(0, (int) v.getAsInteger(todo.getString(R.string.tc_note_task_status)));
        assertEquals(-1L, (long) v.getAsLong(todo.getString(R.string.tc_note_done_ts)));

        // The history item opens a screen, not a dialog, so no choice is given.
        menu(todo, R.id.act_opt_history, 0);
        Intent hist = shadowOf(todo).getNextStartedActivity();
        assertEquals(ActHistoryLog.class.getName(), hist.getComponent().getClassName());
        String log = AppStart.texts(Robolectric.buildActivity(ActHistoryLog.class, hist).setup().get().findViewById(R.id.hist_rows_ll));
        // The log names the task as group / title and the comment after "> ".
        assertTrue(log, log.contains("Home / First task\n") && log.contains("\n> done early\n"));
    }

    @Test
    public void dragAndDropReordersUndatedOpenTasks() throws Exception {
        ToDoTasksActivity todo = openTodo(AppStart.start());
        // Before reordering, Home's undated First task heads the list.
        assertTrue(rows(todo).startsWith("First task\nHome\n"));
        menu(todo, R.id.todoOrder_btn, 0);
        SetTodoListOrderAct order = Robolectric.buildActivity(SetTodoListOrderAct.class, shadowOf(todo).getNextStartedActivity()).setup().get();
        ViewGroup list = (ViewGroup) order.findViewById(R.id.items_list_ll);
        // Row 0 holds Home's task, row 1 Work's.
        Button home = (Button) ((ViewGroup) list.getChildAt(0)).getChildAt(0), work = (Button) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertEquals("First task / Home", home.getText().toString());
        // The clip carries the Work button's tag as label and text.
        ClipData clip = ClipData.newPlainText(work.getTag().toString(), work.getTag().toString());
        // Both buttons get DRAG_STARTED, as every drag listener does, before the enter and drop
        // events below.
        for (Button b : new Button[]{home, work}) b.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, clip));
        work.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED, clip));   // picked up here
        home.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED, clip));   // dropped on the first row
        home.dispatchDragEvent(drag(DragEvent.ACTION_DROP, clip));
        idle();
        // Work's task now sits in the first row.
        assertEquals("First task / Work", ((Button) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString());
        order.findViewById(R.id.ok_btn).performClick();
        assertTrue(order.isFinishing());
        todo.findViewById(R.id.refresh_btn).performClick();
        idle();
        // After OK and a refresh, the list itself starts with Work's task.
        assertTrue(rows(todo), rows(todo).startsWith("First task\nWork\n"));
    }

    static DragEvent drag(int action, ClipData clip) {
        // Position 0,0, no local state, the clip's description and data, and a true result.
        return DragEvent.obtain(action, 0, 0, 0, 0, 0, null, clip.getDescription(), clip, null, null, true);
    }
}
