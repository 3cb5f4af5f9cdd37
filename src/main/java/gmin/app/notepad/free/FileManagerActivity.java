/*
 * Browses directories as a list of tappable rows and returns a chosen path to the caller.
 * navigateTo rebuilds the whole list for one directory: optional Default and ".." rows, then
 * writable folders and files sorted case-insensitively by path. It keeps that directory in
 * currentPath so refreshes, folder creation and configuration changes can redraw it. OK returns
 * the directory shown. In pick mode ("md" equal to MODE_PICK plus a suffix in "sf") only files
 * ending in that suffix are listed, and tapping one returns its full path. Long-pressing a row
 * opens FileMenuDialog, whose callback redraws the list when it reports arg1 1.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import app.defaults.DefaultsHolder;

import app.backup2.FileMenuDialog;
import app.backup2.NameEditDialog;
import app.backup2.ThemeUtils;

public class FileManagerActivity extends Activity
{

	Activity activity = this;

	/**
	 * Orders by absolute path ignoring case, so folders and files interleave alphabetically rather
	 * than folders first; for example "/mnt/b.txt" sorts before "/mnt/Docs".
	 */
	public static class PathComparator implements Comparator<File>
	{
		public int compare( File file1, File file2 )
		{
			return file1.getAbsolutePath().compareToIgnoreCase( file2.getAbsolutePath() );
		}
	}

	/**
	 * Compared with the "md" intent extra both to filter files by suffix and to hide the
	 * add-folder button.
	 */
	public static int MODE_PICK = 2; 

	/**
	 * Starting fallback and top of the browser; its prefix is stripped from the path shown in the
	 * header.
	 */
	private String rootPath = "/mnt";
	private String currentPath = rootPath;
	private TextView pathView;
	private LinearLayout rowsLayout = null;
	private final  LinearLayout.LayoutParams  rowParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
	private final  LinearLayout.LayoutParams  indentParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
	private final  LinearLayout.LayoutParams  iconParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
	private final  LinearLayout.LayoutParams  separatorParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

	/**
	 * Top and bottom padding of each row icon.
	 */
	private int iconPadding = 0; 

