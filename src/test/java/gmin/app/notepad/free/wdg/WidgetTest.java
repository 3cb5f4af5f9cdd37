/*
 * Tests the home-screen widget. A widget is created through the AppWidgetManager shadow, and the
 * list rows come from the factory of WidgetService, built with that widget's id. A click on the
 * widget header must start the to-do list. The first scheduled alarm is the date-change alarm;
 * running its receiver by hand checks that it re-arms itself.
 */
package gmin.app.notepad.free.wdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import gmin.app.notepad.free.R;
import gmin.app.notepad.free.ToDoTasksActivity;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The home-screen widget: its rows, the tap that opens the to-do list, the refresh after midnight. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void widgetListsOpenTasksOpensTodoListAndRefreshesAfterMidnight() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(MyAppWidgetProvider.class, R.layout.app_widget);   // onUpdate creates the database

        Intent adapter = new Intent(app, WidgetService.class).putExtra("appWidgetId", id);
        // The factory gets the widget's id under "appWidgetId"; onDataSetChanged must run before
        // getCount, since that is when the rows load.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(adapter);
        rows.onDataSetChanged();
        assertEquals(6, rows.getCount());                      // the seeded open tasks, undated first
        android.view.View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("First task", ((TextView) row.findViewById(R.id.widget_row_title_tv)).getText().toString());
        row = rows.getViewAt(2).apply(app, new FrameLayout(app));
        // Row 2 belongs to a dated task, so its due text is not empty.
        assertTrue(((TextView) row.findViewById(R.id.widget_row_due_tv)).getText().length() > 0);

        shadowOf(awm).getViewFor(id).findViewById(R.id.widget_hdr_ll).performClick();
        assertEquals(ToDoTasksActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Tomorrow at 00:01:00; the milliseconds are never cleared, so the check below compares
        // whole seconds.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 1);
        next.set(Calendar.SECOND, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm midnight = alarms.getScheduledAlarms().get(0);
        assertEquals(next.getTimeInMillis() / 1000, midnight.triggerAtTime / 1000);
        new DateChangeAlarmReceiver().onReceive(app, shadowOf(midnight.operation).getSavedIntent());
        assertEquals(1, alarms.getScheduledAlarms().size());     // re-armed for the next 00:01, the same alarm
    }
}
