package gmin.app.notepad.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.backup2.AudioNoteDao;
import app.backup2.ColorDao;
import app.backup2.ColorRecord;
import app.backup2.CuPhotoDao;
import app.backup2.LocationBackup;
import app.backup2.LocationDb;
import app.backup2.MeasRepository;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;
import app.backup2.PhotoBackup;
import gmin.app.notepad.free.cam.ActMagnifierGlass;
import gmin.app.notepad.free.cam.ActPhotoCam;
import gmin.app.notepad.free.cam.ActQRScaner;
import gmin.app.notepad.free.cam.ActTextScaner2;
import gmin.app.notepad.free.cam.ActViewScanTextResult;
import gmin.app.notepad.free.map.MapOsmViewEditLocAct;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Notes and groups (issue 8): the notes list, its menu, groups, the note/task editor and its -1 items. */
@RunWith(RobolectricTestRunner.class)
public class NotesAndGroupsTest {
    private Activity list;
    private NotepadDbHelper db;
    private long home, work;

    @Before
    public void start() throws Exception {
        list = AppStart.start();
        db = new NotepadDbHelper(list);
        home = MeasRepository.getGroups(list, db).get(0).getId();
        work = MeasRepository.getGroups(list, db).get(1).getId();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The view whose content description is desc (the notes list marks groups "g<i>", notes "g<i>m<j>"). */
    private static View described(Activity a, String desc) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.get(0);
    }

