/*
 * Lists note groups and, under each group, the notes that have no due time, rebuilding the whole
 * view from the database in refreshMeasList. The list is rebuilt in onStart, on configuration
 * changes and when a child screen returns RESULT_OK. Tapping a group name opens its editor, the
 * add icon opens a new note in that group, and a note title opens that note. A bottom options
 * dialog routes through optionsCallback to tasks, magnifier, group creation, search or settings.
 * Ads load unless AdsPolicy reports ad-free mode, and onDestroy releases the AdView and the
 * database helper.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import gmin.app.notepad.free.cam.ActMagnifierGlass;

import java.util.ArrayList;

import com.google.android.gms.ads.MobileAds;

import app.backup2.AdConsentHelper;
import app.backup2.AdsPolicy;
import app.backup2.ColorRecord;
import app.backup2.MeasRepository;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;
import app.backup2.ButtonDialogs;
import app.backup2.ThemeUtils;

public class MeasManagerActivity extends Activity {

	/**
	 * Created in onCreate and closed in onDestroy. refreshMeasList passes it to the repository and
	 * the DAO for every query.
	 */
	private NotepadDbHelper dbHelper=null;	
	private AdView adView;
	Activity activity=this;
	/**
	 * Set to 1 in onCreate. With 1, click handlers and the add icon are attached. Note rows are
	 * added to their container unless the value is 3.
	 */
	int mode=1; 
	/**
	 * Theme index seen at creation. Being static, it is shared across instances, and it is
	 * compared again after settings return.
	 */
	private static int launchVersion=0;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		launchVersion = ThemeUtils.getThemeIndex(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.meas_manager);
       
    	// In ad-free mode adView stays null, so onPause, onResume and onDestroy skip the ad calls.
    	if(AdsPolicy.isAdFree(activity)==true) findViewById(R.id.adView).setVisibility(View.GONE); 
    	else {
			AdConsentHelper ac = new AdConsentHelper();
			MobileAds.initialize(this, data -> {});
	        adView=(AdView)findViewById(R.id.adView); 
	        
	        ac.createAdRequest(this);
	        adView.loadAd(ac.createAdRequest(this));
	        findViewById(R.id.adView).setVisibility(View.VISIBLE);
    	}
        
        dbHelper=new NotepadDbHelper(getApplicationContext());
        
        mode=1;
        
        findViewById(R.id.menu_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// optionsCallback switches on msg.arg1 against these same five ids, so an id added
				// here needs a matching case there.
				ButtonDialogs.showButtonDialog(activity, optionsCallback, R.layout.app_options_dlg, new int[] {R.id.creategrp_btn, R.id.magnifier_btn, R.id.todo_tasks_btn, R.id.search_btn, R.id.settings_btn}, activity.getString(R.string.app_options_label_text), Gravity.BOTTOM);
				return;
			}
		});  
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 11006 is the request code optionsCallback uses for settings. The theme check runs before
		// the RESULT_OK test, so a theme change restarts the screen whatever result settings
		// returned.
		if(requestCode==11006) {
			// theme changed in settings: restart to apply it
			if(launchVersion!=ThemeUtils.getThemeIndex(activity)) { 
				activity.finish();
				activity.startActivity(new Intent(activity, this.getClass()));
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				// Returning here skips rebuilding the list on an instance that is already
				// finishing.
				return;
			}
		}
		// A non-OK result from any child leaves the list unchanged. RESULT_OK means data may have
		// changed, so the list is rebuilt.
		if(resultCode!=Activity.RESULT_OK) return;
		refreshMeasList();
    }
    final Handler.Callback optionsCallback=new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Intent intent;
			// msg.arg1 carries the tapped button id, and unknown ids reach default and start
			// nothing. The magnifier and group creation share request code 11009.
			switch(msg.arg1) {
				case R.id.todo_tasks_btn : {
					intent=new Intent(getApplicationContext(), ToDoTasksActivity.class);
					startActivityForResult(intent, 11008);
					break;
				}
				case R.id.magnifier_btn : {
					intent=new Intent(getApplicationContext(), ActMagnifierGlass.class);
					startActivityForResult(intent, 11009);
					break;
				}
				case R.id.creategrp_btn : {
					intent=new Intent(getApplicationContext(), EditMeasGroupActivity.class);
					startActivityForResult(intent, 11009);	
					break;
				}
				case R.id.settings_btn : {
					intent=new Intent(getApplicationContext(), AppConfigActivity.class);
					startActivityForResult(intent, 11006);
					break;
				}
				case R.id.search_btn : {
					intent=new Intent(getApplicationContext(), SearchAct.class);
					startActivityForResult(intent, 11007);					
					break;
				}
				default: return true;
			}
			return true;
		}
    };
    @Override
    protected void onStart() {
    	super.onStart();	
		// Rebuilding on every start keeps the list in step with edits made on other screens.
		refreshMeasList();
    }
    @Override
    protected void onPause() {
		if(adView!=null)	{
		    adView.pause();  			
		}
	    super.onPause();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
		// Rebuilt because each note row takes its minimum width from the screen width read at
		// refresh time.
		refreshMeasList();
    }
    @Override
    protected void onResume() {
        super.onResume();
  		if(adView!=null) {
			adView.resume();
		}
    }
    @Override
    protected void onDestroy() {
		if(adView!=null)	{
	        adView.destroy();
		}
		if(dbHelper!=null) {
			dbHelper.close();
		}
       	super.onDestroy();
    }
	/**
	 * Clears the meas_sellist container and rebuilds it. For each group it adds a thin grey
	 * separator and a header row holding the group name, plus an add icon in mode 1. It then adds
	 * a horizontal scroller holding that group's untimed notes. A null group list just empties the
	 * container.
	 */
	private void refreshMeasList() {
		int deviceWidth=activity.getResources().getDisplayMetrics().widthPixels;
		
		ArrayList<ColorRecord> list=MeasRepository.getGroups(activity, dbHelper);
		
		if(list==null) ((LinearLayout)findViewById(R.id.meas_sellist)).removeAllViews();
		else {
			// One params object serves every separator. Its height is overwritten to 2 pixels,
			// which gives a thin line with vertical margins.
			LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(
	  				ViewGroup.LayoutParams.WRAP_CONTENT, 
	  				ViewGroup.LayoutParams.WRAP_CONTENT);
			llp.topMargin=activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV);
			llp.bottomMargin=activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV);
			llp.height=2;
		
		//relative layout
				RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(
		  				ViewGroup.LayoutParams.MATCH_PARENT, 
		  				ViewGroup.LayoutParams.WRAP_CONTENT);

				RelativeLayout.LayoutParams rlpb=new RelativeLayout.LayoutParams(
		  				ViewGroup.LayoutParams.MATCH_PARENT, 
		  				ViewGroup.LayoutParams.WRAP_CONTENT);
				rlpb.topMargin=activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV);
				rlpb.leftMargin=activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);
				rlpb.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				rlpb.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	
							// Places the add icon at the right edge, vertically centered, with
							// dialog_btn_margin on all four sides.
							RelativeLayout.LayoutParams rlpb2=new RelativeLayout.LayoutParams(
				  				ViewGroup.LayoutParams.WRAP_CONTENT, 
				  				ViewGroup.LayoutParams.WRAP_CONTENT);
							rlpb2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
							rlpb2.bottomMargin=this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
							rlpb2.topMargin=this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
							rlpb2.leftMargin=this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
							rlpb2.rightMargin=this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
							rlpb2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				// Note rows are indented by twice the vertical form margin, and that indent is
				// also subtracted from each row's minimum width.
				LinearLayout.LayoutParams llpb=new LinearLayout.LayoutParams(  
				  		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				llpb.topMargin=this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
				llpb.leftMargin=this.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV)*2;
				RelativeLayout.LayoutParams rlpb3=new RelativeLayout.LayoutParams(
				  				ViewGroup.LayoutParams.WRAP_CONTENT, 
				  				ViewGroup.LayoutParams.WRAP_CONTENT);
				rlpb3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			
			LinearLayout ll=(LinearLayout)findViewById(R.id.meas_sellist);
			ll.removeAllViews();
			int groupIndex=0;
			int itemIndex=0;
			
			// The params objects built above are reused for every group. Views hold a reference to
			// the params they were added with, so changing one of these objects affects every row
			// that uses it.
			for(final ColorRecord group:list) {
				View sepRow=new View(activity);
				sepRow.setBackgroundColor(0xff777777);
									
				ll.addView(sepRow, llp);
				
					RelativeLayout rlB=new RelativeLayout(activity);
					rlB.setLayoutParams(rlp);
					rlB.setBackgroundColor(0x40b6b6b6);
					rlB.setGravity(Gravity.CENTER_VERTICAL);
					
						TextView txv;
						
						txv=new TextView(activity);
						ThemeUtils.applyTextStyle(activity, txv, R.style.dataForm_labelStyle);
						// Headers are tagged g<group>, and note rows are tagged g<group>m<item>.
						txv.setContentDescription("g"+groupIndex);
						txv.setTypeface(null, Typeface.BOLD);
						txv.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textOrangeColor));
						txv.setSingleLine();
						txv.setPadding(1,1,1,1);
						txv.setText(group.getValues().getAsString(activity.getString(R.string.tc_notegrp_name)));
						
						// The listener captures the final loop variable, so each header opens the
						// editor for its own group id.
						if(mode==1) txv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(activity, EditMeasGroupActivity.class);
								intent.setAction("android.intent.action.PICK");
								intent.putExtra("id", group.getId());
								activity.startActivityForResult(intent, getResources().getInteger(R.integer.EDITMEASGRP_ACTIVITY_ID));	
							}
						});			
						rlB.addView(txv, rlpb);
						
						if(mode==1) {
							ImageView im=new ImageView(activity);
							im.setBackgroundResource(R.drawable.ic_add_green);
							im.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent=new Intent(activity, EditMeasActivity.class);
									intent.setAction("android.intent.action.PICK");
									// Unlike a note-row tap, no "id" extra is sent, so
									// EditMeasActivity receives only the group to add the note to.
									intent.putExtra("md", EditMeasActivity.NOTE_MODE);
									intent.putExtra("gid", group.getId());
									activity.startActivityForResult(intent, getResources().getInteger(R.integer.EDITMEAS_ACTIVITY_ID));									
								}
							});
							rlB.addView(im, rlpb2);
						}
					ll.addView(rlB, rlp);
					
				HorizontalScrollView scr=new HorizontalScrollView(activity);
				scr.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
					LinearLayout llB=new LinearLayout(activity);
					llB.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT));
					llB.setOrientation(LinearLayout.VERTICAL);
				scr.addView(llB);
				
				// Notes are queried per group, so a refresh makes one note query for each group.
				ArrayList<ColorRecord> noteList=NoteDao.getNotesByGroup(group.getId(), activity, dbHelper);
	
				// When the note list is null, the scroller is not added and groupIndex is not
				// advanced, so the next header reuses the same index.
				if(noteList!=null) {
					for(final ColorRecord note: noteList) {
						
						// only notes without a due time are listed here
						long tsDue=note.getValues().getAsLong(activity.getString(R.string.tc_note_due_ts));
						if(tsDue!=-1L) continue;
						
					   	txv=new TextView(activity);
					   	// itemIndex runs across all groups rather than restarting for each one.
					   	// For example, two groups with two notes each give g0m0, g0m1, g1m2 and
					   	// g1m3.
					   	txv.setContentDescription("g"+groupIndex+"m"+(itemIndex++));
					   	ThemeUtils.applyTextStyle(activity, txv, R.style.dataForm_labelStyle);
					   	txv.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
					   	txv.setSingleLine();
					   	txv.setText(note.getValues().getAsString(activity.getString(R.string.tc_note_title)));
					   	txv.setBackgroundResource(R.drawable.td_row_selector);
					   	// Minimum width is the screen width minus twice dialog_btn_padding minus
					   	// the indent. For example, 1080 px with padding 16 and indent 24 gives
					   	// 1080-32-24 = 1024 px, so a short title still fills a full-width tappable
					   	// row.
					   	txv.setMinWidth(deviceWidth-this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2-llpb.leftMargin);
					   	if(mode==1) txv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(activity, EditMeasActivity.class);
								intent.setAction("android.intent.action.PICK");
								intent.putExtra("md", EditMeasActivity.NOTE_MODE);
								intent.putExtra("gid", group.getId());
								intent.putExtra("id", note.getId());
								activity.startActivityForResult(intent, getResources().getInteger(R.integer.EDITMEAS_ACTIVITY_ID));
							}
						});
					   	// The TextView is built either way, but it is attached only when mode is
					   	// not 3.
					   	if(this.mode!=3) llB.addView(txv, llpb);
					}
					
					// The scroller is added even when every note was skipped, which leaves an
					// empty area under the header.
					ll.addView(scr);
					
					groupIndex++;
				}
			}
			ll.invalidate();
		}
	}

}
