/*
 * Shows the to-do list as two side-by-side columns, one of checkboxes and one of text rows. The
 * list is filtered by a status mode and a due-date window, and both persist in the "tdp"
 * preferences. refreshList saves the filters, shows a spinner and runs LoadTasksTask, which only
 * posts loadTasks back to uiHandler; loadTasks turns limitFilter into a time window, queries
 * NoteDao and hands the records to buildRows, which posts each finished row to the columns and
 * finally hides the spinner. Ticking a box stores the task as done, writes a history entry and
 * shows a dialog whose ok answer makes completeCallback pass the task to NoteDao.deleteNote. While
 * resumed, and unless started with "scs" = 1, an AnimationThread repeatedly animates rows whose
 * day label is tagged "td0".
 */
package gmin.app.notepad.free;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import gmin.app.notepad.free.history.ActHistoryLog;
import gmin.app.notepad.free.history.DlgAddHistClosingComment;

import java.util.ArrayList;
import java.util.Calendar;

import display.ScreenMetrics;

import app.backup2.ConfirmDeleteDialog;
import app.backup2.DatabaseSetup;
import app.backup2.ButtonDialogs;
import app.backup2.DateFormats;
import app.backup2.AudioBackup;
import app.backup2.MeasRepository;
import app.backup2.ThemeUtils;
import app.backup2.NoteDao;
import app.backup2.ColorRecord;
import app.backup2.AppInitializer;
import app.backup2.NotepadDbHelper;

public class ToDoTasksActivity extends Activity{
	
    /**
     * True when the launching intent carries the int extra "scs" equal to 1; onResume then starts
     * no AnimationThread, so rows due today get no animation.
     */
    private boolean startedFromSchedule = false;
    /**
     * Measured width in pixels of the most recently built row checkbox; it stays -1 until
     * buildRows creates one, and applyRowMinWidth does nothing until then.
     */
    int measuredRowWidth = -1;
    
    
    /**
     * Alias of this activity, used inside the anonymous listeners, callbacks and posted runnables
     * below.
     */
    private Activity hostActivity = ToDoTasksActivity.this;
    
    /**
     * Created anew by each onResume and ended by onPause and onDestroy through its stopped flag;
     * null until onResume has started one.
     */
    AnimationThread animationThread; 
    
    /**
     * Passed to NoteDao.deleteNote together with dbHelper when a ticked task is confirmed in
     * completeCallback.
     */
    DatabaseSetup taskStore = null;
	
	NotepadDbHelper dbHelper = null;
	Handler uiHandler = null; // create on main thread in onCreate: this handler will be used to show results on GUI  

	/**
	 * Status mode: 3 lists all tasks, 2 hides tasks whose status is 1, the value a ticked box
	 * stores. Saved under "vm" by persistAndUpdateIcons and restored in onCreate.
	 */
	int statusFilter = 3;   
	/**
	 * Due-date window from 1 (today) to 5 (no limit), set from the list-length dialog; loadTasks
	 * turns it into rangeStartMillis and an end time. Saved under "lm".
	 */
	int limitFilter = 5; 
	/**
	 * Start of the current window, written by loadTasks and read by buildRows when it drops rows
	 * whose due time lies outside the window.
	 */
	long rangeStartMillis;
	/**
	 * Written by the date-set listener built in the constructor.
	 */
	long pickedDueMillis;

	/**
	 * Id of the task whose checkbox was just ticked, held until completeCallback receives the
	 * dialog answer; -1 means no task is waiting.
	 */
	long pendingCompleteId = -1L;   

	// color scheme for UI
	static int titleColor;
	/**
	 * These colour fields are static, so every instance of this activity shares them; onCreate
	 * fills them from theme attributes before buildRows reads them.
	 */
	static int descColor;   
	static int dueTimeColor;
	static int groupColor;   
	static int overdueColor;
	static int todayColor; // today due
	static int soonColor; // due tomorrow
	static int futureColor; // due later
	/**
	 * Day-label colour for tasks that have no due date, which the records mark with -9999.
	 */
	static int noDueColor;

	private AppInitializer appInitializer;

	/**
	 * Re-applies the minimum row width to rows already in text_rows_ll, so they follow a new
	 * screen width after rotation or on resume. The width is the screen width less 1.5 checkbox
	 * widths: a screen 1080 px wide with a 96 px checkbox gives 1080 - 144 = 936. Results of 10 px
	 * or less are not applied.
	 */
	private void applyRowMinWidth()
	{
		// Nothing is known about the checkbox size until buildRows has measured one.
		if (measuredRowWidth > 0)
		{
			int minWid = (int) (ScreenMetrics.getScreenWidth(hostActivity)-(1.5f*measuredRowWidth));           		
			if (minWid > 10)
				for (int i=0; i<((LinearLayout)hostActivity.findViewById(R.id.text_rows_ll)).getChildCount(); i++) 
					if (((LinearLayout)hostActivity.findViewById(R.id.text_rows_ll)).getChildAt(i) instanceof LinearLayout)
					{
						LinearLayout llx = (LinearLayout)((LinearLayout)hostActivity.findViewById(R.id.text_rows_ll)).getChildAt(i);
						if (minWid > 10)
							llx.setMinimumWidth(minWid);
					}

		}  	
	}
	
