package widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import gmin.app.notepad.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup2.ColorRecord;
import app.backup2.DateFormats;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;

/**
 * Rows of the home-screen widget's list: the open to-do tasks, dated ones by due time and then
 * the undated ones. A row tap fills the provider's template, which opens the to-do list.
 */
public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
  private final Context context;
  private final ArrayList<ColorRecord> tasks = new ArrayList<ColorRecord>();

  public WidgetRemoteViewsFactory(Context context, Intent intent) {
    this.context = context;
  }

  @Override
  public void onCreate() {
  }

  /**
   * Called on the first bind and on every notifyAppWidgetViewDataChanged for the list.
   */
  @Override
  public void onDataSetChanged() {
    tasks.clear();
    NotepadDbHelper dbHelper = new NotepadDbHelper(context);
    // Due times from 1 ms on cover every dated task; the query also returns the undated (-9999) ones.
    ArrayList<ColorRecord> rows = NoteDao.getNotesDueBetween(1L, Long.MAX_VALUE, context, dbHelper);
    dbHelper.close();
    if (rows == null) {
      return;
    }
    for (ColorRecord r : rows) {
      if (r.getValues().getAsInteger(context.getString(R.string.tc_note_task_status)) != 1) {
        tasks.add(r);
      }
    }
  }

  @Override
  public void onDestroy() {
    tasks.clear();
  }

  @Override
  public int getCount() {
    return tasks.size();
  }

  @Override
  public RemoteViews getViewAt(int position) {
    RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);
    ColorRecord task = tasks.get(position);
    row.setTextViewText(R.id.widget_row_title_tv, task.getValues().getAsString(context.getString(R.string.tc_note_title)));
    long due = task.getValues().getAsLong(context.getString(R.string.tc_note_due_ts));
    String dueText = "";
    if (due != -9999) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(due);
      dueText = DateFormats.formatDateTime(context, cal);
    }
    row.setTextViewText(R.id.widget_row_due_tv, dueText);
    row.setOnClickFillInIntent(R.id.widget_row_ll, new Intent());
    return row;
  }

  @Override
  public RemoteViews getLoadingView() {
    return null;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public long getItemId(int position) {
    return tasks.get(position).getId();
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }
}
