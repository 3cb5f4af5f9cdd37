/*
 * Creates a new group record (name and description) or edits an existing one, depending on the
 * "id" extra: -1 means new, any other value names a stored group. onCreate builds the database
 * helpers, hides the delete button for a new group and fills the fields from the stored group.
 * onStart attaches the OK, delete and cancel listeners. save validates the name and then inserts
 * or updates through MeasRepository, finishing with RESULT_OK. Deletion goes through a
 * confirmation dialog whose callback is okHandler.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;

import app.backup2.AppInitializer;
import app.backup2.ColorRecord;
import app.backup2.ConfirmDeleteDialog;
import app.backup2.DatabaseSetup;
import app.backup2.MeasRepository;
import app.backup2.NotepadDbHelper;
import app.backup2.ThemeUtils;

public class EditMeasGroupActivity extends Activity 
{

	/**
	 * Used only when deleting a group, where it is passed to MeasRepository.deleteGroup.
	 */
	private DatabaseSetup groupDao = null;
	private NotepadDbHelper dbHelper = null;

	Activity activity = this;
	/**
	 * -1 marks a new group; it decides insert versus update, whether delete is offered, and
	 * whether okHandler deletes.
	 */
	long groupId = -1;

	private AppInitializer helper;

//-------------------------------------------------------------
// Logic
//-------------------------------------------------------------
	private void save()
	{
		// Rejects an empty name and any name already used by another group, comparing exact
		// trimmed strings. The group being edited is skipped by id, so saving it unchanged passes.
		// Example: editing group 5 named "Work" and saving "Work" passes, while a new group named
		// "Work" is rejected.
		ArrayList<ColorRecord> grlist = MeasRepository.loadGroups( activity, dbHelper );
		String name = ( (EditText)findViewById( R.id.name ) ).getText().toString().trim();
 		if( name == null || name.isEmpty() )
 		{
			// The message is the item-name label with its ':' replaced by " !"; the duplicate
			// check shows the same text.
			ThemeUtils.showMessage( activity, getString(R.string.text_itemName).replace(":"," !") );
			return;
		}
		// A null group list skips the uniqueness check entirely.
		if( grlist != null )
		{
			for( ColorRecord rec : grlist )
			{
				if( rec.getId() != groupId && name.equals( rec.getValues().getAsString(activity.getString(R.string.tc_notegrp_name)) ) )
				{
					ThemeUtils.showMessage( activity, getString(R.string.text_itemName).replace(":"," !") );
					return;
				}
			}
		}
		// Both values are read again from the views and trimmed, so the stored name matches the
		// one that was checked.
		ContentValues cv = new ContentValues();
		cv.put( activity.getString(R.string.tc_notegrp_name), ( (EditText)findViewById( R.id.name ) ).getText().toString().trim() );
		cv.put( activity.getString(R.string.tc_notegrp_desc), ( (EditText)findViewById( R.id.desc ) ).getText().toString().trim() );

		if( groupId != -1 ) // case edit group - update the record 
		{
			MeasRepository.updateGroup( groupId, cv, activity, dbHelper );
		}
		else // case new group
		{
			MeasRepository.insertGroup( cv, activity, dbHelper );
		}
		// The helper is closed before finishing; onDestroy closes it again behind its null check.
		dbHelper.close();

		setResult( RESULT_OK );
		finish();
	}

	private void loadValues()
	{
		ContentValues cvs = MeasRepository.loadGroupValues( groupId, activity, dbHelper );
		// When the repository returns null, both fields keep whatever the layout gave them.
		if( cvs == null ) return;

		( (EditText)findViewById( R.id.name ) ).setText( cvs.getAsString( activity.getString(R.string.tc_notegrp_name) ) );
		( (EditText)findViewById( R.id.desc ) ).setText( cvs.getAsString( activity.getString(R.string.tc_notegrp_desc) ) );
	}

//--------------------------------------------------------------
// Handler
//--------------------------------------------------------------
	Handler.Callback okHandler = new Handler.Callback()
	{
		public boolean handleMessage( Message msg )
		{
			// Acts only when the dialog reports the OK button, and deletes only an existing group.
			// It then returns RESULT_OK and finishes. It returns false in every case.
			if( msg.arg1 != R.id.ok_btn ) return false;

			if( groupId != -1 )
			{
				MeasRepository.deleteGroup( groupId, activity, groupDao, dbHelper );
				setResult( RESULT_OK );
				finish();
			}
			return false;
		}
	};

//-------------------------------------------------------------
// Activity state
//-------------------------------------------------------------
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		ThemeUtils.applyTheme( activity );
		
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.edit_mgroup );

		groupDao = new DatabaseSetup( activity );
		dbHelper = new NotepadDbHelper( getApplicationContext() );

		groupId = getIntent().getLongExtra("id",-1);
		// A new group has nothing to delete, so the button is removed from the layout.
		if( groupId == -1 ) // case new group - nothing to delete
		{
			( (ImageButton)findViewById( R.id.delete_btn ) ).setVisibility( View.GONE );
		}

		helper = new AppInitializer();
		helper.initialize( activity );

		loadValues();
	}

	@Override
	protected void onDestroy() 
	{
		if( dbHelper != null ) 
			dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		// Listeners are reattached on every start; the stored values went into the fields once, at
		// the end of onCreate, so typing survives a restart.
		super.onStart();
		( (EditText)findViewById( R.id.name ) ).clearFocus();
		( (EditText)findViewById( R.id.desc ) ).clearFocus();

		( (ImageButton)findViewById( R.id.ok_btn ) ).setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View view)
				{
					save();
				}
			} );

		// The delete listener is attached only for an existing group, matching the button hidden
		// in onCreate.
		if( groupId != -1 ) // case edit group - no delete otherwise
		{
			( (ImageButton)findViewById( R.id.delete_btn ) ).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View view)
					{
						ConfirmDeleteDialog.showConfirmDelete( view, "?", okHandler, false );
					}
				} );
		}

		( (ImageButton)findViewById( R.id.cancel_btn ) ).setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Closes the helper before finishing, without setting a result.
					if( dbHelper != null ) dbHelper.close();
					finish(); //cancel
				}
			} );
	}


}