	/**
	 * No request code is handled here; onResume reloads the list whenever this activity comes back
	 * to the front.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rows keep the minimum width computed for the old screen width unless it is applied again
	 * here.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
        applyRowMinWidth();
    }
	
	/**
	 * Receives the id of the pressed dialog button in msg.arg1. The options dialog, the
	 * list-length dialog and the show-done dialog all report to this one callback, so one switch
	 * covers every level; dlg_cancel_btn has no case and changes nothing. Each filter case sets
	 * its field and calls refreshList, which also saves it.
	 */
	final Handler.Callback menuCallback = new Handler.Callback()
	{ 
		@Override
		public boolean handleMessage(Message msg)
		{
			switch(msg.arg1)
			{
			case R.id.todoOrder_btn:
				Intent todolist_order_intent = new Intent(getApplicationContext(), SetTodoListOrderAct.class);
				startActivityForResult(todolist_order_intent, 14564);
				break;
			case R.id.act_opt_history:
				Intent history_intent = new Intent(hostActivity, ActHistoryLog.class);
				startActivityForResult(history_intent, 23037);
				break;
			// Status mode 3: tasks with status 1 are listed too.
			case R.id.what_plus_completted:
				statusFilter = 3;
				refreshList();
				break;
			// Status mode 2: buildRows skips tasks with status 1.
			case R.id.what_open_only:
				statusFilter = 2;
				refreshList();
				break;
			// Opens the list-length dialog; its buttons come back to this same callback as the
			// limit_* cases below.
			case R.id.listLength_btn:
				ButtonDialogs.showButtonDialog(hostActivity, menuCallback, R.layout.todo_limit_dlg_ntpad, 
						new int[]{R.id.limit_today, R.id.limit_in2days, R.id.limit_in7days, R.id.limit_inMonth, R.id.limit_all, R.id.dlg_cancel_btn}, 
						hostActivity.getString(R.string.text_Limit), Gravity.CENTER
						);
				break;
			// Opens the show-done dialog; its buttons come back here as the what_* cases above.
			case R.id.what2show_btn:
				ButtonDialogs.showButtonDialog(hostActivity, menuCallback, R.layout.todo_show_done_dlg, 
						new int[]{R.id.what_plus_completted, R.id.what_open_only, R.id.dlg_cancel_btn}, 
						hostActivity.getString(R.string.text_Data), Gravity.CENTER
						);
				break;
			// limitFilter values 1 to 5 stand for today, 2 days, 7 days, one month and no limit,
			// as loadTasks turns them into a window.
			case R.id.limit_all:
				limitFilter = 5;
				refreshList();
				break;
			case R.id.limit_today:
				limitFilter = 1;
				refreshList();
				break;
			case R.id.limit_in2days:
				limitFilter = 2;
				refreshList();
				break;
			case R.id.limit_in7days:
				limitFilter = 3;
				refreshList();
				break;
			case R.id.limit_inMonth:
				limitFilter = 4;
				refreshList();
				break;
			}
			return true;
		}
	};
	
	/**
	 * Records the completed task in the history table, with the current time as completion time
	 * and the task's due time, group name, title and description. It then opens
	 * DlgAddHistClosingComment with the value insertHistory returns as its "id" extra; "md" is
	 * always 1 here.
	 */
	private void openClosingComment(long itmId, long due, String gname, String title, String desc, 
			String duetxt)
	{
		
		ContentValues cv =new ContentValues();
								
		cv.put(getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
	    cv.put(getString(R.string.tc_hist_td_due_ts), due);
	    cv.put(getString(R.string.tc_hist_grp_name), gname);
	    cv.put(getString(R.string.tc_hist_item_name), title);
	    cv.put(getString(R.string.tc_hist_item_desc), desc);
			
	    long updatedHist = AudioBackup.insertHistory(cv, hostActivity, dbHelper);
	
	    Intent commentIntent = new Intent(hostActivity, DlgAddHistClosingComment.class);
	    commentIntent.putExtra("id", updatedHist);
	    commentIntent.putExtra("md", 1);
	    startActivity(commentIntent);                        
	}

	/**
	 * Builds a date-set listener that sets pickedDueMillis to 23:58:00 on the chosen day plus one
	 * week, so picking the 3rd of a month gives the 10th at 23:58:00, rolling into the next month
	 * or year where needed.
	 */
	public ToDoTasksActivity()
	{
		DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() 
		{
			@Override
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				// Years outside 1971 to 2100 leave pickedDueMillis unchanged.
				if (year <1971 || year >2100)
					return;
				Calendar calx = Calendar.getInstance();
   	     		calx.set(Calendar.YEAR, year);
   	     		calx.set(Calendar.MONTH, monthOfYear);
   	     		calx.set(Calendar.DAY_OF_MONTH, dayOfMonth);
   	     		calx.set(Calendar.SECOND, 0);
   	     		calx.set(Calendar.MINUTE, 58);
   	     		calx.set(Calendar.HOUR_OF_DAY, 23);
   	     		calx.add(Calendar.WEEK_OF_YEAR, 1);
   	     		pickedDueMillis = calx.getTimeInMillis();
			}
		};
	}
	
