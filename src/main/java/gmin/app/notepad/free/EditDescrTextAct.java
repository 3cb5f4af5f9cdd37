/*
 * Edits the title and description of one stored row and writes both trimmed values back when OK is
 * tapped. The row id, table name and the two column keys all arrive as intent extras ("rid", "tn",
 * "dcn1", "dcn2"). onCreate reads those extras, wires the toolbar icons that append a separator or
 * a date-time stamp, and then fills the fields from the stored row. saveAndClose reuses the same
 * column keys to build the update. Both the load and the save reach the database only when the row
 * id is not -1 and the table name equals the db_tbl_cuphoto string.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.Date;

import app.backup2.AdConsentHelper;
import app.backup2.AdsPolicy;
import app.backup2.AppInitializer;
import app.backup2.CuPhotoDao;
import app.backup2.NotepadDbHelper;
import app.backup2.ThemeUtils;

public class EditDescrTextAct extends Activity
{
	Activity activity = this;

	/**
	 * Created in onCreate and closed in onDestroy; it is handed to CuPhotoDao for both the load
	 * and the update.
	 */
	private NotepadDbHelper dbHelper;

	private long rowId;
	/**
	 * Taken from the "tn" extra and compared with the db_tbl_cuphoto string before any database
	 * call.
	 */
	private String tableName;
	/**
	 * Column keys from the "dcn1" and "dcn2" extras; they are used both to read the loaded
	 * ContentValues and as keys of the update.
	 */
	private String titleColumn;
	private String descrColumn;

	/**
	 * Stays null when the app is ad-free, so onPause, onResume and onDestroy check it before
	 * touching the ad.
	 */
	private AdView adView;

	private AppInitializer helper;

	private void saveAndClose(View okButt)
	{
		Intent retIntent = new Intent();
		// With a stored row, the trimmed field texts go into the row only when the table matches,
		// and no result is set on that path; with rowId -1 nothing is written and RESULT_CANCELED
		// is returned. The activity finishes in every case.
		if( rowId > -1 )
		{
			ContentValues cv = new ContentValues();
			cv.put( titleColumn, ((EditText)findViewById(R.id.title_etv)).getText().toString().trim() );
			cv.put( descrColumn, ((EditText)findViewById(R.id.descr_etv)).getText().toString().trim() );

			if( tableName.equals( getResources().getString(R.string.db_tbl_cuphoto) ) )
				CuPhotoDao.updateRow( rowId, cv, activity, dbHelper );
		}
		else setResult( RESULT_CANCELED, retIntent );
		finish();
	}

//-------------------------------------------------------------
// Overrides
//-------------------------------------------------------------
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		ThemeUtils.applyTheme( activity );

	    requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.edit_desc_act );

		// Ad-free users get the ad view hidden and no ad request; otherwise an ad request built by
		// AdConsentHelper is loaded and the view shown.
		if( ! AdsPolicy.isAdFree( activity ) )
		{
			AdConsentHelper helper = new AdConsentHelper();
			adView = findViewById( R.id.adView );
			adView.loadAd( helper.createAdRequest( activity ) );
			findViewById( R.id.adView ).setVisibility( View.VISIBLE );
		}
		else findViewById( R.id.adView ).setVisibility( View.GONE );

		TextView labelTv = (TextView) findViewById( R.id.hdr_label );
		labelTv.setText( getIntent().getStringExtra("tl") );

		dbHelper = new NotepadDbHelper( getApplicationContext() );

		// -1 means no row. saveAndClose and the load at the end of onCreate both skip the
		// database in that case.
		rowId = getIntent().getLongExtra("rid", -1);
		tableName = getIntent().getStringExtra("tn");
		titleColumn = getIntent().getStringExtra("dcn1"); 
		descrColumn = getIntent().getStringExtra("dcn2");

        ImageView butt = (ImageView) findViewById( R.id.ico_hrsep );
        butt.setOnClickListener( 
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// Appends a dashed line on its own line at the end of the description, not
						// at the cursor.
						String str = "\n------\n";
						((EditText)findViewById( R.id.descr_etv )).append( str );
					}
				} );

		butt = (ImageView) findViewById( R.id.ico_dt_title );
		butt.setOnClickListener(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						DateFormat dateFormat = android.text.format.DateFormat.getDateFormat( activity.getApplicationContext() );
						DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat( activity.getApplicationContext() );
						// Uses the device's locale short date and time formats, wrapped as " *
						// date  time *  ", and appends it to the end of the title.
						String str = " * " +dateFormat.format(new Date()) + "  " +timeFormat.format(new Date()) + " *  ";
						((EditText)findViewById( R.id.title_etv )).append( str );
					}
				} );
		butt = (ImageView) findViewById( R.id.ico_dt );
		butt.setOnClickListener(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						DateFormat dateFormat = android.text.format.DateFormat.getDateFormat( activity.getApplicationContext() );
						DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat( activity.getApplicationContext() );
						// Same stamp as the title icon, but appended to the end of the
						// description.
						String str = " * " +dateFormat.format(new Date()) + "  " +timeFormat.format(new Date()) + " *  ";
						((EditText)findViewById( R.id.descr_etv )).append( str );
					}
				} );

		butt = (ImageView) findViewById( R.id.ok_btn );
		butt.setOnClickListener( 
				new View.OnClickListener() 
				{
					public void onClick(View view) 
					{
						saveAndClose( view );
					}
				} );

		butt = (ImageView) findViewById( R.id.cancel_btn );
		butt.setOnClickListener( 
				new View.OnClickListener() 
				{
					public void onClick(View view) 
					{
						finish(); //cancel
					}
				} );

		helper = new AppInitializer();
		helper.initialize( activity );

		// Runs once, here, so both fields are filled from the stored row and the user's typing
		// survives the restarts that bring the activity back to the foreground.
		if( rowId > -1 )
		{
			ContentValues rowCvs = null;
			if( tableName.equals( getResources().getString(R.string.db_tbl_cuphoto) ) )
				rowCvs = CuPhotoDao.loadValues( rowId, activity, dbHelper );
			if( rowCvs != null )
			{
				((EditText)findViewById( R.id.title_etv )).setText( rowCvs.getAsString(titleColumn) );
				((EditText)findViewById( R.id.descr_etv )).setText( rowCvs.getAsString(descrColumn) );
			}
		}
	}// end onCreate()

	@Override
	protected void onDestroy() 
	{
		// The ad is destroyed and the database helper closed before the superclass call.
		if( adView != null ) adView.destroy();


		if( dbHelper != null ) 
			dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		if( adView != null ) adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if( adView != null )  adView.resume();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}

}// end class
