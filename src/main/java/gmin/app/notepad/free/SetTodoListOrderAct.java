/*
 * Lets the user reorder done notes that have no due date by dragging rows, then stores the new
 * order. onCreate loads groups and notes, finishes if either is empty, and builds an id array in
 * loaded order plus an id-to-title map with the group name appended. renderItems builds one
 * IndexedButton per id that carries its array index; a long press starts a drag. The drag listener
 * records the first and last row entered, and a drop posts moveItem, which moves that id inside
 * the array and rebuilds the rows. OK writes each id's array position as its list position,
 * notifies widgets and finishes.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.backup2.ColorRecord;
import app.backup2.MeasRepository;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;
import app.backup2.ThemeUtils;

public class SetTodoListOrderAct extends Activity {

	Activity activity = this;
	NotepadDbHelper dbHelper = null;
	private long targetId = -1;

	/**
	 * items gives each button its title; itemIds holds the current display order and is the only
	 * state changed by dragging and saved by OK.
	 */
	HashMap<Long/* id of todoRecord */, OrderItem> items = null;

	long[] itemIds;

	/**
	 * All rows are removed and recreated, so each button's index always matches its slot in
	 * itemIds after a move; called on start, on configuration change and after each move.
	 */
	private void renderItems() {
		((LinearLayout) activity.findViewById(R.id.items_list_ll)).removeAllViews();
		final LinearLayout.LayoutParams lbtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lbtnParams.leftMargin = lbtnParams.rightMargin = 1;
		lbtnParams.topMargin = lbtnParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

		Display display = ((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);

		final LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams((int) (displaySize.x * .15f), LinearLayout.LayoutParams.WRAP_CONTENT);
		colParams.gravity = Gravity.CENTER;

		final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParams.gravity = Gravity.CENTER;
		rowParams.leftMargin = rowParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);

		// ---------------------for every item
		if (itemIds == null || itemIds.length == 0)
			return;

		for (int i = 0; i < itemIds.length; i++) {

			long id = itemIds[i];
			String title = items.get(id).getTitle();

			// ----------------------------------------- item button
			Button gBtn = new IndexedButton(activity, i);
			gBtn.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.todoRowBackground));
			ThemeUtils.applyTextStyle(activity, gBtn, R.style.dataForm_labelStyle);
			gBtn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			gBtn.setSingleLine();
			gBtn.setEllipsize(TextUtils.TruncateAt.END);
			gBtn.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));

			gBtn.setText(title);
			gBtn.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

			// The "TDR_" + id tag becomes the drag clip's label and text; the reordering itself
			// uses button indexes, not the clip.
			gBtn.setTag("TDR_" + id);
			gBtn.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());

					// Create a new ClipData using the tag as a label,
					// the plain text MIME type, and the already-created item.
					ClipData dragData = new ClipData((CharSequence) v.getTag(), new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN },
							item);

					// Instantiates the drag shadow builder.
					View.DragShadowBuilder myShadow = new DragShadow(v);

					// Starts the drag

					v.startDrag(dragData, // the data to be dragged
							myShadow, // the drag shadow builder
							null, // no need to use local data
							0 // no flags
					);

					return false;
				}
			});

			// Every row gets its own listener, so every row receives the drag events and can be
			// the drop target.
			gBtn.setOnDragListener(new TodoDragListener());

			LinearLayout row = new LinearLayout(activity);

			// ---------------------------add button to row
			row.addView(gBtn, rowParams);

			((LinearLayout) activity.findViewById(R.id.items_list_ll)).addView(row, lbtnParams);

			gBtn.measure(0, 0);

		}
		((LinearLayout) activity.findViewById(R.id.items_list_ll)).invalidate();
	}

	/**
	 * These fields are shared across the events of one drag; dragIndex -1 means the dragged row is
	 * not yet known.
	 */
	int dragIndex;
	int dropIndex;
	CharSequence dragTitle;
	CharSequence dropTitle;

	protected class TodoDragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {

			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				// Determines if this View can accept the dragged data
				if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					v.setBackgroundColor(0x3AAAAAAA); // semi-transparent
					v.invalidate();

					dropTitle = null;
					dragIndex = -1;

					// Returns true to indicate that the View can accept the
					// dragged data.
					return true;

				}

				// Returns false to indicate that, during the current drag and
				// drop operation,
				// this View will not receive events again until
				// ACTION_DRAG_ENDED is sent.
				return false;

			case DragEvent.ACTION_DRAG_ENTERED:
				// Applies a green tint to the View. Return true; the return
				// value is ignored.
				v.setBackgroundColor(0x7700FF00);

				// Invalidate the view to force a redraw in the new tint
				v.invalidate();

				if (v instanceof Button) {
					// the first row entered is the dragged one
					if (dragIndex == -1) {
						dragTitle = ((Button) v).getText();
						dragIndex = ((IndexedButton) v).getIndex();
					}
					dropTitle = ((Button) v).getText();
					dropIndex = ((IndexedButton) v).getIndex();
				}

				return true;

			case DragEvent.ACTION_DRAG_LOCATION:
				// Ignore the event
				return true;

			case DragEvent.ACTION_DRAG_EXITED:
				v.setBackgroundColor(0x3AAAAAAA);
				v.invalidate();
				return true;

			case DragEvent.ACTION_DROP:
				// Returns true. DragEvent.getResult() will return true.
				v.setBackgroundColor(0xFFCCCC);
				v.invalidate();

				// moveItem is posted so it runs after this event is handled, since it removes and
				// recreates the buttons that are receiving drag events.
				new android.os.Handler().post(new Runnable() {

					@Override
					public void run() {
						moveItem(dragIndex, dropIndex);
					}
				});
				return true;

			case DragEvent.ACTION_DRAG_ENDED:
				// Turns off any color tints
				v.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.todoRowBackground));

				// Invalidates the view to force a redraw
				v.invalidate();

				return true;

			default:
				break;
			}
			return false;
		}
	}

	/**
	 * The id is removed at index by shifting later ids left, then inserted at newIndex by shifting
	 * right; e.g. [A,B,C,D] moving 0 to 2 becomes [B,C,D,D], then [B,C,C,D], then [B,C,A,D].
	 */
	private void moveItem(int index, int newIndex) {
		long recordId = itemIds[index];

		if (itemIds.length < 2)
			return;

		if (index < itemIds.length - 1) {
			for (int i = index; i < itemIds.length - 1; i++) {
				itemIds[i] = itemIds[i + 1];
			}
		}

		for (int i = itemIds.length - 1; i >= newIndex; i--) {
			// Guards the newIndex 0 case, where the loop would otherwise read position -1.
			if (i - 1 < 0)
				continue;
			itemIds[i] = itemIds[i - 1];
		}
		itemIds[newIndex] = recordId;

		renderItems();
	}

	/**
	 * Holds the row's position in itemIds at the time of rendering; a new set is made on each
	 * render.
	 */
	private class IndexedButton extends Button {
		private int index;

		public IndexedButton(Context context, int i) {
			super(context);
			index = i;
		}

		public int getIndex() {
			return index;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// **************************************************
	class OrderItem {

		String title;

		/**
		 * Only the title is kept; the list position argument is not stored.
		 */
		public OrderItem(String title, int listPos) {
			super();
			this.title = title;

		}

		public String getTitle() {
			return title;
		}
	}

	// -------------------------------------------------
	private static class DragShadow extends View.DragShadowBuilder {

		private static Drawable shadowDrawable;

		public DragShadow(View view) {
			super(view);
			shadowDrawable = new ColorDrawable(Color.LTGRAY);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			shadowDrawable.draw(canvas);
		}

		/**
		 * The shadow is half the row's width and height with the touch point at its centre, e.g. a
		 * 400x100 row gives a 200x50 shadow touched at (100, 50/2 = 25).
		 */
		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {

			int width;
			int height;

			width = getView().getWidth() / 2;
			height = getView().getHeight() / 2;

			shadowDrawable.setBounds(0, 0, width, height);

			size.set(width, height);
			touch.set(width / 2, height / 2);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		renderItems();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_todo_list_order_act);

		// Without an "id" extra, targetId falls back to the first loaded note's id.
		if (getIntent() != null && getIntent().hasExtra("id")) {
			this.targetId = getIntent().getLongExtra("id", -1);
		}
		dbHelper = new NotepadDbHelper(activity);

		ArrayList<ColorRecord> cats = MeasRepository.getGroups(activity, dbHelper);
		// With no groups or no notes there is nothing to order, so the screen closes at once.
		if (cats == null || cats.size() == 0) {
			activity.finish();
			return;
		}

		ArrayList<ColorRecord> recs = NoteDao.getDoneNotesWithoutDueDate(activity, dbHelper);
		if (recs == null || recs.size() == 0) {
			activity.finish();
			return;
		}

		if (targetId == -1) {
			targetId = recs.get(0).getId();
		}

		items = new HashMap<Long, OrderItem>();
		this.itemIds = new long[recs.size()];
		for (int i = 0; i < recs.size(); i++) {
			itemIds[i] = recs.get(i).getId();
			int order = recs.get(i).getValues().getAsInteger(activity.getString(R.string.tc_todo_list_pos));
			String name = recs.get(i).getValues().getAsString(activity.getString(R.string.tc_note_title));
			String descr = recs.get(i).getValues().getAsString(activity.getString(R.string.tc_note_desc));
			if (descr.length() > 150)
				descr = descr.substring(0, 140);

			// find category
			long catId = recs.get(i).getValues().getAsLong(activity.getString(R.string.tc_note_grpId));
			for (ColorRecord cat : cats) {
				if (cat.getId() == catId) {
					name += " / " + cat.getValues().getAsString((activity.getString(R.string.tc_notegrp_name)));
					break;
				}
			}

			items.put(recs.get(i).getId(), new OrderItem(name, order));
		}

		((ImageButton) activity.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				saveOrder();
			}
		});
	}

	/**
	 * Each note gets its index in itemIds as its list position, one update per note; e.g.
	 * [B,C,A,D] stores B=0, C=1, A=2, D=3.
	 */
	private void saveOrder() {

		ContentValues vals = new ContentValues();
		for (int i = 0; i < itemIds.length; i++) {
			long id = itemIds[i];
			vals.clear();
			vals.put(activity.getString(R.string.tc_todo_list_pos), i);
			NoteDao.updateNote(id, vals, activity, dbHelper);
		}

		// Widgets are notified after all positions are written, so they see the complete new
		// order.
		NoteDao.notifyWidgetDataChanged(activity);
		activity.setResult(RESULT_OK);
		activity.finish();
	}

	@Override
	protected void onDestroy() {
		// The database helper is closed before the base class tears the activity down.
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rows are rebuilt each time the screen becomes visible, from the order in itemIds.
		renderItems();
	}

}
