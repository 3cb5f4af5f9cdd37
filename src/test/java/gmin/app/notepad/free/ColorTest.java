/*
 * Robolectric tests for a note's colours: adding one with the picker, viewing, editing and
 * deleting it, refusing an unnamed colour, and the torch. addColor launches the app, stores a note
 * "Kitchen" in group 1, opens it in the editor, taps add item and then colour, and returns the
 * picker. next() checks the class of the activity a screen started and builds it from that intent.
 * back() hands a finished screen's result code and intent to the screen that opened it, so its
 * result handler runs.
 */
package gmin.app.notepad.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.backup2.ColorDao;
import app.backup2.ColorRecord;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;

/** Job: a note's colours - add one with the picker, view it, edit it, delete it; the torch on both colour screens. */
@RunWith(RobolectricTestRunner.class)
public class ColorTest {
    /**
     * Set by addColor; the editor receives the results of the colour screens.
     */
    ActivityController<EditMeasActivity> editor;
    /**
     * The id of the note that addColor stored; colour rows are looked up by it.
     */
    long noteId;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The started activity of that class, built with the intent its caller used. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // Consuming the intent here means each call sees only the latest start.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void back(Activity to, Activity done) {
        // The finished screen's own launch intent serves as the request, so the result reaches the
        // handler for that request.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    /** A note of group Home opened in the editor; Add item / colour tapped: returns the picker. */
    ColorPickerAct addColor() throws Exception {
        Activity list = AppStart.start();
        ContentValues note = new ContentValues();
        note.put(list.getString(R.string.tc_note_grpId), 1L);
        note.put(list.getString(R.string.tc_note_title), "Kitchen");
        noteId = NoteDao.insertNote(note, list, new NotepadDbHelper(list));
        editor = Robolectric.buildActivity(EditMeasActivity.class, new Intent(list, EditMeasActivity.class)
                .setAction(Intent.ACTION_PICK).putExtra("md", EditMeasActivity.NOTE_MODE).putExtra("gid", 1L)
                .putExtra("id", noteId)).setup();
        editor.get().findViewById(R.id.add_item_btn).performClick();
        // The add-item dialog's colour button; after idling, the editor has started the picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_color_btn).performClick();
        idle();
        return next(editor.get(), ColorPickerAct.class).get();
    }

