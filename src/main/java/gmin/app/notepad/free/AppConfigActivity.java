/*
 * Manages the notepad's settings screen: the reminder tone, volume and alert period, the backup
 * password, the distance unit, the theme, and backup and restore of the data. onCreate wires each
 * button, and onStart reloads the config table and repaints every label through
 * refreshSettingsViews. Pickers and dialogs report back through onActivityResult or the Callback
 * fields, which write each choice to the config table or to SharedPreferences. Backup and restore
 * run in BackupRestoreTask off the UI thread; the task and the UI share the dbHelper, mediaPath
 * and restoreUri fields.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import dialog.StyledDialog;
import x5.AppInfo;

import app.storage.AudioFileStore;

import androidx.documentfile.provider.DocumentFile;
import app.backup2.NameEditDialog;
import app.backup2.DatabaseSetup;
import app.backup2.ButtonDialogs;
import app.backup2.DateFormats;
import app.backup2.ThemeUtils;
import app.backup2.BackupUtil;
import app.backup2.NotepadDbHelper;
import app.backup2.VolumeDialog;

// ###################################################################
public class AppConfigActivity extends Activity 
{
  private DatabaseSetup databaseSetup    = null;
  
  /**
   * Shared database helper used for every config update on this screen; a restore closes it and
   * replaces it with a new instance, and it is closed in saveRingtoneAndExit and onDestroy.
   */
  private NotepadDbHelper dbHelper       = null;

  /**
   * Config snapshot loaded in onStart and reloaded after each volume change; the ringtone and
   * volume lookups read it, so it must be loaded before refreshSettingsViews or the volume button
   * runs.
   */
  private ContentValues configValues     = null;
  
  Activity activity                      = this;

  /**
   * Path returned by the last backup; showBackupResult takes the file name after the last
   * separator to find that file in the granted folder.
   */
  String mediaPath                       = null;

  /**
   * Operation codes that tell BackupRestoreTask which branch to run; any other value makes the
   * task do nothing but toggle the spinner.
   */
  private static int backupOp            = 1;
  private static int restoreOp           = 2;

  /**
   * Document picked for restore; set before a restore task starts and read by that task on its
   * background thread.
   */
  Uri restoreUri                         = null;

  /**
   * Set only once, from the first known backupPath, and the folder is created if it cannot be
   * read.
   */
  String defaultPath                     = null;

  private String backupPath              = null;

  /**
   * A null value means "not loaded yet": refreshSettingsViews fills only nulls, so a tone picked
   * in this session survives the reload in onStart.
   */
  String ringtoneName                    = null;
  String ringtoneUri                     = null;
  /**
   * -1 is the "not loaded" sentinel; the first refresh replaces it with the stored period, later
   * changes come from periodCallback.
   */
  int alertPeriodMs                      = -1;

  //  ===========================
  class BackupRestoreTask extends AsyncTask<Void, Void, Integer> 
  {
    /**
     * Text shown beside the spinner while the task runs; success is set only by the restore branch
     * and read back in onPostExecute.
     */
    String waitMessage = null;
    int operation = 0;
    boolean success = false;

    public BackupRestoreTask(int op, String msg) 
    {
      this.waitMessage = msg;
      operation = op;
    }

    // ------------------------------------------------------------
    @Override  // CALLED ON UI THREAD
    protected void onPreExecute()
    {
      // The label is set before the spinner container becomes visible, so the old text never
      // shows.
      TextView tv = (TextView) findViewById(R.id.progress_spinner_tv);
      tv.setText(waitMessage);
      findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
    };

    // ------------------------------------------------------------
    @Override  // CALLED ON BACKGROUND THREAD
    protected Integer doInBackground(Void... params) 
    {
      // do background computation
      if(operation == backupOp)
      {
        // The returned path is kept in the field so onPostExecute can hand it to showBackupResult.
        mediaPath = BackupUtil.createBackup(backupPath, activity, dbHelper);
      }
      else if(operation == restoreOp)
      {
        // The shared helper is closed and dropped first so the restore works through its own
        // helper; a new helper then replaces it so later updates on this screen open the restored
        // database.
        if(dbHelper != null) dbHelper.close();
        dbHelper = null; 
        NotepadDbHelper sourceDbHelper = new NotepadDbHelper(activity);
        success = BackupUtil.restoreBackup(false, BackupUtil.version, restoreUri, activity, sourceDbHelper);
        sourceDbHelper.close();

        dbHelper = new NotepadDbHelper(activity);
      }

      // The return value is constant; the restore outcome travels in the success field instead.
      return(1); 
    }

    // ------------------------------------------------------------
    @Override  // CALLED ON UI THREAD
    protected void onPostExecute(Integer result)
    { 
      // Guards against the task finishing with no activity; the spinner is hidden for both
      // operations before the result is shown.
      if(activity == null) return;
      findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

      if(operation == restoreOp)
      {
        // On success the spinner label is set to the OK text; on failure a message is shown
        // instead.
        if(true == success)
             ((TextView) findViewById(R.id.progress_spinner_tv)).setText(getResources().getString(R.string.text_ok));
        else ThemeUtils.showMessage(activity, activity.getString(R.string.text_failed));
      }
      else if(operation == backupOp)
      {
        try  
        {
          // Any exception while building the result dialog, for example from parsing the folder
          // URI, ends in the generic failure message.
          showBackupResult();  
        }
        catch(Exception ex) 
        {
          ThemeUtils.showMessage(activity, activity.getString(R.string.text_failed));
        }
      }
    }
  } // end class BackupRestoreTask

    //  ===========================*
   //*  backup / restore buttons   *
  //  ===========================*
  private boolean onBackupRestoreClick(View v)
  {
    // confirm selection of backup folder
    if(v.getId() == R.id.bcp_btn)
    {
      // Backup starts at once only when a folder grant exists; otherwise the folder picker opens
      // and its answer comes back through onActivityResult.
      AudioFileStore afs = new AudioFileStore();
      if(true == afs.isFolderAvailable(activity))
      {
        new BackupRestoreTask(backupOp, getResources().getString(R.string.text_Wait)).execute();
      }
      else afs.pickBackupFolder(activity);
    }
    // confirm selection of restore file
    else if(v.getId() == R.id.rst_btn)
    { 
      AudioFileStore afs = new AudioFileStore();
      // The restore picker opens in the granted backup folder when there is one, otherwise with no
      // start location.
      Uri uriFolder = !afs.isFolderAvailable(activity) ? null : afs.getFolderUri(activity);
      afs.startPicker(activity, uriFolder);
    } // end if
    return(true);
  }
  
  // ------------------------------------------------------------
  private void saveRingtoneAndExit()
  {
    // Writes the tone name and tone URI as two rows of the config table, each matched by its
    // parameter name; a null ringtoneUri is stored as null.
    ContentValues values  = null;

    String tblConfig      = getApplicationContext().getResources().getString(R.string.tbl_config);
    values                = new ContentValues();
    String where          = null;
    String[] clause       = null;

    // save ringtone name
    values.clear();
    values.put(getResources().getString(R.string.tc_cfg_param_value), ringtoneName);
    where  = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
    clause = new String[]{ getResources().getString(R.string.appCfg_rmdToneName) };

    dbHelper.getWritableDatabase().update(tblConfig, values, where, clause);

    // save ringtone uri string
    values.clear();
    values.put(getResources().getString(R.string.tc_cfg_param_value), ringtoneUri);
    where  = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
    clause = new String[]{ getResources().getString(R.string.appCfg_rmdToneUriStr) };

    dbHelper.getWritableDatabase().update(tblConfig, values, where, clause);

    // The helper is closed before finish so the screen releases the database as it leaves.
    dbHelper.close();
    finish();
  }
  //  ===========================
  private void refreshSettingsViews()
  {
    // Without a stored config nothing is refreshed and the labels keep their layout text.
    ContentValues config = DatabaseSetup.loadConfig(activity);
    if(config == null) return;

    // backup and restore section
    if(backupPath == null)
       backupPath = config.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path));


    // Runs only on the first refresh; later refreshes keep the first path as the default.
    if(defaultPath == null)
    {
      defaultPath = backupPath;
      File folder = new File(defaultPath);
      if(!folder.canRead()) folder.mkdirs();
    }
    
    // make sure the backup folder exists
    File folder = new File(backupPath); 

    // mkdirs is attempted only when the backup path is not already a directory, and any error from
    // it is ignored.
    if(!folder.isDirectory()) 
    {
      try{ folder.mkdirs(); }
      catch(Exception ex){}
    }
    
    // ringtone section
    if(ringtoneName == null)
       ringtoneName  = configValues.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdToneName));
    // Both tone values come from configValues loaded in onStart, not from the local config above;
    // only nulls are refilled, so a choice made earlier in this session is kept.
    if(ringtoneUri == null)
       ringtoneUri   = configValues.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdToneUriStr));

    // A missing or empty tone name is shown as "?" on the tone button.
    if(ringtoneName == null) ringtoneName = "?";
    if(ringtoneName.isEmpty()) ringtoneName = "?";

    Button rmdTone_btn       = (Button) findViewById(R.id.rmdAlert_btn);
    rmdTone_btn.setText(ringtoneName);

    String vol_str           = configValues.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdVolume));
    // The stored volume is an absolute stream level, not a percentage.
    int alertVol             = Integer.parseInt(vol_str);

    // display '%' value
    AudioManager audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Converts the level to a percentage of the music stream maximum with integer division, e.g.
    // level 7 with a maximum of 15 gives 700 / 15 = 46 %.
    int p = (alertVol * 100) / streamMaxVolume;
    Button volume_btn = (Button) findViewById(R.id.rmdVol_btn);
    volume_btn.setText(p + " %");

    // The stored period is read only while alertPeriodMs still holds the -1 sentinel; after that
    // the field is the source.
    if(alertPeriodMs == -1)
       alertPeriodMs = Integer.parseInt(DatabaseSetup.getConfigValue(activity, activity.getString(R.string.appCfg_alertPeriodMs)));
    Button alertPeriod_btn = (Button) findViewById(R.id.alertPeriod_btn);
    alertPeriod_btn.setText(activity.getString(periodLabelId(alertPeriodMs)));
  }

  //  ===========================*
   //*   onActivityResult        *
  //  ===========================*
  // this is called when the response to an intent call comes back
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
  {
    super.onActivityResult(requestCode, resultCode, dataIntent);

    // Only RESULT_OK is acted on; a cancel and any other result code leave the settings unchanged.
    switch(resultCode)
    {
      case Activity.RESULT_CANCELED:
        break; // break switch

      case Activity.RESULT_OK:

        // when selected audio
        if(requestCode == 17035)
        {
          // The tone result for this request code is handled entirely by AudioFileStore.
          new AudioFileStore().handleRingtoneResult(activity, dataIntent);
          return;
        } // end if
        // when selected backup folder
        else if(requestCode == 17032)
        {
          // The picked folder is saved first; the stored backup path is moved only if the grant
          // can then be used.
          AudioFileStore afs = new AudioFileStore();
          afs.saveSelectedFolder(activity, dataIntent);
          if(!afs.isFolderAvailable(activity)) return;
          DatabaseSetup.relocateBackupPath(activity);
          return;
        }
        // backup selected folder
        else if(requestCode == 17033)
        {
          // Same as the folder case above, but a backup starts right after the path is moved; this
          // branch has no return, so it falls through to the later checks, none of which match
          // this code.
          AudioFileStore afs = new AudioFileStore();
          afs.saveSelectedFolder(activity, dataIntent);
          if(!afs.isFolderAvailable(activity)) return;

          DatabaseSetup.relocateBackupPath(activity);
          new BackupRestoreTask(backupOp, getResources().getString(R.string.text_backup_waitMsg)).execute();
        }
        // restore selected file
        else if(requestCode == 17034)
        {
          AudioFileStore afs = new AudioFileStore();
          // The picked document URI is kept in restoreUri, where the restore task will read it.
          restoreUri = afs.getUriFromIntent(activity, dataIntent);
          String pickedFileName = afs.getFileName(getApplicationContext(), restoreUri);
          // Only a file whose name ends with the backup suffix starts a restore; any other file is
          // ignored without a message.
          if(pickedFileName.endsWith(getString(R.string.text_bcp_zipFileSuffix)))
          { 
            new BackupRestoreTask(restoreOp, getResources().getString(R.string.text_restore_waitMsg)).execute();
          }
          return;
        } 

        if(requestCode == getResources().getInteger(R.integer.MY_FILE_MANAGER_ACTIVITY_ID))
        { // when return from selecting folder in MyFileManager (for backup/restore)
          // The folder chosen in the in-app file manager becomes backupPath and is written to the
          // config row of the same parameter name.
          backupPath = dataIntent.getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path));

          String tblConfig      = getApplicationContext().getResources().getString(R.string.tbl_config);
          ContentValues values  = new ContentValues();
          String where          = null;
          String[] clause       = null;
          values.put(getResources().getString(R.string.tc_cfg_param_value), backupPath);
          where  = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
          clause = new String[]{ getResources().getString(R.string.app_cfg_param_bcp_path) };
          dbHelper.getWritableDatabase().update(tblConfig, values, where, clause);
        }
        
        if(requestCode == 83928)
        { 
          // get destination device folder
          if(!dataIntent.hasExtra(getResources().getString(R.string.app_cfg_param_bcp_path)))
             return;

          // The destination path is stored in mediaPath before the restore task starts; the task
          // itself restores from restoreUri.
          mediaPath = dataIntent.getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path));
          new BackupRestoreTask(restoreOp, getResources().getString(R.string.text_Wait)).execute();
        } // end if

        // get ringtone name
        Uri    uri               = null;
        // Tone picker result from the request started by the tone button.
        if(requestCode == 121)
        {
          uri               = dataIntent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
          ringtoneName      = (String) (Object) dataIntent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TYPE);
          Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
          // The tone title replaces whatever was read from the extra. A null URI means "silent"
          // was chosen: there is no tone to take a title from, and ringtoneUri is cleared.
          ringtoneName      = ringtone == null ? null : ringtone.getTitle(getApplicationContext());
          if(uri != null) ringtoneUri = uri.toString();
             else ringtoneUri = null;
          
          // A silent choice leaves no title, so the button shows "-".
          if(ringtoneName != null)
                 ((Button) findViewById(R.id.rmdAlert_btn)).setText(ringtoneName);
          else ((Button) findViewById(R.id.rmdAlert_btn)).setText("-");
        } // end if
        break; // break switch
    } // end switch
  } // onActivityResult


  // ------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The theme is applied before the layout is inflated so the views pick up its styles.
    ThemeUtils.applyTheme(activity);

    // The no-title window feature must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.app_config);

    databaseSetup = new DatabaseSetup(activity);
    // The helper is built on the application context, while the restore helpers use the activity.
    dbHelper = new NotepadDbHelper(getApplicationContext());

    // pick media files storage folder
    this.findViewById(R.id.media_files_path).setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v)
      {
        // Both path views open the same folder selection.
        AudioFileStore afs = new AudioFileStore();
        afs.requestFolderSelection(activity);
      }
    });//SetOnClickListener

    this.findViewById(R.id.files_path).setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v)
      {
        AudioFileStore afs = new AudioFileStore();
        afs.requestFolderSelection(activity);
      }
    });//SetOnClickListener
    
    // The theme button's label is set from the current theme before its listener is attached.
    ThemeUtils.setThemeButtonLabel(activity, (Button) findViewById(R.id.uiThemeSel_btn));

    this.findViewById(R.id.uiThemeSel_btn).setOnClickListener(new OnClickListener(){  
      @Override
      public void onClick(View v)
      {
        ThemeUtils.showThemeSelector(activity);
      }
    });//SetOnClickListener

    this.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener(){  
      @Override
      public void onClick(View v)
      {
        // OK saves the tone choice and closes the screen.
        saveRingtoneAndExit();
      }
    });//SetOnClickListener

    // select reminder alert tone 
    this.findViewById(R.id.rmdAlert_btn).setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v)
      {
        Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Asks for notification tones with no tone preselected; request code 121 is the one
        // handled at the end of onActivityResult.
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.text_rmdAudioName));
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        startActivityForResult(ringtoneIntent, 121);
      }
    });//SetOnClickListener
    
    // select alert volume
    this.findViewById(R.id.rmdVol_btn).setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v)
      {
        // The current level comes from configValues, so the dialog opens at the last saved volume;
        // volumeCallback receives the new level.
        int currentVolume = Integer.parseInt(configValues.getAsString(activity.getString(R.string.appCfg_rmdVolume)));
        VolumeDialog.showVolumeDialog(activity, dbHelper, currentVolume, ringtoneUri, volumeCallback);
      }
    });//SetOnClickListener
    
    // select alert period
    this.findViewById(R.id.alertPeriod_btn).setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v)
      {
        // Each of the five button ids in the dialog maps to one period in periodCallback.
        ButtonDialogs.showButtonDialog(activity, periodCallback, R.layout.sel_alert_period_dlg, 
                                  new int[]{ R.id.per_3000ms, R.id.per_5000ms, R.id.per_10000ms,
                                             R.id.per_15000ms, R.id.per_30000ms},
                                             activity.getString(R.string.text_AlertPeriodC), 17);
      }
    });//SetOnClickListener
    
    // set backup/restore password
    this.findViewById(R.id.bcp_password_et).setOnClickListener(new OnClickListener(){ 
      @Override
      public void onClick(View v)
      {
        // The password field is edited through a dialog; its current text is passed in as the
        // starting value and passwordCallback stores the result.
        TextView passwordTV = (TextView) findViewById(R.id.bcp_password_et);
        String password = passwordTV.getText().toString();
        if(null == password) password = "";
    
        NameEditDialog.showNameEditDialog(activity, getString(R.string.text_PasswordC), password, passwordCallback);
      } // end onClick
    });//SetOnClickListener
    
    // backup 
    this.findViewById(R.id.bcp_btn).setOnClickListener(new OnClickListener(){ 
      @Override
      public void onClick(View view)
      {
        onBackupRestoreClick(view); 
      } // end onClick
    });//SetOnClickListener
    
    this.findViewById(R.id.rst_btn).setOnClickListener(new OnClickListener(){ 
      @Override
      public void onClick(View view)
      {
        onBackupRestoreClick(view); 
      } // end onClick
    });//SetOnClickListener

    // distance units
    try
    {
    // A stored 0 means kilometres and any other number means miles; a missing or non-numeric value
    // leaves the button text as it is.
    if(0 == Integer.parseInt(DatabaseSetup.getConfigValue(activity, getString(R.string.appCfg_distanceUnit))))
         ((Button) findViewById(R.id.units_btn_iv)).setText("km");
    else ((Button) findViewById(R.id.units_btn_iv)).setText("mi");
    }
    catch(Exception ex){}

    this.findViewById(R.id.units_btn_iv).setOnClickListener(new OnClickListener(){ 
      @Override
      public void onClick(View view)
      {
        // Flips the stored unit between 0 and 1 and relabels the button; any error leaves both
        // unchanged.
        try
        {
        // set the other unit
        int newUnit = 0 == Integer.parseInt(DatabaseSetup.getConfigValue(activity, getString(R.string.appCfg_distanceUnit))) ? 1 : 0;
        DatabaseSetup.setConfigValue(activity, getString(R.string.appCfg_distanceUnit), "" + newUnit);

        if(0 == newUnit)
          ((Button) findViewById(R.id.units_btn_iv)).setText("km");
        else ((Button) findViewById(R.id.units_btn_iv)).setText("mi");
        }
       catch(Exception ex){}
      } // end onClick
    });//SetOnClickListener
    
    // upgrade-to-paid info
    this.findViewById(R.id.paid_info_btn).setOnClickListener(new OnClickListener(){  
      @Override
      public void onClick(View v)
      {
        // Opens the purchase screen for the paid version.
        Intent intent = new Intent(activity, PurchaseProdAct.class);
        startActivity(intent);
      }
    });//SetOnClickListener

    // app version
    try
    {
    // Any failure while showing the version or wiring the store button is ignored.
    AppInfo appInfo = new AppInfo();
    appInfo.showVersion(getApplicationContext(),(TextView)findViewById(R.id.appVersion_tv));
    // app store button
    this.findViewById(R.id.appStore_btn).setOnClickListener(new OnClickListener(){          
      @Override
      public void onClick(View v)
      {
        appInfo.openStore(activity, "", false);
      }
    });//SetOnClickListener
    }
    catch(Exception ex){}


    // retrieve saved password
    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    String key = getString(R.string.appBackupPass_shPrefName);
    TextView passwTV = (TextView) findViewById(R.id.bcp_password_et);
    // The password field is filled from SharedPreferences keyed by the package name, empty when
    // none is saved.
    passwTV.setText(prefs.getString(key, ""));
  }//onCreate

  //  ===========================*
   //*     onDestroy             *
  //  ===========================*
  @Override
  protected void onDestroy() 
  {
    // The helper may already have been closed in saveRingtoneAndExit.
    if(dbHelper != null) dbHelper.close();

    super.onDestroy();
  } // end onDestroy

  // ------------------------------------------------------------
  @Override
  protected void onStart() 
  {
    super.onStart();
    // The config is reloaded each time the screen becomes visible, so values changed elsewhere
    // show up after a return.
    configValues = DatabaseSetup.loadConfig(getApplicationContext());
    refreshSettingsViews();
  } // end onStart

  // ------------------------------------------------------------
  Callback passwordCallback = new Callback()
  {
    @Override
    public boolean handleMessage(Message message)
    {
      // Only a String payload is handled; anything else returns false so the message is not
      // consumed.
      if(message.obj instanceof String)
      {
        String password = (String) message.obj;
        if(password == null) password = "";
        // A password longer than 32 characters is cut to its first 31, e.g. 40 characters give 31;
        // a password of up to 32 characters is kept whole.
        if(!password.isEmpty() && (password.length() > 32))
          password = password.substring(0, 31);
  
        SharedPreferences appPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPreferences.edit();
        String key = getString(R.string.appBackupPass_shPrefName);
        editor.putString(key, password);
        // commit writes synchronously, so the saved value is in place before the field is updated.
        editor.commit();

        // show retrieved password
        TextView passwTV = (TextView) findViewById(R.id.bcp_password_et);
        passwTV.setText(password);
        return(true);
      }
      return(false);
    } // end handleMessage
  };
  
  // ------------------------------------------------------------
  // RETRIEVE SAVED DATA FROM VOLUME CHANGE DIALOG  
  Callback volumeCallback = new Callback()
  {
    @Override
    public boolean handleMessage(Message message) 
    {
      // arg1 carries the absolute stream level chosen in the volume dialog.
      int volume = message.arg1;
      setAlertVolume(volume);
      return(true);
    } // end handleMessage
  };
  
  // ------------------------------------------------------------
  // RETRIEVE SAVED DATA FROM PERIOD CHANGE MESSAGE  
  Callback periodCallback = new Callback()
  {
    @Override
    public boolean handleMessage(Message message) 
    {
      // An id outside the five buttons leaves alertPeriodMs unchanged, and the current value is
      // then relabelled and saved again.
      switch(message.arg1)
      {
        case R.id.per_3000ms  : alertPeriodMs = 3000; break; // -----
        case R.id.per_5000ms  : alertPeriodMs = 5000; break; // -----
        case R.id.per_10000ms : alertPeriodMs = 10000; break; // -----
        case R.id.per_15000ms : alertPeriodMs = 15000; break; // -----
        case R.id.per_30000ms : alertPeriodMs = 30000; break; // -----
      } // end switch
  
      Button alertPeriod_btn = (Button) findViewById(R.id.alertPeriod_btn);
      alertPeriod_btn.setText(activity.getString(periodLabelId(alertPeriodMs)));
      DatabaseSetup.setConfigValue(activity, activity.getString(R.string.appCfg_alertPeriodMs), "" + alertPeriodMs);
      return(true);
    } // end handleMessage
  };
  
  // -------------------------------------------
  private int periodLabelId(int millisec)
  {
    // Maps a period in milliseconds to its label resource; only the five periods offered in the
    // dialog have labels, and any other value gives -1.
    switch(millisec)
    {
      case 3000  :  return(R.string.text_3secs);
      case 5000  :  return(R.string.text_5secs);
      case 10000 :  return(R.string.text_10secs);
      case 15000 :  return(R.string.text_15secs);
      case 30000 :  return(R.string.text_30secs);
      default    :  return(-1);
    } // end switch
  } // end periodLabelId
  
  // -------------------------------------------
  public void setAlertVolume(int volume)
  {
    String tblConfig      = activity.getString(R.string.tbl_config);
    ContentValues values  = new ContentValues();
    String where          = null;
    String[] clause       = null;

    values.clear();
    // The level is saved as text in the config row of the volume parameter.
    values.put(activity.getString(R.string.tc_cfg_param_value), "" + volume);
    where  = activity.getString(R.string.tc_cfg_param_name) + " = ?";
    clause = new String[]{ activity.getString(R.string.appCfg_rmdVolume) };
    dbHelper.getWritableDatabase().update(tblConfig, values, where, clause);

    // Reloading keeps configValues in step with the database, so the volume dialog next opens at
    // the new level.
    configValues = DatabaseSetup.loadConfig(getApplicationContext());
    
    
    AudioManager audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Same percentage rule as in refreshSettingsViews, e.g. level 10 with a maximum of 15 shows 66
    // %.
    int p = (volume * 100) / streamMaxVolume;
    Button volume_btn = (Button) findViewById(R.id.rmdVol_btn);
    volume_btn.setText(p + " %");
  } // end setAlertVolume  
  
  // -------------------------------------------
 public void showBackupResult()
 {
   String bcpFileName = "";
   if(mediaPath != null && mediaPath.contains(File.separator))
   {
     // Keeps only the file name, e.g. "/a/b/notes.zip" gives "notes.zip"; a null path or one with
     // no separator leaves the name empty.
     bcpFileName = mediaPath.substring(mediaPath.lastIndexOf(File.separator) + 1);
   }

   AudioFileStore afs = new AudioFileStore();
   Uri uriFolder = afs.getFolderUri(activity);
   // With no granted folder no result dialog is shown.
   if(null == uriFolder) return;
   DocumentFile df = DocumentFile.fromTreeUri(activity, uriFolder);

   // A failed backup finds no file; the folder then stands in for it and the failure variant
   // below is shown.
   DocumentFile folder = df.findFile(bcpFileName);
   
   final Uri fileUri = null == folder ? uriFolder : folder.getUri();
   
   String fldrStr = fileUri.getPath();
   
   // Shows the text after the last ':' of the URI path as a path, e.g.
   // "/tree/primary:Backup/document/primary:Backup/n.zip" becomes "/Backup/n.zip".
   String path = File.separator + fldrStr.substring(fldrStr.lastIndexOf(":") + 1);
   
   String dlgTitle = "";
   // The part before the first ':' decides the title: if it contains the primary pattern the title
   // is device storage, otherwise SD card; a path with no ':' throws, and onPostExecute catches
   // that.
   if(fileUri.getPath().substring(0, fileUri.getPath().indexOf(":")).contains(getString(R.string.dirUriStrPattern_primary)))
   {
     dlgTitle += getString(R.string.text_DeviceStorageC);
   } // end if 
   else dlgTitle += getString(R.string.text_SDcardStorageC);

   final StyledDialog sdBuilder = new StyledDialog(activity, R.style.custom_dialog_style);
   sdBuilder.setContentView(R.layout.bcp_result_dlg);

   // The shared title style is applied before the title text is set.
   app.backup2.SimpleNameDialog.applyDialogTitleStyle(sdBuilder);
   
   sdBuilder.setCancelable(true);
   // A non-empty mediaPath whose file is in the folder counts as a successful backup.
   if(null != folder && mediaPath != null && !mediaPath.isEmpty())
   {
     sdBuilder.setTitle(dlgTitle);
     ((TextView) sdBuilder.findViewById(R.id.alert_text1)).setMaxLines(6);
     ((TextView) sdBuilder.findViewById(R.id.alert_text1)).setText(path);
    
     
     ((TextView) sdBuilder.findViewById(R.id.alert_text2)).setText(getString(R.string.text_NoMediaFilesInBackupHint));
     ((TextView) sdBuilder.findViewById(R.id.alert_text2)).setVisibility(View.VISIBLE);
   }
   else 
   { // replace title, change msg text color, change ok button icon, hide share button
     // Failure layout: a red failed message, a cancel icon on OK, and no share button.
     sdBuilder.setTitle(" !"); 
     ((TextView) sdBuilder.findViewById(R.id.alert_text1)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textRedColor));
     ((TextView) sdBuilder.findViewById(R.id.alert_text1)).setText(getString(R.string.text_failed)); 
     ((ImageButton) sdBuilder.findViewById(R.id.ok_btn)).setImageResource(R.drawable.ic_cancel);
     sdBuilder.findViewById(R.id.share_btn).setVisibility(View.GONE);
   }
   
   // send back up files
   sdBuilder.findViewById(R.id.share_btn).setOnClickListener(new OnClickListener()
   {
     @Override
     public void onClick(View view)
     {
       // Shares the backup file, or the folder when no file was found, with a read grant so the
       // receiving app can open the content URI.
       Intent intent = new Intent(Intent.ACTION_SEND);
       intent.setDataAndType(fileUri, "application/x-binary");
       intent.putExtra(Intent.EXTRA_STREAM, fileUri);
       intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
       
       // The subject is the app name, the backup label and the current date and time.
       intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + getString(R.string.text_BackupC) + "  " + 
                       DateFormats.formatDateTime(getApplicationContext(), Calendar.getInstance()));
       startActivity(Intent.createChooser(intent ,getResources().getText(R.string.text_Send)));
       // The dialog closes as soon as the chooser is launched.
       sdBuilder.dismiss();
     }
   });

   // done
   sdBuilder.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener()
   {
     @Override
     public void onClick(View v)
     {
       sdBuilder.dismiss(); 
     } // end onClick
   }); // end SetOnClickListener
   // Both button listeners are attached before the dialog is shown.
   sdBuilder.show();
  }



} // end class AppConfigActivity