    /** Opens the screen that `from` has just started, with the intent it used. */
    private static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).peekNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        idle();
        return c;
    }

    /** Finishes child (it has already called finish) and hands its result to `from`. */
    private static void returned(Activity from, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private EditMeasActivity editor(int mode, long groupId, long noteId) {
        Intent i = new Intent(list, EditMeasActivity.class).putExtra("md", mode).putExtra("gid", groupId).putExtra("id", noteId);
        EditMeasActivity e = Robolectric.buildActivity(EditMeasActivity.class, i).setup().get();
        idle();
        return e;
    }

    private void addItem(Activity editor, int button) {
        editor.findViewById(R.id.add_item_btn).performClick();
        dialogClick(button);
    }

    /** Id of the note or task titled title (titles are unique in these tests). */
    private long idOf(String title) {
        for (ColorRecord n : NoteDao.getNotesByGroup(-9999, list, db))
            if (title.equals(n.getValues().getAsString(list.getString(R.string.tc_note_title)))) return n.getId();
        return -1;
    }

    private long groupOf(long id) {
        return NoteDao.getNoteValues(id, list, db).getAsLong(list.getString(R.string.tc_note_grpId));
    }

    private ContentValues values(int parentKey, long parent, int nameKey, String name) {
        ContentValues cv = new ContentValues();
        cv.put(list.getString(parentKey), parent);
        cv.put(list.getString(nameKey), name);
        return cv;
    }

    @Test
    public void listShowsGroupsWithNotesAndTapOpensTheNote() {
        assertEquals("Home\nFirst task\nSecond task\nWork\nFirst task\nSecond task\n", AppStart.texts(list.findViewById(R.id.meas_sellist)));
        View separator = ((ViewGroup) list.findViewById(R.id.meas_sellist)).getChildAt(0);
        assertEquals(0xff, ((android.graphics.drawable.ColorDrawable) separator.getBackground()).getAlpha()); // seen, not transparent
        described(list, "g1m2").performClick();
        EditMeasActivity e = opened(list, EditMeasActivity.class).get();
        assertEquals("First task", text(e, R.id.title_etv));
        assertEquals(work, groupOf(e.noteId));
        assertEquals("Note: " + e.noteId, text(e, R.id.hdr_label));
    }

    @Test
    public void optionsMenuOpensEachScreen() {
        int[] buttons = {R.id.todo_tasks_btn, R.id.magnifier_btn, R.id.search_btn, R.id.settings_btn, R.id.creategrp_btn};
        Class<?>[] screens = {ToDoTasksActivity.class, ActMagnifierGlass.class, SearchAct.class, AppConfigActivity.class,
                EditMeasGroupActivity.class};
        int[] codes = {11008, 11009, 11007, 11006, 11009};
        for (int i = 0; i < buttons.length; i++) {
            list.findViewById(R.id.menu_btn).performClick();
            dialogClick(buttons[i]);
            IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(codes[i], started.requestCode);
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started.intent).setup().pause();
        }
    }

    @Test
    public void groupIsCreatedEditedAndDeletedWithItsNotes() {
        list.findViewById(R.id.menu_btn).performClick();
        dialogClick(R.id.creategrp_btn);
        EditMeasGroupActivity g = opened(list, EditMeasGroupActivity.class).get();
        assertEquals(View.GONE, g.findViewById(R.id.delete_btn).getVisibility());
        type(g, R.id.name, " Garden ");
        type(g, R.id.desc, "Plants");
        g.findViewById(R.id.ok_btn).performClick();
        returned(list, g);
        assertTrue(AppStart.texts(list.findViewById(R.id.meas_sellist)).endsWith("Work\nFirst task\nSecond task\nGarden\n"));

        described(list, "g2").performClick();
        ActivityController<EditMeasGroupActivity> gc = opened(list, EditMeasGroupActivity.class);
        g = gc.get();
        assertEquals("Garden", text(g, R.id.name));
        assertEquals("Plants", text(g, R.id.desc));
        for (String refused : new String[] {"Work ", "  "}) { // another group's name, a blank name
            type(g, R.id.name, refused);
            g.findViewById(R.id.ok_btn).performClick();
            assertFalse(g.isFinishing());
        }
        type(g, R.id.name, "Yard");
        type(g, R.id.desc, "Lawn");
        gc.pause().stop().restart().resume(); // away to another app and back
        g.findViewById(R.id.ok_btn).performClick();
        returned(list, g);
        long yard = MeasRepository.getGroups(list, db).get(2).getId();
        assertEquals("Yard", MeasRepository.getGroupValues(yard, list, db).getAsString(list.getString(R.string.tc_notegrp_name)));
        assertEquals("Lawn", MeasRepository.getGroupValues(yard, list, db).getAsString(list.getString(R.string.tc_notegrp_desc)));

        ContentValues note = values(R.string.tc_note_grpId, yard, R.string.tc_note_title, "Mow");
        long noteId = NoteDao.insertNote(note, list, db);
        ColorDao.insertColor(values(R.string.tc_color_parent_noteId, noteId, R.string.tc_color_name, "Green"), list, db);
        described(list, "g2").performClick();
        g = opened(list, EditMeasGroupActivity.class).get();
        g.findViewById(R.id.delete_btn).performClick();
        dialogClick(R.id.ok_btn);
        returned(list, g);
        assertEquals(2, MeasRepository.getGroups(list, db).size());
        assertEquals(0, NoteDao.getNoteValues(noteId, list, db).size());
        assertEquals(0, ColorDao.getColorsForNote(noteId, list, db).size());
        assertFalse(AppStart.texts(list.findViewById(R.id.meas_sellist)).contains("Yard"));
    }

    @Test
    public void noteIsCreatedWithHelpersListedOpenedAndEdited() {
        ((ViewGroup) described(list, "g0").getParent()).getChildAt(1).performClick();
        EditMeasActivity e = opened(list, EditMeasActivity.class).get();
        assertEquals("Note", text(e, R.id.hdr_label));
        type(e, R.id.title_etv, "Shopping");
        e.findViewById(R.id.ico_dt_title).performClick();
        type(e, R.id.descr_etv, "milk");
        e.findViewById(R.id.ico_dt).performClick();
        e.findViewById(R.id.ico_hrsep).performClick();
        e.findViewById(R.id.ico_zoom_in).performClick();
        assertTrue(text(e, R.id.title_etv).matches("Shopping \\* .+  .+ \\*  "));
        assertTrue(text(e, R.id.descr_etv).matches("milk \\* .+ \\*  \n------\n"));
        assertEquals(1.5f * e.getResources().getDimensionPixelSize(R.dimen.app_options_textSize),
                ((EditText) e.findViewById(R.id.descr_etv)).getTextSize(), 0.01f);
        e.findViewById(R.id.ok_btn).performClick();
        returned(list, e);
        assertTrue(AppStart.texts(list.findViewById(R.id.meas_sellist)).startsWith("Home\nFirst task\nSecond task\nShopping *"));

        described(list, "g0m2").performClick();
        ActivityController<EditMeasActivity> c = opened(list, EditMeasActivity.class);
        e = c.get();
        assertTrue(text(e, R.id.descr_etv).startsWith("milk * "));
        type(e, R.id.descr_etv, "bread");
        pickGroup(e, "Work");
        addItem(e, R.id.add_color_btn);                 // the editor stops while the colour screen is open
        c.pause().stop();
        ColorPickerAct colour = opened(e, ColorPickerAct.class).get();
        type(colour, R.id.name_etv, "Crust");
        colour.findViewById(R.id.ok_btn).performClick();
        c.restart();
        returned(e, colour);
        c.resume();
        e.findViewById(R.id.ok_btn).performClick();
        returned(list, e);
        assertEquals("bread", NoteDao.getNoteValues(e.noteId, list, db).getAsString(list.getString(R.string.tc_note_desc)));
        assertEquals(work, groupOf(e.noteId));
    }

    private void pickGroup(Activity e, String name) {
        e.findViewById(R.id.grp_btn).performClick();
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.btns_ll);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(name)) buttons.getChildAt(i).performClick();
        idle();
        assertEquals(name, text(e, R.id.grp_btn));
    }

    @Test
    public void taskGetsItsGroupFromThePickerAndMovesWithIt() {
        EditMeasActivity e = editor(EditMeasActivity.TASK_MODE, -1, -1);
        assertEquals("?", text(e, R.id.grp_btn));
        type(e, R.id.title_etv, "Errand");
        pickGroup(e, "Work");
        e.findViewById(R.id.ok_btn).performClick();
        assertTrue(e.isFinishing());
        long task = idOf("Errand");
        assertEquals(work, groupOf(task));
        assertEquals(-9999L, (long) NoteDao.getNoteValues(task, list, db).getAsLong(list.getString(R.string.tc_note_due_ts)));

        e = editor(EditMeasActivity.TASK_MODE, work, task);
        assertEquals("Work", text(e, R.id.grp_btn));
        pickGroup(e, "Home");
        e.findViewById(R.id.ok_btn).performClick();
        assertEquals(home, groupOf(task));
        ActivityController<ToDoTasksActivity> todo = Robolectric.buildActivity(ToDoTasksActivity.class).setup();
        idle();
        assertTrue(AppStart.texts(todo.get().getWindow().getDecorView()).contains("Errand\nHome\n"));
        todo.pause();
        assertFalse(AppStart.texts(Robolectric.buildActivity(MeasManagerActivity.class).setup().get()
                .findViewById(R.id.meas_sellist)).contains("Errand"));
    }

    @Test
    public void deletingANoteTakesAllItsItemsAndPhotoFile() throws Exception {
        long id = NoteDao.insertNote(values(R.string.tc_note_grpId, home, R.string.tc_note_title, "Trip"), list, db);
        EditMeasActivity e = editor(EditMeasActivity.NOTE_MODE, home, id);
        addItem(e, R.id.add_photo_btn);
        File folder = AppStart.pickFolder(e);
        File photo = new File(folder, id + "/p.jpg");
        photo.getParentFile().mkdir();
        Files.write(photo.toPath(), new byte[] {1});
        CuPhotoDao.insertRow(values(R.string.tc_cuphoto_cuId, id, R.string.tc_cuphoto_fname, "p.jpg"), list, db);
        AudioNoteDao.insert(values(R.string.tc_note2audio_noteId, id, R.string.tc_note2audio_title, "a"), list, db);
        LocationDb.insertLocation(values(R.string.tc_poi_parent_noteId, id, R.string.tc_poi_name, "b"), list, db);
        ColorDao.insertColor(values(R.string.tc_color_parent_noteId, id, R.string.tc_color_name, "c"), list, db);
        LocationBackup.insertRecord(values(R.string.tc_rtc_parent_noteId, id, R.string.tc_rtc_name, "d"), list, db);
        PhotoBackup.insert(values(R.string.tc_text_parent_noteId, id, R.string.tc_text_name, "e"), list, db);

        e.findViewById(R.id.delete_btn).performClick();
        dialogClick(R.id.ok_btn);
        assertTrue(e.isFinishing());
        assertEquals(0, NoteDao.getNoteValues(id, list, db).size());
        assertEquals(0, CuPhotoDao.loadRows(id, list, db).size() + AudioNoteDao.loadRows(id, list, db).size()
                + LocationDb.loadRows(id, list, db).size() + ColorDao.getColorsForNote(id, list, db).size()
                + LocationBackup.loadRows(id, list, db).size() + PhotoBackup.loadRows(id, list, db).size());
        assertFalse(photo.exists());
    }

    @Test
    public void addItemChooserOpensEachItemScreenForTheNote() throws Exception {
        EditMeasActivity e = editor(EditMeasActivity.NOTE_MODE, home, 1);
        addItem(e, R.id.add_audio_btn);
        AppStart.pickFolder(e);
        int[] buttons = {R.id.add_raw_text_btn, R.id.add_photo_btn, R.id.add_audio_btn, R.id.add_loc_btn,
                R.id.add_color_btn, R.id.add_timer_btn, R.id.add_ocr_btn, R.id.add_qr_code_btn};
        Class<?>[] screens = {ActViewScanTextResult.class, ActPhotoCam.class, CreateEditPlayable2.class,
                MapOsmViewEditLocAct.class, ColorPickerAct.class, RTCdurationActivity.class, ActTextScaner2.class, ActQRScaner.class};
        for (int i = 0; i < buttons.length; i++) {
            addItem(e, buttons[i]);
            Intent started = shadowOf(e).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(1L, started.getLongExtra("pi", 0));
        }
    }

    /** Adds a timer and a text item to the new note in e through their screens (kept under note id -1). */
    private void addTimerAndText(EditMeasActivity e) {
        addItem(e, R.id.add_timer_btn);
        RTCdurationActivity timer = opened(e, RTCdurationActivity.class).get();
        type(timer, R.id.name_et, "Boil");
        timer.findViewById(R.id.ok_btn).performClick();
        returned(e, timer);
        addItem(e, R.id.add_raw_text_btn);
        ActViewScanTextResult text = opened(e, ActViewScanTextResult.class).get();
        type(text, R.id.title_etv, "Memo");
        type(text, R.id.content_etv, "call Bob");
        text.findViewById(R.id.export_btn).performClick();
        text.findViewById(R.id.ok_btn).performClick();
        returned(e, text);
    }

    @Test
    public void unsavedNoteLeavesNoItemsForTheNextNewNote() {
        ActivityController<EditMeasActivity> c = Robolectric.buildActivity(EditMeasActivity.class,
                new Intent().putExtra("md", EditMeasActivity.NOTE_MODE).putExtra("gid", home)).setup();
        addTimerAndText(c.get());
        addItem(c.get(), R.id.add_color_btn);
        ColorPickerAct colour = opened(c.get(), ColorPickerAct.class).get();
        type(colour, R.id.name_etv, "Teal");
        colour.findViewById(R.id.ok_btn).performClick();
        assertEquals(1, LocationBackup.loadRows(-1, list, db).size());
        assertEquals(1, PhotoBackup.loadRows(-1, list, db).size());
        assertEquals(1, ColorDao.getColorsForNote(-1, list, db).size());
        c.pause().stop().destroy();

        EditMeasActivity next = editor(EditMeasActivity.NOTE_MODE, home, -1);
        type(next, R.id.title_etv, "Other");
        next.findViewById(R.id.ok_btn).performClick();
        long id = idOf("Other");
        assertEquals(0, LocationBackup.loadRows(id, list, db).size() + PhotoBackup.loadRows(id, list, db).size()
                + ColorDao.getColorsForNote(id, list, db).size());
    }

    @Test
    public void pickedFolderTakesTheNewNotesFilesUnderItsId() throws Exception {
        EditMeasActivity e = editor(EditMeasActivity.NOTE_MODE, home, -1);
        addItem(e, R.id.add_photo_btn);
        assertEquals(17032, shadowOf(e).peekNextStartedActivityForResult().requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(e).peekNextStartedActivity().getAction());
        File folder = AppStart.pickFolder(e);
        addTimerAndText(e);
        assertTrue(new File(folder, "-1/Memo.txt").exists());
        assertTrue(AppStart.texts(e.getWindow().getDecorView()).contains("Memo\n"));
        type(e, R.id.title_etv, "Plan");
        e.findViewById(R.id.ok_btn).performClick();
        long id = idOf("Plan");
        assertEquals("call Bob", new String(Files.readAllBytes(new File(folder, id + "/Memo.txt").toPath())));
        assertFalse(new File(folder, "-1").exists());
        assertEquals(1, LocationBackup.loadRows(id, list, db).size());
        assertEquals(1, PhotoBackup.loadRows(id, list, db).size());
    }

    @Test
    public void emptyTitleIsRefusedWithAMessage() {
        EditMeasActivity e = editor(EditMeasActivity.NOTE_MODE, home, -1);
        e.findViewById(R.id.ok_btn).performClick();
        assertEquals("Title !", ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        assertEquals(-1, idOf(""));
    }
}
