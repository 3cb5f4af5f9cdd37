/*
 * Drives the note-photo flows end to end under Robolectric: a note is written to the database,
 * opened in the editor, and given a photo through the Add item dialog and the camera screen, whose
 * result is handed back to the editor by hand. Every test starts from takePhoto, which leaves the
 * editor controller, the picked storage folder and the note id in fields for the checks and for
 * openPhoto and back. Screens started by a tap are built by next from the exact intent the tapping
 * activity started, so each hop first checks the target class. Dialog taps go through click, which
 * idles the main looper so posted work lands before the next assertion.
 */
package gmin.app.notepad.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import app.backup2.ColorRecord;
import app.backup2.CuPhotoDao;
import app.backup2.DatabaseSetup;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;
import gmin.app.notepad.free.cam.ActPhotoCam;

/** Jobs: take a photo for a note, view/edit/rename/share/delete it, measure on it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Set by takePhoto; openPhoto and back read it, and the controller lets a test drive the
     * editor's lifecycle after the photo is taken.
     */
    ActivityController<EditMeasActivity> editor;
    /**
     * Storage folder returned by the picker; the tests find a note's photos in its subfolder named
     * by the note id.
     */
    File folder;
    long noteId;
    /**
     * Set by a test before takePhoto to make the first capture fail and be retried.
     */
    boolean failFirst;

    /**
     * Runs the tasks queued on the main looper, so posted callbacks such as dialog handlers or
     * result handling take effect before the next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    /** The started activity of that class, built with the intent its caller used. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Building from the caller's own intent passes its action and extras on, as a real start
        // would.
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** A note of group Home opened in the editor; a photo taken for it through Add item / photo. */
    void takePhoto() throws Exception {
        Activity list = AppStart.start();
        // The note goes straight into the database in group 1; its row id becomes noteId and names
        // the note's photo subfolder.
        ContentValues note = new ContentValues();
        note.put(list.getString(R.string.tc_note_grpId), 1L);
        note.put(list.getString(R.string.tc_note_title), "Shelf");
        NotepadDbHelper db = new NotepadDbHelper(list);
        noteId = NoteDao.insertNote(note, list, db);
        // Opened as a pick in note mode with the group and note id as extras.
        editor = Robolectric.buildActivity(EditMeasActivity.class, new Intent(list, EditMeasActivity.class)
                .setAction(Intent.ACTION_PICK).putExtra("md", EditMeasActivity.NOTE_MODE).putExtra("gid", 1L)
                .putExtra("id", noteId)).setup();
        EditMeasActivity e = editor.get();
        e.findViewById(R.id.add_item_btn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.add_photo_btn); // no folder yet: the picker opens
        folder = AppStart.pickFolder(e);
        // Second tap, now with a folder chosen, starts the camera screen instead of the picker.
        e.findViewById(R.id.add_item_btn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.add_photo_btn);
        // peek leaves the intent queued for next; this copy is kept as the request that the
        // camera's result answers.
        Intent camIntent = shadowOf(e).peekNextStartedActivity();
        ActPhotoCam cam = next(e, ActPhotoCam.class).get();
        // The editor is paused and stopped while the camera is in front, so the restart and resume
        // below follow a real return.
        editor.pause().stop();
        if (failFirst) { // the camera sees no picture once: the screen says so and is ready again
            System.setProperty("camera.image", "no-picture");
            cam.findViewById(R.id.take_photo_btn).performClick();
            // The capture's outcome arrives asynchronously: the loop idles every 20 ms until a
            // toast shows or 10 s pass, and the asserts below turn a timeout into a plain failure.
            for (long end = System.currentTimeMillis() + 10000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
            // Cleared right after the failed shot so the retake at the next tap captures normally.
            System.clearProperty("camera.image");
            assertEquals("Failed", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, cam.findViewById(R.id.wait_ll).getVisibility());
        }
        cam.findViewById(R.id.take_photo_btn).performClick();
        // Same polling, now until the camera screen finishes after a successful shot.
        for (long end = System.currentTimeMillis() + 10000; !cam.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        assertTrue(cam.isFinishing());
        // Only the camera's result code is delivered, with no data intent; the saved start intent
        // tells the editor which request it answers.
        shadowOf(e).receiveResult(camIntent, shadowOf(cam).getResultCode(), null);
        // Restart then resume mirrors coming back to the front; the idle lets the refreshed photo
        // list settle.
        editor.restart().resume();
        idle();
    }

    @Test
    public void takePhotoForNote() throws Exception {
        takePhoto();
        // Exactly one file: the capture wrote one photo into the note's subfolder.
        File[] files = new File(folder, "" + noteId).listFiles();
        assertEquals(1, files.length);
        ArrayList<ColorRecord> rows = CuPhotoDao.loadRows(noteId, editor.get(), new NotepadDbHelper(editor.get()));
        // The photo row's stored file name must be the name of the file on disk.
        assertEquals(files[0].getName(), rows.get(0).getValues().getAsString(editor.get().getString(R.string.tc_cuphoto_fname)));
        ViewGroup photoRows = editor.get().findViewById(R.id.photo_list_ll);
        assertEquals(View.VISIBLE, photoRows.getVisibility());
        // The photo list shows just the row's stored title.
        assertEquals(rows.get(0).getValues().getAsString(editor.get().getString(R.string.tc_cuphoto_title)) + "\n", AppStart.texts(photoRows));
        assertEquals(640, javax.imageio.ImageIO.read(files[0]).getWidth()); // the camera's frame, upright
    }

    @Test
    public void failedCaptureIsReportedAndRetaken() throws Exception {
        // Set before takePhoto so its failure branch runs; a single file afterwards shows the
        // failed shot left no file.
        failFirst = true;
        takePhoto();
        assertEquals(1, new File(folder, "" + noteId).list().length);
    }

    /** Taps the note's photo row and the given button of the photo dialog; returns the screen it opens. */
    <T extends Activity> ActivityController<T> openPhoto(int btn, Class<T> cls) {
        ((ViewGroup) editor.get().findViewById(R.id.photo_list_ll)).getChildAt(0).performClick();
        // The photo row opens a dialog; btn chooses which screen it starts.
        click(ShadowDialog.getLatestDialog(), btn);
        return next(editor.get(), cls);
    }

    /** Hands the finished screen's result back to the editor. */
    void back(Activity done) {
        // The finished screen's own start intent serves as the request, together with its result
        // code and result data.
        shadowOf(editor.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    static void touch(View v, int action, float x, float y) {
        // Down and event times and meta state are 0; calling onTouchEvent directly skips the
        // view's touch listener and reaches its own handler only.
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void viewEditRenameShareDeletePhoto() throws Exception {
        takePhoto();
        EditMeasActivity e = editor.get();
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installed in the shadow package manager so the share step finds this package on the
        // device.
        shadowOf(e.getPackageManager()).installPackage(whatsApp);
        ActivityController<PhotoViewAct> viewer = openPhoto(R.id.photo_btn, PhotoViewAct.class);
        PhotoViewAct v = viewer.get();
        // The only file in the note's folder is the photo just taken; the viewer labels it by that
        // name.
        String name = new File(folder, "" + noteId).list()[0];
        assertEquals(name, ((TextView) v.findViewById(R.id.file_lbl_tv)).getText().toString());

        v.findViewById(R.id.ico_edit_desc).performClick();
        ActivityController<EditDescrTextAct> ec = next(v, EditDescrTextAct.class);
        EditDescrTextAct edit = ec.get();
        ((EditText) edit.findViewById(R.id.title_etv)).setText("Shelf front ");
        ((EditText) edit.findViewById(R.id.descr_etv)).setText("left side");
        ec.pause().stop().restart().resume();             // away to another app and back: typing kept
        edit.findViewById(R.id.ok_btn).performClick();
        assertTrue(edit.isFinishing());
        // The viewer is paused and resumed as on return from the editor; afterwards its labels
        // show the saved text, with the title's trailing space gone.
        viewer.pause().resume();
        assertEquals("Shelf front", ((TextView) v.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("left side", ((TextView) v.findViewById(R.id.info_tv)).getText().toString());

        v.findViewById(R.id.edit_filename_iv).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.name_edit)).setText("shelf.jpg");
        click(d, R.id.ok_btn);
        // Renaming renames the file itself: the folder then holds shelf.jpg alone.
        assertArrayEquals(new String[]{"shelf.jpg"}, new File(folder, "" + noteId).list());
        assertEquals("Device storage:\n/Notes/" + noteId + "/shelf.jpg", ((TextView) v.findViewById(R.id.file_path_tv)).getText().toString());
        // Photo row id 1 is the photo taken above, the first photo row in this test's database.
        assertEquals("shelf.jpg", CuPhotoDao.loadValues(1, v, new NotepadDbHelper(v)).getAsString(v.getString(R.string.tc_cuphoto_fname)));

        v.findViewById(R.id.share_btn).performClick();
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does; its
        // stream Uri must end with the new name.
        Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("shelf.jpg"));
        assertEquals("image/jpeg", send.getType()); // the camera's JPEG, so apps take it as a photo

        v.findViewById(R.id.delete_btn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        assertTrue(v.isFinishing());
        assertEquals(0, new File(folder, "" + noteId).list().length);
        // With the viewer's result back, the editor drops the deleted photo and hides the now
        // empty photo list.
        back(v);
        assertEquals(View.GONE, e.findViewById(R.id.photo_list_ll).getVisibility());
    }

    @Test
    public void measureOnPhoto() throws Exception {
        takePhoto();
        DrawerAct drawer = openPhoto(R.id.dimens_btn, DrawerAct.class).get();
        View board = drawer.drawView;
        for (float y : new float[]{100, 300}) { // two lines drawn, each then tapped in its middle
            // A drag from x 100 to 300 at height y draws a horizontal line.
            touch(board, MotionEvent.ACTION_DOWN, 100, y);
            touch(board, MotionEvent.ACTION_MOVE, 300, y);
            touch(board, MotionEvent.ACTION_UP, 300, y);
            // A tap at x 200, the middle of the 100 to 300 line, opens that line's label dialog.
            touch(board, MotionEvent.ACTION_DOWN, 200, y);
            touch(board, MotionEvent.ACTION_UP, 200, y);
            Dialog label = ShadowDialog.getLatestDialog();
            ((EditText) label.findViewById(R.id.value_et)).setText("120");
            ((EditText) label.findViewById(R.id.units_et)).setText("cm");
            // The line at y 100 is saved as 120 cm; the one at y 300 is sent to delete, which asks
            // for confirmation.
            click(label, y == 100 ? R.id.dlg_save_btn : R.id.dlg_delete_btn);
        }
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn); // the second line's delete confirmed
        drawer.findViewById(R.id.save_btn).performClick();
        // The measure screen's result goes back to the editor before the photo is opened again.
        back(drawer);
        DrawerAct again = openPhoto(R.id.dimens_btn, DrawerAct.class).get();
        // Reopening must show one line, the saved one; the deleted one is not restored.
        assertEquals(1, DrawerAct.lines.size());
        DrawerAct.DimensionLine l = DrawerAct.lines.get(0);
        // Six fields in one string so a failure shows them all; the coordinates are the drag's end
        // points, 100,100 to 300,100.
        assertEquals("120 cm 100 100 300 100", l.dimension + " " + l.units + " " + (int) l.startX + " " + (int) l.startY + " " + (int) l.endX + " " + (int) l.endY);
    }

    /** Measuring closes the screen, without a crash, when the note's folder is gone, then the storage folder. */
    @Test
    public void measuringAMissingPhotoCloses() throws Exception {
        takePhoto();
        // First pass removes the note's subfolder, second the storage folder itself; each time the
        // measure screen must finish at once.
        for (File dir : new File[] {new File(folder, "" + noteId), folder}) {
            // File.delete does not remove a folder that still holds files, so its files go first.
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
            assertTrue(openPhoto(R.id.dimens_btn, DrawerAct.class).get().isFinishing());
        }
    }

    /** Saving dimensions touches no photo files, neither of this photo nor of a note whose id is the photo's id. */
    @Test
    public void savingDimensionsKeepsPhotoFiles() throws Exception {
        takePhoto();
        EditMeasActivity e = editor.get();
        // A legacy photo old.jpg is made under bcp, beside the storage folder, in a subfolder
        // named by photo_dir.
        File bcp = new File(folder.getParentFile(), "bcp"), legacy = new File(bcp, e.getString(R.string.photo_dir) + "/old.jpg");
        legacy.getParentFile().mkdirs();
        legacy.createNewFile();
        // The app's bcp path config now points at that folder.
        DatabaseSetup.setConfigValue(e, e.getString(R.string.app_cfg_param_bcp_path), bcp.getPath());
        ContentValues old = new ContentValues(); // a legacy photo of the note whose id is this photo's id (1)
        old.put(e.getString(R.string.tc_cuphoto_cuId), 1L);
        old.put(e.getString(R.string.tc_cuphoto_fname), "old.jpg");
        // Ties old.jpg to note id 1, the same number as the row id of the photo being measured.
        CuPhotoDao.insertRow(old, e, new NotepadDbHelper(e));
        DrawerAct drawer = openPhoto(R.id.dimens_btn, DrawerAct.class).get();
        drawer.findViewById(R.id.save_btn).performClick();
        // After saving, the legacy file is still there and the note's folder still holds its one
        // photo.
        assertTrue(legacy.exists());
        assertEquals(1, new File(folder, "" + noteId).list().length);
    }
}