	/**
	 * Builds one checkbox row and one text row for each task it shows, creating them on the
	 * calling thread and posting each to its column through uiHandler, so they are added in order
	 * after the clearing post. now_millis is today at 00:00:05 from loadTasks and anchors the day
	 * offsets. A null dataSet or group list leaves both columns cleared, hides the spinner and
	 * returns.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void buildRows(ArrayList<ColorRecord> dataSet, long lim_end_millis, long now_millis)
	{
		// Width wraps the content and height fills the row; used for every view inside a text row.
		LayoutParams prm_wW_wr0_w1 = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  
				LinearLayout.LayoutParams.MATCH_PARENT);
		prm_wW_wr0_w1.setMargins(0, 0, 0, 0); 
	    prm_wW_wr0_w1.gravity = Gravity.CENTER_VERTICAL;
	    
		// Text rows fill the width and are 1.07 edit-text heights tall; prm_wW_hFixed gives the
		// checkbox entries the same height, which keeps the two columns lined up row for row.
		LayoutParams prm_w1_hFixed = new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				(int)(1.07f*getResources().getDimensionPixelSize(R.dimen.edit_text_height)));
		prm_w1_hFixed.setMargins(0, 0, 0, 0); 
		prm_w1_hFixed.gravity = Gravity.CENTER_VERTICAL; 

	    LayoutParams prm_wW_hFixed = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				(int)(1.07f*getResources().getDimensionPixelSize(R.dimen.edit_text_height)));
		prm_wW_hFixed.setMargins(0, 0, 0, 0); 
		prm_wW_hFixed.gravity = Gravity.CENTER_VERTICAL; 

		// One pixel wide, with wrapped height; used only for the spacer checkbox at the start of
		// each text row.
		LayoutParams prm_w1_wW = new LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
		prm_w1_wW.setMargins(0, 0, 0, 0); 
		prm_w1_wW.gravity = Gravity.CENTER_VERTICAL;

		LayoutParams prm_wFixed_hFixed = new LayoutParams((int)(hostActivity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight)*0.6f), 
				(int)(hostActivity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight)*0.65f));
		prm_wFixed_hFixed.setMargins(getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV), 0, 0, 0); 
		prm_wFixed_hFixed.gravity = Gravity.CENTER_VERTICAL; 

	    // Colour for done tasks, used both when a row is built and when its box is ticked.
	    int grayColor = ThemeUtils.getAttrColor(hostActivity, R.attr.textGrayColor);

    	// Clears both columns first; the posts made later in this call run after it because
    	// uiHandler runs them in the order they were posted.
    	uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				((LinearLayout)hostActivity.findViewById(R.id.cb_rows_ll)).removeAllViews();
				((LinearLayout)hostActivity.findViewById(R.id.cb_rows_ll)).setVisibility(View.VISIBLE);
				((LinearLayout)hostActivity.findViewById(R.id.text_rows_ll)).removeAllViews();
			}
		});

    	if (dataSet == null)
    	{
    		uiHandler.post(new Runnable()
    		{
    			@Override
    			public void run() 
    			{
    				hostActivity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);	  			  
    			}
    		});
    		return;
    	}

    	Calendar calx_now = Calendar.getInstance();
    	calx_now.setTimeInMillis(now_millis);

		// Group list used to turn each task's group id into a group name.
		final ArrayList<ColorRecord> glst = MeasRepository.getGroups(hostActivity, dbHelper);  
		
		if (glst == null)
    	{
    		uiHandler.post(new Runnable() 
    		{
    			@Override
    			public void run() 
    			{
    				hostActivity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);	  			  
    			}
    		});
    		return;
    	}

		// Id of the platform's btn_check drawable, resolved once per build and given to both the
		// real and the spacer checkboxes.
		final int checkBoxDrawableResId = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
    	
    	long due_ts_millis;
    	long dayOffset = 0;
    	
    	Calendar calx_due = Calendar.getInstance();
		Calendar calx_rec = Calendar.getInstance();
    	
		for (ColorRecord rec : dataSet)
		{
			// A due value of -1 marks a record that gets no row at all.
			due_ts_millis = rec.getValues().getAsLong(hostActivity.getString(R.string.tc_note_due_ts));
			if (due_ts_millis == -1L)
				continue;

			String due_text = "";

			String notegrp_name = "";
			
			// -9999 marks a task with no due date. Such a task gets no time text, and calx_due is
			// set to today's midnight, so the backward loop matches on its first pass and dayOffset
			// stays 0.
			if (due_ts_millis != -9999L)
			{
				calx_due.setTimeInMillis(due_ts_millis);
				due_text = DateFormats.formatTime(hostActivity, calx_due.get(Calendar.HOUR_OF_DAY), calx_due.get(Calendar.MINUTE));
			}
			else
			{
				calx_due.setTimeInMillis(System.currentTimeMillis());
				calx_due.set(Calendar.SECOND, 0);
				calx_due.set(Calendar.MINUTE, 0);
				calx_due.set(Calendar.HOUR_OF_DAY, 0);
			}
			// Seconds are cleared in both branches; the day loops below compare only year, month
			// and day.
			calx_due.set(Calendar.SECOND, 0);

			// The walk starts from the calendar day of now_millis.
			calx_rec.setTimeInMillis(now_millis);
			calx_rec.set(Calendar.SECOND, 0);
			// dayOffset is the whole-day difference between today and the due day, found by stepping a
			// calendar one day at a time until year, month and day match. For example, now_millis
			// today at 00:00:05 and a due time at 09:00 the day after tomorrow gives dayOffset = 2. A
			// due time earlier today but after 00:00:05 also takes this branch and gives 0. Each
			// loop stops after 5371 steps, so a date further away than that ends at +5371 or
			// -5371.
			if (now_millis < due_ts_millis)
		    {
				dayOffset = 0;
				do
				{
			        if (calx_rec.get(Calendar.YEAR) == calx_due.get(Calendar.YEAR) && calx_rec.get(Calendar.MONTH) == calx_due.get(Calendar.MONTH) && calx_rec.get(Calendar.DAY_OF_MONTH) == calx_due.get(Calendar.DAY_OF_MONTH))
			        {
			            break;
			        }
			        else
			        {
			        	calx_rec.add(Calendar.DAY_OF_MONTH, 1);
			        	dayOffset = dayOffset + 1;
			        }
				}
				while (dayOffset <= 5370);
			}
		    else
		    {
				dayOffset = 0;
				do
				{
				    if (calx_rec.get(Calendar.YEAR) == calx_due.get(Calendar.YEAR) && calx_rec.get(Calendar.MONTH) == calx_due.get(Calendar.MONTH) && calx_rec.get(Calendar.DAY_OF_MONTH) == calx_due.get(Calendar.DAY_OF_MONTH))
				    {
				        break;
				    }
				    else
				    {
				    	calx_rec.add(Calendar.DAY_OF_MONTH, -1);
				        dayOffset = dayOffset - 1;
			        }
				}
				while (dayOffset >= -5370);
		    }

			// A task with no due date is always kept; any other task is kept only when its due
			// time lies inside the inclusive window from loadTasks. The day offset above has
			// already been computed even for rows dropped here.
			if (!(due_ts_millis == -9999L || ((due_ts_millis >= rangeStartMillis && due_ts_millis <= lim_end_millis))))
				continue;

			// In open-only mode a stored status of 1 hides the row.
			if (statusFilter == 2 && ( rec.getValues().getAsInteger(hostActivity.getString(R.string.tc_note_task_status)) == 1))
				continue;


			// The task id rides on the checkbox so the listener below updates the right record.
			TaskCheckBox cb = new TaskCheckBox(hostActivity.getApplicationContext(), rec.getId());
			cb.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
			cb.setPadding(0, 0, 0, 0);
			cb.setButtonDrawable(checkBoxDrawableResId);
			// Measured only to learn its width; the last checkbox built sets measuredRowWidth,
			// which then sizes the rows.
			cb.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			measuredRowWidth = cb.getMeasuredWidth();
			// Checked state is set before setOnCheckedChangeListener is called below, so building
			// a row never writes to the database, shows the dialog or adds history.
			cb.setChecked(rec.getValues().getAsInteger(hostActivity.getString(R.string.tc_note_task_status)) !=0);
			
			// Positive offsets get a plus sign, while negative ones already carry a minus: 2 gives
			// "+2", -3 gives "-3" and 0 gives "0".
			String day_text = "";				
			if (dayOffset > 0) day_text = day_text + '+';
			day_text = day_text + dayOffset;
							
			final TextView day_txt = new TextView(hostActivity);
			ThemeUtils.applyTextStyle(hostActivity, day_txt, R.style.dialog_menu_item_style);
			// Colour by offset: below 0 overdue, 0 today, or noDueColor for a task without due
			// date, exactly 1 soon, 2 or more future.
			int day_txt_clr = ToDoTasksActivity.noDueColor;
			if (dayOffset == 0)
			{
				if (due_ts_millis == -9999L)
					day_txt_clr = ToDoTasksActivity.noDueColor;
				else
					day_txt_clr = ToDoTasksActivity.todayColor;
			}
			else
				if (dayOffset < 0) day_txt_clr = ToDoTasksActivity.overdueColor;
				else
					if (dayOffset < 2)
						day_txt_clr = ToDoTasksActivity.soonColor;  
					else
						day_txt_clr = ToDoTasksActivity.futureColor; 
				
				day_txt.setTextColor(day_txt_clr);
				// A task with no due date shows "*"; only a dated task due today gets the "td0"
				// tag that the animation thread looks for.
				if (due_ts_millis == -9999L)
					day_txt.setText("*");
				else
				{
					day_txt.setText(day_text);
					if (dayOffset == 0)
						day_txt.setContentDescription("td0");
				}
				day_txt.setMinWidth((int)(1.12f * getResources().getDimensionPixelSize(R.dimen.searchActRowCbox_minWidth)));
				day_txt.setMaxLines(1); 
				day_txt.setEllipsize(TextUtils.TruncateAt.END);
				day_txt.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
				day_txt.setPadding(hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 
						hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);

				final TextView due_txt = new TextView(hostActivity);
				ThemeUtils.applyTextStyle(hostActivity, due_txt, R.style.dialog_menu_item_style);

				if (due_ts_millis != -9999L)
				{
					// Minimum width in ems depends on the time format: 3 for 24-hour times, 4
					// otherwise.
					due_txt.setMinEms(DateFormats.is24HourFormat(hostActivity) ? 3 : 4);
					due_txt.setTextColor(ToDoTasksActivity.dueTimeColor);
					due_txt.setMaxLines(1); 
					due_txt.setText(due_text);
					due_txt.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
					due_txt.setPadding(0, 0, 
							hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
				}

				final TextView gname_txt = new TextView(hostActivity);
				final TextView item_txt = new TextView(hostActivity);
				
				// Finds the task's group by id; when no group matches, the name stays empty.
				for (ColorRecord r : glst)
				{
					if (r.getId() == rec.getValues().getAsLong(hostActivity.getString(R.string.tc_note_grpId)))
					{
						notegrp_name = r.getValues().getAsString(hostActivity.getString(R.string.tc_notegrp_name));
						break;
					}
				}

				ThemeUtils.applyTextStyle(hostActivity, gname_txt, R.style.dialog_menu_item_style);
				gname_txt.setTextColor(ToDoTasksActivity.groupColor);
				gname_txt.setText(notegrp_name);
				gname_txt.setMaxLines(1);
				gname_txt.setEllipsize(TextUtils.TruncateAt.END);
				gname_txt.setGravity(Gravity.LEFT+Gravity.CENTER_VERTICAL);
				gname_txt.setPadding(hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 
						hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
				
				String note_title = rec.getValues().getAsString(hostActivity.getString(R.string.tc_note_title));
				// Newlines become spaces so the whole description fits the one-line view.
				String note_desc = rec.getValues().getAsString(hostActivity.getString(R.string.tc_note_desc)).replace("\n", " ");
				
				// The length test uses the trimmed text but the cut uses the original: a
				// 50-character title becomes its first 40 characters plus " ...". Descriptions
				// follow the same pattern with 125 and 120.
				if (note_title.trim().length()>45)
					note_title = note_title.substring(0, 40) + " ...";
		
				if (note_desc.trim().length()>125)
					note_desc = note_desc.substring(0, 120) + " ...";
				
				ThemeUtils.applyTextStyle(hostActivity, item_txt, R.style.dialog_menu_item_style);
				item_txt.setTextColor(ToDoTasksActivity.titleColor);
				item_txt.setText(note_title);
				item_txt.setMaxLines(1);
				item_txt.setEllipsize(TextUtils.TruncateAt.END);
				item_txt.setGravity(Gravity.LEFT+Gravity.CENTER_VERTICAL);
				item_txt.setPadding(0, 0, 
						hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);

				final TextView notedesc_txt = new TextView(hostActivity);
				ThemeUtils.applyTextStyle(hostActivity, notedesc_txt, R.style.dialog_menu_item_style);
				notedesc_txt.setTextColor(ToDoTasksActivity.descColor);  
				notedesc_txt.setText(note_desc);
				notedesc_txt.setMaxLines(1); 
				notedesc_txt.setEllipsize(TextUtils.TruncateAt.END);
				notedesc_txt.setGravity(Gravity.LEFT+Gravity.CENTER_VERTICAL);
				notedesc_txt.setPadding(hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 
						hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);

				// Effectively final copies for the listener below; day_txt_orig_clr restores the
				// colour chosen from the day offset when a box is unticked.
				final int day_txt_orig_clr = day_txt_clr;
				final TaskCheckBox cbx = cb;
				final ColorRecord taskRec = rec;                       
				
				// Ticking greys the row, removes the "td0" tag, stores status 1 with the current
				// time as done time, remembers the task in pendingCompleteId, shows the dialog
				// answered through completeCallback and writes history through openClosingComment.
				// Unticking restores the colours, puts the tag back on a "0" label and stores
				// status 0 with done time -1.
				CompoundButton.OnCheckedChangeListener completeListener = new CompoundButton.OnCheckedChangeListener()
		        {
					@Override
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		            {
		                ContentValues cv = new ContentValues(); 
		                if (isChecked)
		                {
		        			day_txt.setTextColor(grayColor);
		        			day_txt.setContentDescription(null); 
		        			due_txt.setTextColor(grayColor);
		        			item_txt.setTextColor(grayColor);
		        			gname_txt.setTextColor(grayColor);
		        			notedesc_txt.setTextColor(grayColor);
		        			day_txt.setAlpha(0.75f);
		        			item_txt.setAlpha(0.75f);
		        			gname_txt.setAlpha(0.75f);
		        			notedesc_txt.setAlpha(0.75f);

		        			cv.put(hostActivity.getString(R.string.tc_note_task_status), 1); 
		        			cv.put(hostActivity.getString(R.string.tc_note_done_ts), System.currentTimeMillis());
		        			NoteDao.updateNote(cbx.getTaskId(), cv, hostActivity, dbHelper);
		        			// Set after the update so completeCallback knows which task the dialog
		        			// answer is about.
		        			pendingCompleteId = cbx.getTaskId();
		        			ConfirmDeleteDialog.showConfirmDelete(day_txt, taskRec.getValues().getAsString(hostActivity.getString(R.string.tc_note_title)), 
		        					completeCallback, false); 

		        			// The group name is looked up again from glst, the same way as when
		        			// the row was built.
		        			String gname = "";
		        			for (ColorRecord r : glst)
		        			{
		        				if (r.getId() == rec.getValues().getAsLong(hostActivity.getString(R.string.tc_note_grpId)))
		        				{
		        					gname = r.getValues().getAsString(hostActivity.getString(R.string.tc_notegrp_name));
		        					break;
		        				}
		        			}
		        			
		        			openClosingComment(taskRec.getId(), 
		        					taskRec.getValues().getAsLong(getString(R.string.tc_note_due_ts)), 
		        					gname,
		        					taskRec.getValues().getAsString(getString(R.string.tc_note_title)), 
		        					taskRec.getValues().getAsString(getString(R.string.tc_note_desc)),
		        					"");
		                }
		                else 
		                {
		                	// Only a label reading "0" gets the tag back, so a row showing "*"
		                	// never takes part in the animation.
		                	day_txt.setTextColor(day_txt_orig_clr);
		                	if (day_txt.getText().toString() != null && day_txt.getText().toString().trim().equals("0"))
		                		day_txt.setContentDescription("td0"); 
		        			due_txt.setTextColor(ToDoTasksActivity.dueTimeColor);
		                	item_txt.setTextColor(ToDoTasksActivity.titleColor);
		                	gname_txt.setTextColor(ToDoTasksActivity.groupColor);
		                	notedesc_txt.setTextColor(ToDoTasksActivity.descColor);
		                	day_txt.setAlpha(1.0f);
		                	item_txt.setAlpha(1.0f);
		                	gname_txt.setAlpha(1.0f);
		                	notedesc_txt.setAlpha(1.0f);
		        			
		                	cv.put(hostActivity.getString(R.string.tc_note_task_status), 0);
		        			cv.put(hostActivity.getString(R.string.tc_note_done_ts), -1);
		        			NoteDao.updateNote(cbx.getTaskId(), cv, hostActivity, dbHelper);
		                }   
		            }
		        };
				
		        final LayoutParams linePrm = prm_wW_wr0_w1;
					        
		        cbx.setOnCheckedChangeListener(completeListener); 
		        // A task already done is built with the tag on a "0" label, so it is removed here
		        // to keep done rows still.
		        if (cbx.isChecked())
		        	day_txt.setContentDescription(null);
		        
		        CheckBox spacer_cb = new CheckBox(hostActivity);
		        spacer_cb.setWidth(1); 
		        spacer_cb.setButtonDrawable(checkBoxDrawableResId);
		        
				// Entry in the checkbox column: a wrapper holding only this task's checkbox, added
				// with the fixed row height.
				LinearLayout ll = new LinearLayout(hostActivity);
				ll.setLayoutParams(new LayoutParams(
				        LayoutParams.WRAP_CONTENT,  
				        LayoutParams.WRAP_CONTENT));
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.addView(cbx);

				final LayoutParams cb_linePrm = prm_wW_hFixed;
				final LinearLayout cb_ll = ll;
			    uiHandler.post(new Runnable()
				{
					public void run() 
					{
						((LinearLayout)hostActivity.findViewById(R.id.cb_rows_ll)).addView(cb_ll, cb_linePrm);
					}
				});
		    
			    // Same minimum-width rule as applyRowMinWidth, applied here with the checkbox just
			    // measured, but only when that checkbox measured more than 10 px.
			    LinearLayout rowll = new LinearLayout(hostActivity);
		        rowll.setOrientation(LinearLayout.HORIZONTAL);
		        if (measuredRowWidth>10)
		        {
		        	int minWid = (int) (ScreenMetrics.getScreenWidth(hostActivity)-(1.5f*measuredRowWidth));           		
		        	if (minWid>10)
				        rowll.setMinimumWidth(minWid);
		        }
		        
		        rowll.addView(spacer_cb, prm_w1_wW);
		        
		        // A task with no due date gets neither a day label nor a time in its row; its
		        // title takes a wider left padding instead.
		        if (due_ts_millis != -9999L)
			        rowll.addView(day_txt, linePrm);
		        else
		        	item_txt.setPadding(hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, 
		        		hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);

		        if (due_ts_millis != -9999L)
		        	rowll.addView(due_txt, linePrm);
			       
		        rowll.addView(item_txt, linePrm); 
			    rowll.addView(gname_txt, linePrm);
			    rowll.addView(notedesc_txt, linePrm);
			       			
			    // Initial styling follows the stored status and matches what the checkbox listener
			    // applies on change.
			    if (rec.getValues().getAsInteger(hostActivity.getString(R.string.tc_note_task_status)) == 1)
			    {
			    	day_txt.setTextColor(grayColor);
            		due_txt.setTextColor(grayColor);
            		item_txt.setTextColor(grayColor);
            		gname_txt.setTextColor(grayColor);
            		notedesc_txt.setTextColor(grayColor);
            		day_txt.setAlpha(0.75f);
            		item_txt.setAlpha(0.75f);
            		gname_txt.setAlpha(0.75f);
            		notedesc_txt.setAlpha(0.75f);
			    }
			    else
			    {
			    	day_txt.setTextColor(day_txt_orig_clr);
            		due_txt.setTextColor(ToDoTasksActivity.dueTimeColor);
            		item_txt.setTextColor(ToDoTasksActivity.titleColor);
            		gname_txt.setTextColor(ToDoTasksActivity.groupColor);
            		notedesc_txt.setTextColor(ToDoTasksActivity.descColor);
            		day_txt.setAlpha(1.0f);
            		item_txt.setAlpha(1.0f);
            		gname_txt.setAlpha(1.0f);
            		notedesc_txt.setAlpha(1.0f);
		    	}
		    	
			    rowll.setBackgroundResource(R.drawable.td_row_selector);  
			    rowll.setPadding(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0);
			    // Highlights the row on press and resets its background on release or cancel. The
			    // "td0" tag is dropped while pressed and put back afterwards for an unticked row
			    // labelled "0". Every event is consumed except a release that does not open the
			    // task.
			    rowll.setOnTouchListener(new View.OnTouchListener()
				{
					// Time of the last ACTION_DOWN on this row; each row has its own listener and
					// so its own value.
					long pressTime;  
					@Override
					public boolean onTouch(View view, MotionEvent e) 
					{
						if (e.getAction() == MotionEvent.ACTION_DOWN)
						{
							pressTime = System.currentTimeMillis();
							day_txt.setContentDescription(null);
							rowll.setBackgroundColor(1437182377);
						}  
						else if (e.getAction() == MotionEvent.ACTION_CANCEL)
						{
							rowll.setBackgroundColor(12632256);
							if (!cbx.isChecked())
								if (day_txt.getText().toString() != null && day_txt.getText().toString().trim().equals("0"))
			                		day_txt.setContentDescription("td0"); 
		                	
						}
						else if (e.getAction() == MotionEvent.ACTION_UP)
						{
							rowll.setBackgroundColor(12632256);
							if (!cbx.isChecked()) 
								if (day_txt.getText().toString() != null && day_txt.getText().toString().trim().equals("0"))
			                		day_txt.setContentDescription("td0"); 
		                	                
							// only a short tap opens the task
							if (System.currentTimeMillis() - pressTime<20L)
			                  	return false;
			        				
						 	if (System.currentTimeMillis() - pressTime>500L)
						 		return false;
						
						 	// Reached only when the press lasted 20 to 500 ms, such as 150 ms; a
						 	// 10 ms or 800 ms press returned false above.
						 	Intent act_intent = new Intent(hostActivity, EditMeasActivity.class);
						 	// Edit screen in task mode for this record and its group; the result
						 	// is not read, and onResume reloads the list on return.
						 	act_intent.putExtra("md", EditMeasActivity.TASK_MODE);
						 	act_intent.putExtra("id", rec.getId());
						 	act_intent.putExtra("gid", new Long(rec.getValues().getAsLong(hostActivity.getString(R.string.tc_note_grpId))));
						 	startActivityForResult(act_intent, 14567);
						}								
						return true;
					}  
				});
			
			    // Text rows take the full width at the fixed height that matches the checkbox
			    // column.
			    final LayoutParams rwPrm = prm_w1_hFixed;
			    final LinearLayout row_ll = rowll;
			   
			    uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						((LinearLayout)hostActivity.findViewById(R.id.text_rows_ll)).addView(row_ll, rwPrm);
						((LinearLayout)hostActivity.findViewById(R.id.text_rows_ll)).invalidate(); 
					}
				});
			}
    	
    	// Queued after every row post, so the spinner hides only once all rows are in.
    	uiHandler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				hostActivity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);	  			  
			}
		});
	}
	
	/**
	 * Turns limitFilter into a due-time window and loads the matching tasks. Both ends start from
	 * today at 00:00:01: with limitFilter 2 the window runs from yesterday 00:00:01 to the day
	 * after tomorrow 00:00:01, and 5 widens it from 1 ms to Long.MAX_VALUE. d1_millis, today at
	 * 00:00:05, is handed to buildRows as the current time.
	 */
	private void loadTasks()
	{
		Calendar calx = Calendar.getInstance();
		calx.set(Calendar.MINUTE, 0);
		calx.set(Calendar.HOUR_OF_DAY, 0);
		calx.set(Calendar.SECOND, 5);
		long d1_millis = calx.getTimeInMillis();

		Calendar calx_end = Calendar.getInstance();
		calx_end.setTimeInMillis(d1_millis);
		calx_end.set(Calendar.SECOND, 1);
		calx_end.set(Calendar.MINUTE, 0);
		calx_end.set(Calendar.HOUR_OF_DAY, 0);
		// Window start: today for 1, back 1 day for 2, 6 days for 3, a month for 4, and 1 ms for
		// 5; any other value keeps today at 00:00:01.
		if (limitFilter == 1)
			calx_end.add(Calendar.DAY_OF_MONTH, 0);
		else if (limitFilter == 2)
			calx_end.add(Calendar.DAY_OF_MONTH, -1);
		else if (limitFilter == 3)
			calx_end.add(Calendar.DAY_OF_MONTH, -6);
		else if (limitFilter == 4)
			calx_end.add(Calendar.MONTH, -1);
		else if (limitFilter == 5)
			calx_end.setTimeInMillis(1L);
		
		rangeStartMillis = calx_end.getTimeInMillis();

		calx_end.setTimeInMillis(d1_millis);
		calx_end.set(Calendar.SECOND, 1);
		calx_end.set(Calendar.MINUTE, 0);
		calx_end.set(Calendar.HOUR_OF_DAY, 0);
		// Window end: 1, 2 or 7 days or one month after today 00:00:01, or Long.MAX_VALUE for 5;
		// any other value makes the end equal the start of today.
		if (limitFilter == 1)
			calx_end.add(Calendar.DAY_OF_MONTH, 1);
		else if (limitFilter == 2)
			calx_end.add(Calendar.DAY_OF_MONTH, 2);
		else if (limitFilter == 3)
			calx_end.add(Calendar.DAY_OF_MONTH, 7);
		else if (limitFilter == 4)
			calx_end.add(Calendar.MONTH, 1);
		else if (limitFilter == 5)
			calx_end.setTimeInMillis(Long.MAX_VALUE);

		long lim_end_millis = calx_end.getTimeInMillis();

		// The window is passed again to buildRows, which applies the same inclusive bounds to each
		// record it gets back.
		ArrayList<ColorRecord> taskList = NoteDao.getNotesDueBetween(rangeStartMillis, lim_end_millis, hostActivity, dbHelper);
		buildRows(taskList, lim_end_millis, d1_millis);
	}