//-------------------------------------------------------------
// Logic
//-------------------------------------------------------------
	private void navigateTo( String pathWay )
	{
		currentPath = pathWay; // remembered for refresh and configuration change

		final int screenW = getWindowManager().getDefaultDisplay().getWidth() -2;

		// The header shows the path relative to rootPath: "/mnt/sdcard/Notes" appears as
		// "/sdcard/Notes", "/mnt" itself as "/", and a path outside it such as
		// "/storage/emulated/0" in full.
		String rp = currentPath.startsWith( rootPath ) ? currentPath.substring( rootPath.length() ) : currentPath;
		if( rp.equals("") ) rp = "/";

		ArrayList<String> dirList = new ArrayList<String>();
		ArrayList<String> fileList = new ArrayList<String>();

		File file = new File( pathWay );

		pathView.setText( rp );
		// The full path is kept as the header's content description; the OK button and the pick
		// handler build their results from it.
		pathView.setContentDescription( file.getPath() );

		// Every call redraws from scratch, which is how refresh and the configuration change
		// rebuild the list.
		rowsLayout.removeAllViews();
		// The Default and ".." rows appear everywhere except at the root, and also at the root
		// when it is the external storage directory. ".." is left out at the external storage
		// directory itself and at the filesystem root, which has no parent.
		if( (! pathWay.equals( rootPath )) 
			|| pathWay.equals( Environment.getExternalStorageDirectory().getAbsolutePath() ) )
		{
			LinearLayout fl = new LinearLayout( getApplicationContext() );
			TextView fname = new TextView( getApplicationContext() );

			// The Default row leads to the app_defaultFilesDirName folder under either the
			// external storage root or the first app-specific external files directory, depending
			// on the stored preference. The folder is created when missing and any failure is
			// ignored, so the row may point at a folder that does not exist.
			boolean useExtDirs = new DefaultsHolder().useExternalStorage( getApplicationContext() );
			File dir = useExtDirs ? Environment.getExternalStorageDirectory() : ContextCompat.getExternalFilesDirs( getApplicationContext(), null )[0];

			String defPath = dir.getAbsolutePath() + File.separator +getString(R.string.app_defaultFilesDirName);
			File fldr = new File( defPath );
			if( ! fldr.isDirectory() ) 
				try{  fldr.mkdirs();  }  catch( Exception e ){  }
			fl.setContentDescription( defPath );
			addRow( fl, fname, getString(R.string.text_Default), screenW, R.drawable.ic_folder );
			fname.setTextColor( ThemeUtils.getAttrColor(activity, R.attr.textOrangeColor) );
			fl.setOnClickListener( 
					new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						navigateTo( v.getContentDescription().toString() );
					}
				});

			TextView tv = new TextView( getApplicationContext() );
			// A thin translucent gray bar, its height capped by form_Hseparator_line, separates
			// the Default row from the rest.
			tv.setBackgroundColor( 0x88AFAFAF );
			tv.setMaxHeight( getResources().getDimensionPixelSize(R.dimen.form_Hseparator_line) );
			rowsLayout.addView( tv, separatorParams );

			if( ! pathWay.equals( Environment.getExternalStorageDirectory().getAbsolutePath() ) && file.getParent() != null )
			{
				fl = new LinearLayout( getApplicationContext() );
				fname = new TextView( getApplicationContext() );
				// The ".." row carries the parent path in its content description, and its click
				// listener navigates there.
				fl.setContentDescription( file.getParent() );
				addRow( fl, fname, "..", screenW, R.drawable.ic_folder );

				fl.setOnClickListener( 
						new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							navigateTo( v.getContentDescription().toString() );
						}
					});
			}
		}
		// A missing path, or a listFiles result of null, leaves only the rows already added.
		if( ! file.exists() ) return;

		File[] children = file.listFiles();
		if( children == null ) return;

		Arrays.sort(children, new PathComparator() );

		for( int i=0; i<children.length; ++i )
		{
			final File child = children[i];
			if( children[i] == null ) continue;

			// Only writable folders get folder rows. A read-only folder falls into the else branch
			// and is dropped by its canWrite check, so it never appears.
			if( children[i].isDirectory() && children[i].canWrite() )
			{
				LinearLayout fl = new LinearLayout( getApplicationContext() );
				TextView fname = new TextView( getApplicationContext() );
				fl.setContentDescription( children[i].getPath() );

				String str = child.getName();
				// A folder named osmdroid gets the text_theMapC string, with colons removed,
				// appended in parentheses.
				if( str != null && str.equals("osmdroid") )
					str += " ( " + getString( R.string.text_theMapC ).replace(":","") + " )";
				addRow( fl, fname, str, screenW, R.drawable.ic_folder );

				fl.setOnClickListener(
						new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							navigateTo( v.getContentDescription().toString() );
						}
					});
				
				fl.setOnLongClickListener( // show context menu
					new View.OnLongClickListener()
					{
						@Override
						public boolean onLongClick( View longClicked )
						{
				   			 FileMenuDialog.showFileMenu( activity, child, 
									new Handler.Callback()
									{
										@Override
										public boolean handleMessage(Message msg)
										{
											// The list is redrawn only when the menu reports arg1
											// 1 and the current path is longer than two
											// characters.
											if( msg.arg1 == 1 )
											{
												if( currentPath != null && currentPath.length() > 2 ) 
													navigateTo( currentPath ); // refresh
											}
											return false;
										}
									} );      			
							return false;
						}
					} );
			}
			else
			{ // a file
	    		if( ! children[i].canWrite() ) continue;
	    		// In pick mode, files whose names do not end with the "sf" suffix are skipped
	    		// before any row is built.
	    		if( getIntent().hasExtra("md") && getIntent().hasExtra("sf") && getIntent().getIntExtra("md",-1) == MODE_PICK )
	    		{
	    			if( ! child.getName().endsWith( getIntent().getStringExtra("sf") )) continue;
	    		}

				LinearLayout fl = new LinearLayout( getApplicationContext() );
				TextView fname = new TextView( getApplicationContext() );
				fl.setContentDescription( children[i].getPath() );

				addRow( fl, fname, child.getName(), screenW, R.drawable.ic_file );
				
				fl.setOnLongClickListener( // show context menu
						new View.OnLongClickListener()
					{
						@Override
						public boolean onLongClick( View longClicked )
						{
				   			 FileMenuDialog.showFileMenu( activity, child, 
									new Handler.Callback()
									{
										@Override
										public boolean handleMessage(Message msg)
										{
											if( msg.arg1 == 1 )
											{
												if( currentPath != null && currentPath.length() > 2 ) 
													navigateTo( currentPath ); // refresh
											}
											return false;
										}
									} );      			
							return false;
						}
					} );
				
				// Outside pick mode, tapping a file does nothing; in pick mode this listener is
				// replaced just below.
				fl.setOnClickListener(
						new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{

						}
					});
				if( getIntent().hasExtra("md") && getIntent().hasExtra("sf") && getIntent().getIntExtra("md",-1) == MODE_PICK )
				{
					if(  child.getName().endsWith( getIntent().getStringExtra("sf") ) )
					{
						fl.setOnClickListener(
								new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
							        Intent retIntent = new Intent();
									// The result is the shown directory, a separator and the file
									// name, e.g. "/mnt/sdcard/Notes" + "/" + "notes.bak", stored
									// under the app_cfg_param_bcp_path key.
									retIntent.putExtra( getResources().getString(R.string.app_cfg_param_bcp_path), pathView.getContentDescription().toString() + File.separator +child.getName() );
							        setResult( RESULT_OK, retIntent );
									finish();
								}
							});
					}
				}
			}

		}

	}// end navigateTo()


	private void addRow( LinearLayout rowPane, TextView textView, String label, final int maxWidth, int iconResId )
	{
		// Builds one row as an icon followed by its label, both placed with iconParams, and
		// appends it to rowsLayout. The label's minimum width is the full display width, so the
		// tappable area spans the screen.
		ImageView imgView = new ImageView( getApplicationContext() );

		imgView.setImageResource( iconResId );
		imgView.setPadding( 0, iconPadding, 0, iconPadding );

		rowPane.setBackgroundResource( R.drawable.td_row_selector );
		textView.setPadding( getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2, 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) 
	    );

		ThemeUtils.applyTextStyle( activity, textView, R.style.fc_fileName_style );
		// Set after the style is applied, so this color overrides any color the style carries.
		textView.setTextColor( ThemeUtils.getAttrColor(this, R.attr.textWhiteColor) );

		textView.setMinWidth( getWindowManager().getDefaultDisplay().getWidth() );
		textView.setText( label );

		rowPane.addView( imgView, iconParams );
		rowPane.addView( textView, iconParams );
		rowsLayout.addView( rowPane, rowParams );
	}

	public boolean onButtonClick( View clickedBtn )
	{
		// OK returns the full path of the directory currently shown under the
		// app_cfg_param_bcp_path key; any other button returns RESULT_CANCELED. Both finish the
		// activity.
		if( clickedBtn.getId() == R.id.ok_btn )
		{ // return the result
			Intent ret = new Intent();
			ret.putExtra( getResources().getString(R.string.app_cfg_param_bcp_path), pathView.getContentDescription().toString() );
			setResult( RESULT_OK,ret );  
		}
		else
		{ // cancel the file dialog
	        Intent retIntent = new Intent();
			setResult( RESULT_CANCELED, retIntent );
		}
		
		finish();
		return false;
	}

