/*
 * Checks the search screen against rows written straight into the database: a note, a task, a
 * color item and a text item that each contain milk in some letter case. The first test reaches
 * search through the list's menu, runs the pattern, checks the listed text, the marked match and
 * the description option, then opens a task row and a color row from the results. The second
 * checks that a typed pattern survives the screen being stopped and restarted. Result rows are
 * picked by row, which finds the row holding a given text.
 */
package gmin.app.notepad.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.backup2.MeasRepository;
import app.backup2.NotepadDbHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActTest {

    /**
     * Scans the result rows in order and returns the first whose text contains the given text;
     * none found throws an AssertionError naming that text.
     */
    private static ViewGroup row(Activity search, String text) {
        ViewGroup rows = search.findViewById(R.id.text_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (AppStart.texts(rows.getChildAt(i)).contains(text)) return (ViewGroup) rows.getChildAt(i);
        throw new AssertionError("no result row with " + text);
    }

    /**
     * colValues alternates a column-name resource id and its value; every value is stored through
     * toString, so 1 goes in as "1". Returns the new row id; insertOrThrow throws on a failed
     * insert.
     */
    private static long add(Activity a, int table, Object... colValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < colValues.length; i += 2) cv.put(a.getString((Integer) colValues[i]), colValues[i + 1].toString());
        return new NotepadDbHelper(a).getWritableDatabase().insertOrThrow(a.getString(table), null, cv);
    }

    @Test
    public void searchListsNotesTasksAndItemsAndOpensThem() throws Exception {
        Activity list = AppStart.start();
        NotepadDbHelper db = new NotepadDbHelper(list);
        // The first group; the results later show its name as Home.
        long grp = MeasRepository.getGroups(list, db).get(0).getId();
        // The match sits at the far end of a long description and in upper case, to check both the
        // cut text and case-insensitive matching.
        long note = add(list, R.string.tbl_note, R.string.tc_note_grpId, grp, R.string.tc_note_title, "Shopping",
                R.string.tc_note_desc, "Things to get from the shop on the way home: MILK");
        // A due time one day (86 400 000 ms) ahead.
        long task = add(list, R.string.tbl_note, R.string.tc_note_grpId, grp, R.string.tc_note_title, "Milk run",
                R.string.tc_note_desc, "-", R.string.tc_note_due_ts, System.currentTimeMillis() + 86400000L);
        // 0xFFFFFFFF is the int -1, so the brightness column stores "-1".
        long color = add(list, R.string.db_tbl_color, R.string.tc_color_parent_noteId, note, R.string.tc_color_name, "Milk white",
                R.string.tc_color_desc, "-", R.string.tc_color_hue_color, 1, R.string.tc_color_subhue_color, 2,
                R.string.tc_color_brigh_color, 0xFFFFFFFF);
        add(list, R.string.db_tbl_textitem, R.string.tc_text_parent_noteId, note, R.string.tc_text_src_type, 3,
                R.string.tc_text_name, "Receipt", R.string.tc_text_content, "2 l milk");

        list.findViewById(R.id.menu_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.search_btn).performClick();
        // Lets the menu's tap finish so the search screen's start intent is queued.
        shadowOf(Looper.getMainLooper()).idle();
        Activity search = Robolectric.buildActivity(SearchAct.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.pattern_etv)).setText("milk");
        search.findViewById(R.id.ico_search).performClick();
        // Matches come from titles, descriptions and item content alike, in any case; each note
        // lists its group, title and description, then its matching items, and the long
        // description is cut to "..." plus the part ending in the match.
        assertEquals("Home\nShopping\n...op on the way home: MILK\nMilk white\n-\nReceipt\n2 l milk\nHome\nMilk run\n-\n",
                AppStart.texts(search.findViewById(R.id.text_rows_ll)));
        Spanned desc = (Spanned) ((TextView) row(search, "Shopping").getChildAt(2)).getText();
        ForegroundColorSpan[] marks = desc.getSpans(0, desc.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        // The text is "..." (3 chars) then "op on the way home: " (20 chars), so MILK starts at 3
        // + 20 = 23.
        assertEquals(23, desc.getSpanStart(marks[0]));      // the match is kept in view and marked

        search.findViewById(R.id.opt_descr_cb).performClick();     // titles only
        // With the description option toggled, the Receipt item, which matched only in its
        // content, is gone.
        assertEquals("Home\nShopping\n...op on the way home: MILK\nMilk white\n-\nHome\nMilk run\n-\n",
                AppStart.texts(search.findViewById(R.id.text_rows_ll)));

        row(search, "Milk run").performClick();
        Intent edit = shadowOf(search).getNextStartedActivity();
        assertEquals(EditMeasActivity.class.getName(), edit.getComponent().getClassName());
        // A task row opens the editor in task mode with the task's id and its group.
        assertEquals(EditMeasActivity.TASK_MODE, edit.getIntExtra("md", -1));
        assertEquals(task, edit.getLongExtra("id", -1));
        assertEquals(grp, edit.getLongExtra("gid", -1));

        row(search, "Milk white").performClick();
        Intent viewer = shadowOf(search).getNextStartedActivity();
        // A color row starts the viewer with the item's id under "ci", and building the viewer
        // from that intent shows the item's name.
        assertEquals(color, viewer.getLongExtra("ci", -1));
        Activity colorScreen = Robolectric.buildActivity(ColorViewerAct.class, viewer).setup().get();
        assertEquals("Milk white", ((TextView) colorScreen.findViewById(R.id.title_tv)).getText().toString());
    }

    @Test
    public void searchStartedWithOptionsKeepsThePatternAcrossAResult() throws Exception {
        ActivityController<SearchAct> c = Robolectric.buildActivity(SearchAct.class,
                new Intent(AppStart.start(), SearchAct.class).putExtra("scs", 1)).setup();
        EditText pattern = c.get().findViewById(R.id.pattern_etv);
        pattern.setText("shop");
        c.get().findViewById(R.id.ico_search).performClick();
        c.pause().stop().restart().resume();                 // back from a result row
        // The same EditText instance is read back after the cycle, so only its text is tested.
        assertEquals("shop", pattern.getText().toString());
    }
}