	/**
	 * AsyncTask used only to hand loadTasks to uiHandler; its result is always 1 and onPostExecute
	 * ignores it.
	 */
	class LoadTasksTask extends AsyncTask<Void, Void, Integer>
    {
        public LoadTasksTask(){}

        @Override
        protected void onPreExecute() 
        {
        }
        
        @Override
        protected Integer doInBackground(Void... params) 
        {
        	// loadTasks is posted to uiHandler, so it runs on the thread that created that
        	// handler, which is the one that ran onCreate. Any exception it throws hides the
        	// spinner. The view updates that buildRows posts run only after loadTasks returns.
        	uiHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						loadTasks();
					}
					catch (Exception e) 
					{
						hostActivity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
					}
				}
			});
        	return 1;
        }

        @Override
        protected void onPostExecute(Integer result) 
        {	
        }
    }		
	
	/**
	 * Saves the filters and updates the header icons, shows the spinner, then starts a
	 * LoadTasksTask. The spinner is hidden by buildRows or by the catch in LoadTasksTask. Called
	 * from onStart, onResume, the refresh button, the filter choices in menuCallback and
	 * completeCallback.
	 */
	private void refreshList()
	{
		computeLimitEnd();	
		persistAndUpdateIcons();
		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				hostActivity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
			}
		});
		LoadTasksTask task = new LoadTasksTask();
		task.execute();
	}

	/**
	 * Preferences file and keys for statusFilter and limitFilter, shared by persistAndUpdateIcons
	 * and onCreate.
	 */
	String prefsName = "tdp";
	String statusPrefKey = "vm";   
	String limitPrefKey = "lm"; 

	/**
	 * Answer from the dialog shown when a task is ticked: on ok_btn the waiting task is passed to
	 * NoteDao.deleteNote and the list reloads. Any other button leaves the task stored as done and
	 * pendingCompleteId unchanged.
	 */
	Handler.Callback completeCallback = new Handler.Callback()
	{ 
		public boolean handleMessage(Message msg)
		{
			if (msg.arg1 == R.id.ok_btn)
			{
				if (pendingCompleteId != -1L)
				{
					NoteDao.deleteNote(pendingCompleteId, hostActivity, taskStore, dbHelper);
				}
				// Cleared even when no id was waiting, so a second ok does not pass the same task
				// again.
				pendingCompleteId = -1L; 
				refreshList();
			}
			return false;
		}
	};
	
	/**
	 * Writes both filters to the "tdp" file, ignoring any failure, then sets the two header icons
	 * from the current values. A limitFilter outside 1 to 5 leaves the limit icon as it was.
	 */
	private void persistAndUpdateIcons()
	{
		try
		{
			SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(statusPrefKey, statusFilter);
			editor.putInt(limitPrefKey, limitFilter);
			// commit writes synchronously on the calling thread before the icons are updated.
			editor.commit();
		}
		catch (Exception e) 
		{
		}
		if (statusFilter == 2)
			((ImageView)findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_notdoneonly);
		else
			((ImageView)findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_withdone);

		if (limitFilter == 1)
			((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(R.drawable.ic_listlen_0d);
		else if (limitFilter == 2)
			((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_listlen_2d_drawable));
		else if (limitFilter == 3)
			((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_listlen_7d_drawable));
		else if (limitFilter == 4)
			((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_listlen_30d_drawable));
		else if (limitFilter == 5)
			((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_listlen_all_drawable));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    // The theme is applied before the static colours below are read from its attributes.
	    ThemeUtils.applyTheme(hostActivity);
	    ToDoTasksActivity.overdueColor = ThemeUtils.getAttrColor(hostActivity, R.attr.textColor_d1);
	    ToDoTasksActivity.todayColor = ThemeUtils.getAttrColor(hostActivity, R.attr.textColor_d2);
	    ToDoTasksActivity.soonColor = ThemeUtils.getAttrColor(hostActivity, R.attr.textColor_d4); 
   		ToDoTasksActivity.futureColor = ThemeUtils.getAttrColor(hostActivity, R.attr.textColor_r7); 
		ToDoTasksActivity.noDueColor = ThemeUtils.getAttrColor(hostActivity, R.attr.textLightPurpleColor);
	
		ToDoTasksActivity.titleColor = ThemeUtils.getAttrColor(hostActivity, R.attr.textWhiteColor);
   		ToDoTasksActivity.descColor = ThemeUtils.getAttrColor(hostActivity, R.attr.textColor_r1);
   		ToDoTasksActivity.dueTimeColor = ThemeUtils.getAttrColor(hostActivity, R.attr.textColor_r2);
   		ToDoTasksActivity.groupColor = ThemeUtils.getAttrColor(hostActivity, R.attr.textColor_r3);

		// Android requires requestWindowFeature to come before setContentView; the other order
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.todo_tasks_act);
		
		if (getIntent() != null)
			if (getIntent().getIntExtra("scs", 0) == 1)
				startedFromSchedule = true;
		
		taskStore = new DatabaseSetup(hostActivity);
		dbHelper = new NotepadDbHelper(getApplicationContext());
	    
	    // Created here on the main thread, so every runnable posted to it, loadTasks included,
	    // runs on the main thread.
	    uiHandler = new Handler();
	    
	    // Restores the saved filters, falling back to 3 (all tasks) and 5 (no limit); on failure
	    // the fields keep their initial values, which are the same.
	    try
		{
			SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
			statusFilter = preferences.getInt(statusPrefKey, 3);
			limitFilter = preferences.getInt(limitPrefKey, 5);
		}
	    catch (Exception e) 
	    {
		}
	    
	    findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v)
			{
				refreshList();
			}
		}); 
	    findViewById(R.id.create_btn).setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v)
			{
				Intent act_intent = new Intent(hostActivity, EditMeasActivity.class);
				act_intent.putExtra("md", EditMeasActivity.TASK_MODE);
				startActivityForResult(act_intent, 14567);
			}
		});
	    findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener()
		{
	    	@Override
			public void onClick(View v)
			{
	    		setResult(RESULT_OK);  
	    		finish();
			}
		}); 

	    // Opens the same options dialog as onCreateOptionsMenu; its button answers go to
	    // menuCallback.
	    findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener()
		{
	    	@Override
			public void onClick(View v)
			{
				ButtonDialogs.showButtonDialog(hostActivity, menuCallback, R.layout.todo_act_opts_dlg, 
						new int[]{R.id.what2show_btn, R.id.listLength_btn, R.id.todoOrder_btn, R.id.act_opt_history}, 
						hostActivity.getString(R.string.app_options_label_text), 
						Gravity.BOTTOM
						);
	    	}	
		});
	    
	    appInitializer = new AppInitializer();
	    appInitializer.initialize(hostActivity); 
	}
	
	/**
	 * Opens the options dialog whenever the system asks for the options menu, and returns false so
	 * no system menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		ButtonDialogs.showButtonDialog(hostActivity, menuCallback, R.layout.todo_act_opts_dlg, 
				new int[]{R.id.what2show_btn, R.id.listLength_btn, R.id.todoOrder_btn, R.id.act_opt_history}, 
				hostActivity.getString(R.string.app_options_label_text), 
				Gravity.BOTTOM
				);
		return false;
	}

	/**
	 * Refreshes widget data, closes the database helper and asks the animation thread to stop; the
	 * thread exits after its current sleep.
	 */
	@Override
	protected void onDestroy() 
	{
		NoteDao.notifyWidgetDataChanged(hostActivity);
		if (dbHelper != null)
	    	dbHelper.close();
		if (animationThread != null)
		{
			try
			{
				animationThread.stopped = true;
			}
			catch (Exception e) 
			{
			}
		}
		super.onDestroy();
	}

	/**
	 * Ends the animation while hidden; onResume starts a fresh thread.
	 */
	@Override
	protected void onPause() 
	{
		if (animationThread != null)
		{
			try
			{
				animationThread.stopped = true;
			}
			catch (Exception e) 
			{
			}
		}
		super.onPause();
	}

	@Override 
	protected void onResume() 
	{
		super.onResume();
		refreshList();
		// Uses the width measured by an earlier build; rows built by this refresh set their own
		// minimum width inside buildRows.
		applyRowMinWidth();

		if (!startedFromSchedule)
		{
			// While not stopped, every 1.5 s this restarts the fade on each TextView tagged "td0"
			// and the colour animator on its row. onResume builds a new thread each time, and
			// onPause and onDestroy end it through its own stopped flag, checked after each sleep.
			animationThread = new AnimationThread(new Runnable()
			{
				@Override
				public void run() 
				{
					// The cast works because this runnable runs as the target of an
					// AnimationThread; run on any other thread it would throw ClassCastException.
					while (!((AnimationThread)Thread.currentThread()).stopped)
					{
						if (((AnimationThread)Thread.currentThread()).isAnimationRequested())
		            	{
		            		uiHandler.post(new Runnable()
		        			{
		        				@Override
		        				public void run() 
		        				{
		        					// One fade animation is loaded per pass and shared by every
		        					// tagged label; each tagged label also starts its own colour
		        					// AnimatorSet aimed at its whole row.
		        					Animation todayAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.todo_today_anim_fo3);
		        	    			for (int i=0; i<((LinearLayout)hostActivity.findViewById(R.id.text_rows_ll)).getChildCount(); i++) 
		        	    			{
		        	    				if (((LinearLayout)hostActivity.findViewById(R.id.text_rows_ll)).getChildAt(i) instanceof LinearLayout)
		        	    				{
		        	    					LinearLayout llx = (LinearLayout)((LinearLayout)hostActivity.findViewById(R.id.text_rows_ll)).getChildAt(i);
		        	    					for (int j=0; j<llx.getChildCount(); j++) 
		        	    					{
		        	    						if (llx.getChildAt(j) instanceof TextView)
		        	    						{
		        	    							((TextView)llx.getChildAt(j)).setAnimation(null);
		        	    							if (((TextView)llx.getChildAt(j)).getContentDescription() != null)
		        	    								if (((TextView)llx.getChildAt(j)).getContentDescription().equals("td0"))
		        	    								{
		        	    									((TextView)llx.getChildAt(j)).startAnimation(todayAnim);
		        	    									AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(hostActivity,
		        	    											R.animator.todo_today_anim_color); 
		        	                    					set.setTarget(llx);
		        	                    					set.start();
		        	    								}
		        	    						}
		        	    					}
		        	    				}
		        	    			}
		        				}	
		        			});
		        			
		            	}
		            	try 
		            	{
		            		// Sets the pace of the passes and how long a stop request can wait
		            		// before the loop sees it; an interrupt only ends the sleep early.
		            		Thread.sleep(1500L);
		            	}
		            	catch (Exception e) 
		            	{
		            	}
					}
				}
			});
			// Set before start, so the new thread sees it; this activity never sets it back to
			// false.
			animationThread.setAnimationRequested(true);
			animationThread.start();
		}  
	}  
	
	/**
	 * Thread whose stopped flag ends the loop of the runnable built in onResume;
	 * animationRequested decides whether each pass posts an animation.
	 */
	class AnimationThread extends Thread
	{
		/**
		 * Not volatile; it is written before start, and Thread.start makes that write visible to
		 * the new thread.
		 */
		private boolean animationRequested = false;
		/**
		 * Volatile because onPause and onDestroy write it on the main thread while the animation
		 * thread reads it after each sleep.
		 */
		private volatile boolean stopped = false;

		AnimationThread(Runnable target)
		{
			super(target);
			animationRequested = false;
		}
		
		public boolean isAnimationRequested()
		{
			return animationRequested;
		}
		public void setAnimationRequested(boolean animationRequested)
		{
			this.animationRequested = animationRequested;
		}
	}
	
	/**
	 * Checkbox carrying the id of the task it belongs to, read by the checked-change listener in
	 * buildRows.
	 */
	class TaskCheckBox extends CheckBox
	{
		private long taskId;
        public TaskCheckBox(Context context, long taskId) 
        {
			super(context);
			this.taskId = taskId;
		}
      
        public long getTaskId() 
        {
			return this.taskId;
		} 
    }

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Sets the "alen" flag to false in the preferences file named after the package, committed
		// before the list reload starts.
		SharedPreferences.Editor preferences = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE).edit();
		preferences.putBoolean("alen", false);
		preferences.commit();
		refreshList();
	}

	private void computeLimitEnd()
	{
		Calendar calx_end = Calendar.getInstance();
		calx_end.set(Calendar.SECOND, 0);
		calx_end.set(Calendar.MINUTE, 58);
		calx_end.set(Calendar.HOUR_OF_DAY, 23);
		
		if (limitFilter == 1)
			calx_end.add(Calendar.DAY_OF_MONTH, 0);
		else if (limitFilter == 2)
			calx_end.add(Calendar.DAY_OF_MONTH, 1);
		else if (limitFilter == 3)
			calx_end.add(Calendar.DAY_OF_MONTH, 7);
		else if (limitFilter == 4)
			calx_end.add(Calendar.MONTH, 1);
		else
			return;
	}
	
}
