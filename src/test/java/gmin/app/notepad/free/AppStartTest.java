/*
 * Robolectric tests of how the app starts and where its main menu leads. The first test follows
 * the launcher through AppStart.start into the notes list, and a second start shows that the
 * default groups are seeded only once. The second test builds the start screen on its own and
 * refuses its permission. The third test taps each main-menu button and reads the intent it
 * starts.
 */
package gmin.app.notepad.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import app.backup2.MeasRepository;
import app.backup2.NotepadDbHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensNotesListWithGroupsSeededOnce() throws Exception {
        // AppStart.start grants any permission the start screen asks for and returns the activity
        // it hands over to.
        Activity list = AppStart.start();
        assertEquals(MeasManagerActivity.class, list.getClass());
        // texts() walks the list depth-first, one line per visible non-empty TextView, so each
        // group header comes before its two task rows.
        assertEquals("Home\nFirst task\nSecond task\nWork\nFirst task\nSecond task\n", AppStart.texts(list.findViewById(R.id.meas_sellist)));
        // A zero height would mean the list's container had collapsed.
        assertTrue("the empty ad leaves the list room", ((View) list.findViewById(R.id.meas_sellist).getParent()).getHeight() > 0);
        // A second launch runs the start path again on the same database; the group count of 2
        // below shows it adds no duplicate groups.
        AppStart.start();
        assertEquals(2, MeasRepository.getGroups(list, new NotepadDbHelper(list)).size());
    }

    @Test
    public void refusedPermissionClosesTheStartScreenAndEndsItsWorker() throws Exception {
        // The start screen is built directly here, not through the launcher intent, so its
        // permission request can be answered by hand.
        CsAppStartActivity splash = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        // Every requested permission is marked denied.
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // The join has a 5 s limit, so a worker that never ends fails the next assertion instead
        // of hanging the test.
        splash.thread.join(5000);
        assertFalse(splash.thread.isAlive());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainMenuButtonsOpenTheirScreens() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // buttons and screens are parallel arrays: index i pairs a button with the screen it must
        // open, so both must keep the same length and order.
        int[] buttons = {R.id.notes, R.id.tasks, R.id.cfg, R.id.search};
        Class<?>[] screens = {MeasManagerActivity.class, ToDoTasksActivity.class, AppConfigActivity.class, SearchAct.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
