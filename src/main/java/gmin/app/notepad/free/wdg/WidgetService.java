/*
 * Supplies each widget's list by passing the binding intent, with its appWidgetId extra, to a new
 * WidgetRemoteViewsFactory.
 */
package gmin.app.notepad.free.wdg;

import android.content.Intent;
import android.widget.RemoteViewsService;

import widget.WidgetRemoteViewsFactory;

public class WidgetService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new WidgetRemoteViewsFactory(getApplicationContext(), intent);
  }
}
