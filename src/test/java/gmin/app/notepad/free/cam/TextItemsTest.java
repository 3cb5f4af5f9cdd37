/*
 * Tests a note's text items through the editor and the screens it opens: typed text, OCR scans and
 * QR scans. openNote stores a note and opens the editor, and add taps Add item and one kind. next
 * waits for the started screen, builds it from its intent and keeps its request code in requests.
 * back later uses that code to deliver a finished screen's result to whichever screen started it.
 * camera writes a PNG and puts its path in the camera.image system property, which is cleared
 * after each test. printed draws text into such an image. items reads the stored rows and rows
 * reads what the editor shows.
 */
package gmin.app.notepad.free.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import app.backup2.ColorRecord;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;
import app.backup2.PhotoBackup;
import gmin.app.notepad.free.AppStart;
import gmin.app.notepad.free.EditMeasActivity;
import gmin.app.notepad.free.R;
import gmin.app.notepad.free.SearchAct;

/** Jobs: text items of a note (typed, viewed, edited, exported, deleted), OCR scans and QR scans. */
@RunWith(RobolectricTestRunner.class)
public class TextItemsTest {
    /**
     * Set by openNote; add, items, rows and the back calls to the editor use it.
     */
    ActivityController<EditMeasActivity> editor;
    long noteId;