//-------------------------------------------------------------
// Activity state overrides
//-------------------------------------------------------------
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		// Redraws the current directory after the configuration change, using the currentPath kept
		// by navigateTo.
		super.onConfigurationChanged( newConfig );
		// redraw the rows for the new screen width
		navigateTo( currentPath );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
 		ThemeUtils.applyTheme( this );

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.fm_layout );

		pathView = (TextView) findViewById( R.id.fm_path );
		rowsLayout = (LinearLayout) findViewById( R.id.data_rows );

		// The shared layout params get their margins and gravity here, before the first
		// navigateTo, because addRow and the separator reuse them for every row.
		rowParams.setMargins( 0, 0, 0, 0 );
		rowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		indentParams.setMargins( getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2, 0, 0, 0 );
		indentParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		iconParams.setMargins( getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*3, 0, 0, 0 );
		iconParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		iconParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		iconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		separatorParams.setMargins( getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) );

		findViewById( R.id.ok_btn ).setOnClickListener( 
			new View.OnClickListener()
			{
				@Override
				public void onClick(View clickedBtn)
				{
					onButtonClick( clickedBtn );
				}
			} );
		findViewById( R.id.cancel_btn ).setOnClickListener( 
			new View.OnClickListener()
			{
				@Override
				public void onClick(View clickedBtn)
				{
					onButtonClick( clickedBtn );
				}
			} );

		// A path passed by the caller replaces the /mnt default as the starting directory.
		if( getIntent().hasExtra( getResources().getString(R.string.app_cfg_param_bcp_path) ) )
			currentPath = getIntent().getStringExtra( getResources().getString(R.string.app_cfg_param_bcp_path) );

	    boolean useExtDirs = new DefaultsHolder().useExternalStorage( getApplicationContext() );
    	// Folder creation is offered only when the external-storage preference is on and the
    	// activity is not in pick mode.
    	if( useExtDirs && getIntent().getIntExtra("md",-1) != MODE_PICK )
		{
			findViewById(R.id.add_btn).setVisibility( View.VISIBLE );
			findViewById( R.id.add_btn ).setOnClickListener( 
				new View.OnClickListener()
				{
					public void onClick(View clickedBtn)
					{
			        	if( currentPath == null || currentPath.isEmpty() ) return;

			        	NameEditDialog.showNameEditDialog( activity, 
			        			getString(R.string.text_Create) + " ?",
			        			getString(R.string.app_defaultFilesDirName),
								new Handler.Callback()
								{
									public boolean handleMessage( Message msg )
									{
	    	    						// The dialog must report OK with a non-empty String. The
	    	    						// trimmed name becomes one new folder level under
	    	    						// currentPath, any failure is ignored, and the list is
	    	    						// redrawn either way.
	    	    						if(	msg.arg1 != R.id.ok_btn  ) return false;
	    	    						if( ! ( msg.obj instanceof String ) ) return false;
	    	    						if( ((String)msg.obj).isEmpty() ) return false;
	    	    						
	    	    						File dir = new File( currentPath + File.separator + ((String)msg.obj).trim() );
	    	    						try{ dir.mkdir(); } catch( Exception e )  { }
	    	    						navigateTo( currentPath ); // refresh
	    	    						return false;
									}
								} );
				}
			} );
    	}

		// A starting path of two characters or fewer, or none, falls back to rootPath; for example
		// "/" opens "/mnt".
		if( currentPath != null && currentPath.length() > 2 )
			navigateTo( currentPath );
		else
			navigateTo( rootPath );
	}

}  // end main class
