package gmin.app.notepad.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import app.backup2.MeasRepository;
import app.backup2.NotepadDbHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensNotesListWithGroupsSeededOnce() throws Exception {
        Activity list = AppStart.start();
        assertEquals(MeasManagerActivity.class, list.getClass());
        assertEquals("Home\nFirst task\nSecond task\nWork\nFirst task\nSecond task\n", AppStart.texts(list.findViewById(R.id.meas_sellist)));
        assertTrue("the empty ad leaves the list room", ((View) list.findViewById(R.id.meas_sellist).getParent()).getHeight() > 0);
        AppStart.start();
        assertEquals(2, MeasRepository.getGroups(list, new NotepadDbHelper(list)).size());
    }

    @Test
    public void mainMenuButtonsOpenTheirScreens() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.notes, R.id.tasks, R.id.cfg, R.id.search};
        Class<?>[] screens = {MeasManagerActivity.class, ToDoTasksActivity.class, AppConfigActivity.class, SearchAct.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