    @After
    public void noCamera() {
        // Clearing the property keeps an image from one test out of the next.
        System.clearProperty("camera.image");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The request code each screen was started with. */
    static final Map<Activity, Integer> requests = new IdentityHashMap<>();

    /** The next activity the screen started, built with the intent it used. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) throws Exception {
        Intent i = null;
        // Polls for up to 20 s, idling every 20 ms, because scanners may start the next screen
        // only after background work ends; if nothing starts, i stays null and the class check
        // throws.
        for (long end = System.currentTimeMillis() + 20000; i == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            i = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(cls.getName(), i.getComponent().getClassName());
        ShadowActivity.IntentForResult r; // the starts are listed once more with their request codes
        while (!(r = shadowOf(from).getNextStartedActivityForResult()).intent.filterEquals(i)) ;
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        requests.put(c.get(), r.requestCode);
        return c;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void back(Activity to, Activity done) {
        // callOnActivityResult invokes onActivityResult directly with the request code next
        // recorded for that screen.
        shadowOf(to).callOnActivityResult(requests.get(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    /** The note "Shopping" of group Home open in the editor, as the notes list opens it. */
    void openNote() throws Exception {
        Activity list = AppStart.start();
        ContentValues note = new ContentValues();
        note.put(list.getString(R.string.tc_note_grpId), 1L);
        note.put(list.getString(R.string.tc_note_title), "Shopping");
        noteId = NoteDao.insertNote(note, list, new NotepadDbHelper(list));
        editor = Robolectric.buildActivity(EditMeasActivity.class, new Intent(list, EditMeasActivity.class)
                .setAction(Intent.ACTION_PICK).putExtra("md", EditMeasActivity.NOTE_MODE).putExtra("gid", 1L)
                .putExtra("id", noteId)).setup();
    }

    /** Add item / the given kind in the editor; the screen it opens. */
    <T extends Activity> ActivityController<T> add(int btn, Class<T> cls) throws Exception {
        editor.get().findViewById(R.id.add_item_btn).performClick();
        // The latest dialog is the Add item chooser; btn picks which kind of item to add.
        ShadowDialog.getLatestDialog().findViewById(btn).performClick();
        idle();
        return next(editor.get(), cls);
    }

    /** Types the title (and the content, unless null) and taps OK. */
    static void save(Activity v, String title, String content) {
        ((EditText) v.findViewById(R.id.title_etv)).setText(title);
        // With null, the content field keeps what the screen already shows, such as the recognised
        // text.
        if (content != null) ((EditText) v.findViewById(R.id.content_etv)).setText(content);
        v.findViewById(R.id.ok_btn).performClick();
    }

    /** The note's text items as "type:name:content" lines. */
    String items(long note) {
        Activity a = editor.get();
        StringBuilder sb = new StringBuilder();
        for (ColorRecord r : PhotoBackup.loadRows(note, a, new NotepadDbHelper(a))) {
            ContentValues v = r.getValues();
            // Each row becomes type, name and content joined by colons, e.g.
            // "3:Groceries:milk\nbread\n" for a typed text.
            sb.append(v.getAsInteger(a.getString(R.string.tc_text_src_type))).append(':')
                    .append(v.getAsString(a.getString(R.string.tc_text_name))).append(':')
                    .append(v.getAsString(a.getString(R.string.tc_text_content))).append('\n');
        }
        return sb.toString();
    }

    /** The text rows the editor shows. */
    String rows() {
        return AppStart.texts(editor.get().findViewById(R.id.text_scan_rows_ll));
    }

    /** An image file the camera will see. */
    static void camera(BufferedImage picture) throws Exception {
        File f = Files.createTempFile("frame", ".png").toFile();
        // The temp file is deleted when the JVM exits.
        f.deleteOnExit();
        ImageIO.write(picture, "png", f);
        System.setProperty("camera.image", f.getPath());
    }

    static BufferedImage printed(String text) {
        // A 640 by 480 white page with the text in 72 pt bold black, starting at x 40 on baseline
        // y 270.
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.BLACK);
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 72));
        g.drawString(text, 40, 270);
        return img;
    }

    @Test
    public void typeViewEditExportDeleteText() throws Exception {
        openNote();
        ActivityController<ActViewScanTextResult> typed = add(R.id.add_raw_text_btn, ActViewScanTextResult.class);
        // Typed text opens with the header "Plain text"; later checks show "Code scan" for QR
        // items and "Text scan" for OCR results.
        assertEquals("Plain text", ((TextView) typed.get().findViewById(R.id.hdr_label)).getText().toString());
        save(typed.get(), " Groceries ", "milk\nbread ");
        assertTrue(typed.get().isFinishing());
        back(editor.get(), typed.get());
        // The stored title and content are trimmed: " Groceries " becomes "Groceries", and "bread
        // " becomes "bread"; 3 is the typed-text type.
        assertEquals("3:Groceries:milk\nbread\n", items(noteId));
        assertEquals("Groceries\n", rows());

        ((ViewGroup) editor.get().findViewById(R.id.text_scan_rows_ll)).getChildAt(0).performClick();
        ActViewScanTextResult v = next(editor.get(), ActViewScanTextResult.class).get();
        assertEquals("Groceries", ((TextView) v.findViewById(R.id.title_tv)).getText().toString());
        // A viewed item opens read-only; the edit button enables its fields.
        assertFalse(v.findViewById(R.id.content_etv).isEnabled());
        v.findViewById(R.id.edit_btn).performClick();
        save(v, "Groceries list", "milk\nbread\neggs");
        back(editor.get(), v);
        assertEquals("3:Groceries list:milk\nbread\neggs\n", items(noteId));

        ((ViewGroup) editor.get().findViewById(R.id.text_scan_rows_ll)).getChildAt(0).performClick();
        ActivityController<ActViewScanTextResult> vc = next(editor.get(), ActViewScanTextResult.class);
        v = vc.get();
        v.findViewById(R.id.edit_btn).performClick(); // edited, not saved, then exported
        ((EditText) v.findViewById(R.id.title_etv)).setText("Week list");
        ((EditText) v.findViewById(R.id.content_etv)).setText("milk\ntea");
        // The pause, stop and restart stand for leaving to the folder picker and coming back;
        // pickFolder makes the choice in between, and resume lets the export go on.
        v.findViewById(R.id.export_btn).performClick(); // no folder yet: the picker opens, then the export goes on
        vc.pause().stop().restart();
        File folder = AppStart.pickFolder(v);
        vc.resume();
        idle();
        // The export uses the unsaved edit: a title with spaces turned to underscores plus .txt,
        // in a folder named by the note id, containing the edited content.
        assertEquals("milk\ntea", new String(Files.readAllBytes(new File(folder, noteId + "/Week_list.txt").toPath())));
        assertEquals("/Notes/" + noteId + "/Week_list.txt", ShadowToast.getTextOfLatestToast());

        v.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(v.isFinishing());
        back(editor.get(), v);
        // After the delete, the note has no text items left and the editor hides the text row
        // container.
        assertEquals("", items(noteId));
        assertEquals(View.GONE, editor.get().findViewById(R.id.text_scan_rows_ll).getVisibility());
    }

    /** A QR text found by search and edited there stays a QR item (it was saved as type -1). */
    @Test
    public void textOpenedFromSearchKeepsItsKind() throws Exception {
        openNote();
        ContentValues qr = new ContentValues();
        Activity a = editor.get();
        qr.put(a.getString(R.string.tc_text_parent_noteId), noteId);
        qr.put(a.getString(R.string.tc_text_src_type), 1);
        qr.put(a.getString(R.string.tc_text_name), "Shop code");
        qr.put(a.getString(R.string.tc_text_content), "MILK-4711");
        PhotoBackup.insert(qr, a, new NotepadDbHelper(a));
        SearchAct search = Robolectric.buildActivity(SearchAct.class).setup().get();
        ((EditText) search.findViewById(R.id.pattern_etv)).setText("milk-47");
        search.findViewById(R.id.ico_search).performClick();
        ViewGroup found = search.findViewById(R.id.text_rows_ll);
        // The last row of the search results is taken as the stored text item.
        found.getChildAt(found.getChildCount() - 1).performClick();
        ActViewScanTextResult v = next(search, ActViewScanTextResult.class).get();
        assertEquals("Code scan", ((TextView) v.findViewById(R.id.hdr_label)).getText().toString());
        v.findViewById(R.id.edit_btn).performClick();
        save(v, "Shop code 2", null);
        // Only the name changed; the stored type stays 1 and the content stays as it was.
        assertEquals("1:Shop code 2:MILK-4711\n", items(noteId));
    }

    /** Waits until the overlay boxes the frame's words; returns the words drawn with their boxes. */
    static String boxedWords(Activity scanner) throws Exception {
        GraphicOverlay overlay = scanner.findViewById(R.id.graphic_overlay);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            // A fresh Canvas each pass, sized to the overlay, so its history holds only this one
            // draw.
            Canvas c = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
            overlay.draw(c);
            ShadowLegacyCanvas drawn = Shadow.extract(c);
            // At least two texts must be drawn, one per word, and the first box must have a
            // non-zero right edge.
            if (drawn.getTextHistoryCount() < 2 || drawn.getDrawnRect(0).right == 0) continue; // none yet, or seen before the preview had its size
            ArrayList<String> words = new ArrayList<>();
            for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
                ShadowLegacyCanvas.RectPaintHistoryEvent box = drawn.getDrawnRect(i);
                // Text event i is paired with rectangle i, and each word must start exactly at its
                // box's left edge.
                assertEquals(drawn.getDrawnTextEvent(i).x, box.left, 0);
                assertTrue(box.left + "-" + box.right + " of " + overlay.getWidth(), box.left < box.right && box.right <= overlay.getWidth() && box.bottom <= overlay.getHeight());
                words.add((int) box.left + "<" + drawn.getDrawnTextEvent(i).text + ">" + (int) box.right);
            }
            // Sorting by the left edge lists the words left to right whatever order they were
            // drawn in, each as left<word>right.
            words.sort((p, q) -> Integer.parseInt(p.split("<")[0]) - Integer.parseInt(q.split("<")[0]));
            return String.join(" ", words);
        }
        throw new AssertionError("no words boxed");
    }

    /** Taps the shutter of a text scanner; the result screen it opens with the recognised text. */
    static ActViewScanTextResult capture(Activity scanner) throws Exception {
        scanner.findViewById(R.id.take_photo_btn).performClick();
        ActViewScanTextResult v = next(scanner, ActViewScanTextResult.class).get();
        assertEquals("Text scan", ((TextView) v.findViewById(R.id.hdr_label)).getText().toString());
        // The recognised text carries a leading space in the content field.
        assertEquals(" BUY MILK", ((TextView) v.findViewById(R.id.content_etv)).getText().toString());
        return v;
    }

    /** After the result screen, the scanner closes and opens a fresh one for the same note. */
    static <T extends Activity> ActivityController<T> rescan(Activity scanner, Activity result, Class<T> cls, long note) throws Exception {
        back(scanner, result);
        // Advancing the looper clock by 300 ms lets the scanner's delayed close and restart run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(scanner.isFinishing());
        ActivityController<T> again = next(scanner, cls);
        // The fresh scanner carries the note id in the "pi" extra.
        assertEquals(note, again.getIntent().getLongExtra("pi", -1));
        return again;
    }

    @Test
    public void ocrScanBoxesWordsAndSavesThemAsTextItems() throws Exception {
        openNote();
        camera(printed("BUY MILK"));
        ActivityController<ActTextScaner2> scan = add(R.id.add_ocr_btn, ActTextScaner2.class);
        String words = boxedWords(scan.get());
        assertTrue(words, words.matches("\\d+<BUY>\\d+ \\d+<MILK>\\d+"));
        // Splitting "a<BUY>b c<MILK>d" on <, > and spaces gives a, BUY, b, c, MILK, d, so edges[2]
        // is BUY's right edge and edges[3] is MILK's left edge.
        String[] edges = words.split("[<> ]+");
        assertTrue(words, Integer.parseInt(edges[2]) < Integer.parseInt(edges[3])); // BUY's box ends before MILK's begins
        ActViewScanTextResult v = capture(scan.get());
        save(v, "Shop", null);
        ActivityController<ActTextScaner2> again = rescan(scan.get(), v, ActTextScaner2.class, noteId);
        // The first scanner's result goes back to the editor so it refreshes its rows.
        back(editor.get(), scan.get());
        assertEquals("Shop\n", rows());

        boxedWords(again.get());
        save(capture(again.get()), "Shop again", null);
        // Both OCR items are type 0 under the same note, and their stored content has no leading
        // space.
        assertEquals("0:Shop:BUY MILK\n0:Shop again:BUY MILK\n", items(noteId));
    }

    @Test
    public void olderTextScanerStartedExplicitlySavesUnderItsNote() throws Exception {
        openNote();
        camera(printed("BUY MILK"));
        // Built directly with the note id in "pi", without going through the editor's Add item
        // chooser.
        ActivityController<ActTextScaner> scan = Robolectric.buildActivity(ActTextScaner.class,
                new Intent(editor.get(), ActTextScaner.class).putExtra("pi", noteId)).setup();
        boxedWords(scan.get());
        ActViewScanTextResult v = capture(scan.get());
        save(v, "Shop", null);
        rescan(scan.get(), v, ActTextScaner.class, noteId);
        assertEquals("0:Shop:BUY MILK\n", items(noteId));
    }

    /** A photo of a page without text opens nothing: the wait panel goes and live scanning goes on, in both scanners. */
    @Test
    public void photoWithoutTextScansOn() throws Exception {
        openNote();
        for (Class<? extends Activity> cls : Arrays.asList(ActTextScaner2.class, ActTextScaner.class)) {
            // With no image property set, the camera sees a blank page.
            System.clearProperty("camera.image"); // a blank page
            Activity scan = Robolectric.buildActivity(cls, new Intent(editor.get(), cls).putExtra("pi", noteId)).setup().get();
            scan.findViewById(R.id.take_photo_btn).performClick();
            idle();
            View wait = scan.findViewById(R.id.wait_ll);
            // Waits up to 20 s for the wait panel to leave view after the shutter tap.
            for (long end = System.currentTimeMillis() + 20000; wait.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
            assertEquals(View.GONE, wait.getVisibility());
            camera(printed("BUY MILK"));
            boxedWords(scan);
            capture(scan);
        }
    }

    @Test
    public void qrCodeBecomesTextItem() throws Exception {
        openNote();
        // ZXing encodes the text into a 400 by 400 module matrix.
        BitMatrix m = new QRCodeWriter().encode("https://example.org/milk?l=2", BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Set modules become black pixels (0) and the rest become white.
        for (int x = 0; x < m.getWidth(); x++) for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        camera(img);
        ActivityController<ActQRScaner> scan = add(R.id.add_qr_code_btn, ActQRScaner.class);
        // The QR scanner opens the result screen by itself, without a shutter tap.
        ActViewScanTextResult v = next(scan.get(), ActViewScanTextResult.class).get();
        assertEquals("Code scan", ((TextView) v.findViewById(R.id.hdr_label)).getText().toString());
        save(v, "Milk link", null);
        back(scan.get(), v);
        // Once the result comes back, the QR scanner finishes and its own result goes back to the
        // editor.
        assertTrue(scan.get().isFinishing());
        back(editor.get(), scan.get());
        assertEquals("1:Milk link:https://example.org/milk?l=2\n", items(noteId));
        assertEquals("Milk link\n", rows());
    }

    /** The harmless mistake: saving a text without a title; the screen asks for one and stays. */
    @Test
    public void textWithoutTitleIsNotSaved() throws Exception {
        openNote();
        ActViewScanTextResult v = add(R.id.add_raw_text_btn, ActViewScanTextResult.class).get();
        // A title of only spaces counts as empty, so the toast asks for a title and nothing is
        // stored.
        save(v, "  ", "milk");
        assertEquals("Title: !", ShadowToast.getTextOfLatestToast());
        assertFalse(v.isFinishing());
        assertEquals("", items(noteId));
        // Content made only of digits, leading zeros included, is stored as the same text.
        save(v, "Locker", "0042"); // digits stay as typed
        assertEquals("3:Locker:0042\n", items(noteId));
    }
}