    /**
     * A tap at (x, y): down and up at the same point, time 0.
     */
    static void drag(View v, float x, float y) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void addViewEditDeleteColor() throws Exception {
        ColorPickerAct picker = addColor();
        EditMeasActivity e = editor.get();
        // A new colour has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.delete_btn).getVisibility());
        ((EditText) picker.findViewById(R.id.name_etv)).setText("Wall");
        picker.findViewById(R.id.edit_descr_iv).performClick();
        ((EditText) picker.findViewById(R.id.descr_etv)).setText("matt paint");
        picker.findViewById(R.id.dlg_ok_btn).performClick();
        ColorPickersView bars = picker.findViewById(R.id.color_picker_v);
        // A new colour's selection value under key "b" starts at this fixed ARGB value.
        assertEquals(0xFF00FFEA, (int) bars.getCurrentSelection().getAsInteger("b")); // a new colour starts full
        // The bars are stacked: taps at 10%, 50% and 90% of the height hit the hue, saturation and
        // brightness bars, and x picks the point on each bar.
        drag(bars, bars.getWidth() * 0.6f, bars.getHeight() * 0.1f); // the hue bar
        drag(bars, 0, bars.getHeight() * 0.5f); // the saturation bar, to grey
        drag(bars, bars.getWidth() / 2f, bars.getHeight() * 0.9f); // the brightness bar, half way
        // The colour after the three taps; it must be stored and shown unchanged.
        int picked = bars.getCurrentSelection().getAsInteger("b");
        picker.findViewById(R.id.ok_btn).performClick();
        assertTrue(picker.isFinishing());
        // Without handing back the result, the editor would not refresh its colour rows.
        back(e, picker);

        ArrayList<ColorRecord> rows = ColorDao.getColorsForNote(noteId, e, new NotepadDbHelper(e));
        assertEquals(1, rows.size());
        ContentValues stored = rows.get(0).getValues();
        assertEquals("matt paint", stored.getAsString(e.getString(R.string.tc_color_desc)));
        assertEquals(picked, (int) stored.getAsInteger(e.getString(R.string.tc_color_brigh_color)));
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(picked, hsv);
        // A brightness tap at half width gives an HSV value of 0.5 within 0.02.
        assertEquals(0.5f, hsv[2], 0.02f);
        ViewGroup colorRows = e.findViewById(R.id.color_rows_ll);
        // Each colour row shows only its name.
        assertEquals("Wall\n", AppStart.texts(colorRows));

        colorRows.getChildAt(0).performClick(); // the viewer
        ActivityController<ColorViewerAct> viewerC = next(e, ColorViewerAct.class);
        ColorViewerAct viewer = viewerC.get();
        assertEquals("Wall\n", AppStart.texts(viewer.findViewById(R.id.title_tv)));
        assertEquals(picked, ((ColorDrawable) viewer.findViewById(R.id.color_v).getBackground()).getColor());
        viewer.findViewById(R.id.view_descr_iv).performClick();
        assertEquals("matt paint\n", AppStart.texts(viewer.findViewById(R.id.descr_ll)));

        // The picker opened from the viewer loads the stored name and colour.
        viewer.findViewById(R.id.edit_btn).performClick(); // edit: the picker shows the stored colour
        ColorPickerAct edit = next(viewer, ColorPickerAct.class).get();
        assertEquals("Wall", ((EditText) edit.findViewById(R.id.name_etv)).getText().toString());
        assertEquals(picked, (int) ((ColorPickersView) edit.findViewById(R.id.color_picker_v)).getCurrentSelection().getAsInteger("b"));
        ((EditText) edit.findViewById(R.id.name_etv)).setText("Wall, north");
        edit.findViewById(R.id.ok_btn).performClick();
        // Handing back the edit result refreshes the viewer's title while keeping the colour.
        back(viewer, edit);
        assertEquals("Wall, north\n", AppStart.texts(viewer.findViewById(R.id.title_tv)));
        assertEquals(picked, ((ColorDrawable) viewer.findViewById(R.id.color_v).getBackground()).getColor());

        // Delete is reached through the edit screen opened from the viewer.
        viewer.findViewById(R.id.edit_btn).performClick(); // delete
        ColorPickerAct del = next(viewer, ColorPickerAct.class).get();
        del.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(del.isFinishing());
        // The delete result finishes the viewer too, and the editor then hides its emptied colour
        // rows.
        back(viewer, del);
        assertTrue(viewer.isFinishing());
        back(e, viewer);
        assertEquals(0, ColorDao.getColorsForNote(noteId, e, new NotepadDbHelper(e)).size());
        assertEquals(View.GONE, colorRows.getVisibility());
    }

    /** A harmless mistake: OK with no name says so and keeps the picker open, storing nothing. */
    @Test
    public void colorWithoutNameIsRefused() throws Exception {
        ColorPickerAct picker = addColor();
        picker.findViewById(R.id.ok_btn).performClick();
        // The toast names the missing field; the picker stays open and nothing is stored.
        assertEquals("Name !", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        assertEquals(0, ColorDao.getColorsForNote(noteId, picker, new NotepadDbHelper(picker)).size());
    }

    /** The bulb on the viewer and on the picker switches the torch of a phone with a flash on and off. */
    @Test
    public void torchSwitch() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The flash feature and a camera with id "0" give the torch something to switch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cams = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cams).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ColorPickerAct picker = addColor();
        ColorViewerAct viewer = Robolectric.buildActivity(ColorViewerAct.class, new Intent(picker, ColorViewerAct.class)
                .putExtra("pi", 1L).putExtra("ci", 1L)).setup().get(); // the seeded colour
        for (Activity a : new Activity[]{viewer, picker}) {
            // Each screen's bulb starts off; a tap turns the torch on and changes the icon, and a
            // second tap turns it off.
            assertEquals(R.drawable.dlg_btn_bulb_off_xl, shadowOf(((android.widget.ImageView) a.findViewById(R.id.light_iv)).getDrawable()).getCreatedFromResId());
            a.findViewById(R.id.light_iv).performClick();
            assertTrue(shadowOf(cams).getTorchMode("0"));
            assertEquals(R.drawable.dlg_btn_bulb_xl, shadowOf(((android.widget.ImageView) a.findViewById(R.id.light_iv)).getDrawable()).getCreatedFromResId());
            a.findViewById(R.id.light_iv).performClick();
            assertFalse(shadowOf(cams).getTorchMode("0"));
        }
    }
}
