/*
 * Edits one note or task: onCreate reads the group id, note id and mode from the launching intent
 * and wires the form controls, then loadNote copies the stored row into the fields. onStart builds
 * six lists of attached items (photos, audio, locations, colors, timers and scanned text) from
 * rows keyed by the note id. Adding or opening an item starts another activity with
 * startActivityForResult, and onActivityResult rebuilds the matching list or applies a picked date
 * or time to dueTime or reminderTime. Items created before a new note is first saved are keyed to
 * -1: saveNote inserts the note and hands the new id to each item store, and onDestroy clears
 * whatever is still keyed to -1. While timer rows exist, a background thread refreshes their
 * labels once a second and posts the new text back to the main thread.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.notepad.free.cam.ActPhotoCam;
import gmin.app.notepad.free.cam.ActQRScaner;
import gmin.app.notepad.free.cam.ActTextScaner2;
import gmin.app.notepad.free.cam.ActViewScanTextResult;
import gmin.app.notepad.free.map.MapOsmViewEditLocAct;
import gmin.app.notepad.free.rmd.ReminderService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import power.WakeLockHelper;

import app.storage.AudioFileStore;

import app.backup2.AdConsentHelper;
import app.backup2.AddItemDialog;
import app.backup2.AdsPolicy;
import app.backup2.AppInitializer;
import app.backup2.AudioNoteDao;
import app.backup2.ColorDao;
import app.backup2.ColorRecord;
import app.backup2.ConfirmDeleteDialog;
import app.backup2.CuPhotoDao;
import app.backup2.DateFormats;
import app.backup2.DatabaseSetup;
import app.backup2.ThemeUtils;
import app.backup2.GroupPickerDialog;
import app.backup2.LocationBackup;
import app.backup2.LocationDb;
import app.backup2.MeasRepository;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;
import app.backup2.PhotoBackup;
import app.backup2.PhotoCategoryDialog;
import app.backup2.PhotoDimensDao;
import app.backup2.PhotoFileManager;
import app.backup2.TaggedImageView;

import androidx.documentfile.provider.DocumentFile;

public class EditMeasActivity extends Activity {

    /**
     * Values of the "md" extra, read into editMode in onCreate. Any value other than NOTE_MODE
     * gets the task setup in onCreate, while saveNote runs its group and date checks only for
     * TASK_MODE.
     */
    public static int NOTE_MODE = 1;
    public static int TASK_MODE = 2;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult to choose which list
     * to rebuild or which picked value to apply. The color, location, audio and camera codes come
     * from integer resources instead.
     */
    private static final int REQUEST_TEXT_ACTIVITY_ID = 11025;
    private static final int REQUEST_QR_ACTIVITY_ID = 11026;
    private static final int REQUEST_OCR_ACTIVITY_ID = 11027;
    private static final int REQUEST_RTC_ACTIVITY_ID = 11028;
    private static final int REQUEST_PHOTOCAM_ACTIVITY_ID = 12233;
    private static final int REQUEST_TIMEPICKER_ACTIVITY_ID = 12763;
    private static final int REQUEST_DATEPICKER_ACTIVITY_ID = 13926;
    private static final int REQUEST_DIRSEL_ACTIVITY_ID = 17032;
    private static final int REQUEST_PHOTOVIEWER_ACTIVITY_ID = 21091;
    private static final int REQUEST_DRAWBOARD_ACTIVITY_ID = 21093;

    /**
     * Both are created in onCreate and passed to every DAO call; only database is closed, in
     * onDestroy.
     */
    private NotepadDbHelper database;
    private DatabaseSetup dataStore;

    private AppInitializer appInitializer;
    private com.google.android.gms.ads.AdView adView;
    private boolean adsSkipped = false;

    /**
     * Alias for this, so the anonymous listeners and callbacks below can pass the activity as a
     * Context.
     */
    Activity hostActivity = this;

    /**
     * Built while the activity is constructed on the main thread, so its posts run on that thread
     * in the order they were posted. The build methods rely on that order to clear a list before
     * adding its rows.
     */
    Handler uiHandler = new Handler();

    /**
     * Worker created by startTimer and ended by stopTimerThread. timerRunning is static, so it is
     * shared by every instance of this activity, and the worker loop reads it to decide when to
     * exit.
     */
    Thread timerThread = null;
    static boolean timerRunning = false;
    /**
     * Multiplier for the description text size, changed by the zoom icon.
     */
    private float textZoom = 1f;

    /**
     * Millisecond timestamps and ids. In task mode dueTime uses -1 * 9999 for "no due time";
     * reminderTime uses -1 for none. A noteId of -1 marks a note not yet saved, and items added
     * before the first save are created under that id.
     */
    long dueTime = -1;
    long reminderTime = -1;
    long groupId = -1;
    long noteId = -1;
    int editMode = -1;

    /**
     * Receives the label updates that refreshTimers posts from the worker thread.
     */
    Handler timerHandler = new Handler();


    /**
     * Layout params shared by every row the build methods create. They are set in onCreate before
     * loadNote, and onStart runs after onCreate, so they exist by the time any list is built.
     */
    LinearLayout.LayoutParams rowParams = null;

    LinearLayout.LayoutParams labelParams = null;
    LinearLayout.LayoutParams iconParams = null;

    /**
     * Cleared in onCreate and after each camera result. The camera branch of onActivityResult
     * imports the file at cameraFilePath and revokes the read and write grants on cameraUri.
     */
    String cameraFilePath;
    Uri cameraUri;


    /**
     * Receives the id of the group picked in GroupPickerDialog as a boxed long in msg.obj. It
     * stores the id in groupId and relabels the group button with the group name. It also sets the
     * text back to white, undoing the orange that saveNote applies when a task has no group.
     */
    final Callback groupPickCallback = new Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            Object messageHolder = msg.obj;
            if (messageHolder == null)
                return false;

            groupId = (long) messageHolder;

            // A group id with no stored group leaves the button as it was, while groupId still
            // takes the new value.
            ContentValues measGroupValues = MeasRepository.getGroupValues(groupId, hostActivity, database);
            if (measGroupValues != null) {

                ((Button) findViewById(R.id.grp_btn))
                        .setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textWhiteColor));

                ((Button) findViewById(R.id.grp_btn))
                        .setText(measGroupValues.getAsString(hostActivity
                                .getString(R.string.tc_notegrp_name)));

            }
            return false;
        }
    };

    /**
     * Dispatches the choice from AddItemDialog by the button id in arg1. Each branch starts an
     * editor for a new item, passing noteId as "pi" and -1 as the item id. The new item is
     * therefore created under the current note, or under -1 while the note is unsaved.
     */
    Callback addItemCallback = new Callback() {
        @Override
        public boolean handleMessage(Message addItemMsg) {
            Intent newItemIntent;
            AudioFileStore fileStore = null;
            Uri mediaUri = null;

            switch (addItemMsg.arg1) {
                // Photos need the media folder. If no folder URI is stored, its path is empty, or
                // the tree no longer exists, folder selection is requested and no editor starts.
                case R.id.add_photo_btn:

                    fileStore = new AudioFileStore();
                    mediaUri = fileStore.getFolderUri(hostActivity);
                    if (mediaUri == null || mediaUri.getPath().isEmpty() ||
                            !DocumentFile.fromTreeUri(hostActivity, mediaUri).exists()) {
                        fileStore.requestFolderSelection(hostActivity);
                        return false;
                    }

                    newItemIntent = new Intent(hostActivity, ActPhotoCam.class);

                    newItemIntent.putExtra("pi", noteId);
                    startActivityForResult(newItemIntent, REQUEST_PHOTOCAM_ACTIVITY_ID);
                    break;

                case R.id.add_color_btn:
                    newItemIntent = new Intent(hostActivity, ColorPickerAct.class);
                    newItemIntent.putExtra("pi", noteId);
                    newItemIntent.putExtra("ci", -1L);
                    startActivityForResult(newItemIntent,
                            getResources().getInteger(R.integer.EDIT_COLOR_ACT_ID));
                    break;

                case R.id.add_timer_btn:
                    newItemIntent = new Intent(hostActivity, RTCdurationActivity.class);
                    newItemIntent.putExtra("pi", noteId);
                    newItemIntent.putExtra("ti", -1L);
                    startActivityForResult(newItemIntent, REQUEST_RTC_ACTIVITY_ID);
                    break;

                case R.id.add_loc_btn:
                    newItemIntent = new Intent(hostActivity, MapOsmViewEditLocAct.class);
                    newItemIntent.putExtra("pi", noteId);
                    newItemIntent.putExtra("li", -1L);
                    newItemIntent.putExtra("md", 1);
                    startActivityForResult(newItemIntent,
                            getResources().getInteger(R.integer.EDIT_LOCATION_ACT_ID));
                    break;

                case R.id.add_raw_text_btn:
                    newItemIntent = new Intent(EditMeasActivity.this, ActViewScanTextResult.class);
                    // The value 3 also selects the raw-text icon in buildTextScanRows. "edm" is
                    // passed only on this launch.
                    newItemIntent.putExtra("st", 3);// not text from image!
                    newItemIntent.putExtra("pi", noteId);
                    newItemIntent.putExtra("edm", true);
                    startActivityForResult(newItemIntent, REQUEST_TEXT_ACTIVITY_ID);

                    break;
                case R.id.add_qr_code_btn:
                    newItemIntent = new Intent(hostActivity, ActQRScaner.class);
                    newItemIntent.putExtra("pi", noteId);
                    newItemIntent.putExtra("tii", -1L);
                    startActivityForResult(newItemIntent, REQUEST_QR_ACTIVITY_ID);
                    break;

                case R.id.add_ocr_btn:
                    newItemIntent = new Intent(hostActivity, ActTextScaner2.class);
                    newItemIntent.putExtra("pi", noteId);
                    newItemIntent.putExtra("tii", -1L);
                    startActivityForResult(newItemIntent, REQUEST_OCR_ACTIVITY_ID);
                    break;

                // Same folder check as for photos before the audio editor starts.
                case R.id.add_audio_btn:
                    fileStore = new AudioFileStore();
                    mediaUri = fileStore.getFolderUri(hostActivity);
                    if (mediaUri == null || mediaUri.getPath().isEmpty() ||
                            !DocumentFile.fromTreeUri(hostActivity, mediaUri).exists()) {
                        fileStore.requestFolderSelection(hostActivity);
                        return false;
                    }

                    newItemIntent = new Intent(hostActivity, CreateEditPlayable2.class);

                    newItemIntent.putExtra("pi", noteId);
                    newItemIntent.putExtra("ai", -1L);
                    startActivityForResult(newItemIntent,
                            getResources().getInteger(R.integer.AUDIO_REQUEST_ACTIVITY_ID));

                    break;


            }


            return false;
        }
    };

    /**
     * Handles the choice made in PhotoCategoryDialog for one photo row. msg.obj carries the
     * ContentValues built in buildPhotoRows, and its "rcpi" is the photo id. The viewer receives
     * that id and the photo title; the drawing board receives the note id and the photo id.
     */
    Callback itemClickCallback = new Callback() {
        @Override
        public boolean handleMessage(Message itemMsg) {
            Intent newItemIntent;

            AudioFileStore fileStore = new AudioFileStore();
            Uri mediaUri = fileStore.getFolderUri(hostActivity);
            // Unlike addItemCallback, this checks only for a missing or empty folder URI, not
            // whether the tree still exists. It returns true in that case and false otherwise.
            if (mediaUri == null || mediaUri.getPath().isEmpty()) {
                fileStore.requestFolderSelection(hostActivity);
                return true;
            }

            long selectedCuPhotoId = -1L;
            // A message without ContentValues leaves the photo id at -1.
            if (itemMsg.obj != null && itemMsg.obj instanceof ContentValues)
                selectedCuPhotoId = ((ContentValues) itemMsg.obj).getAsLong("rcpi");
            switch (itemMsg.arg1) {

                case R.id.photo_btn:
                    newItemIntent = new Intent(hostActivity, PhotoViewAct.class);
                    newItemIntent.putExtra("id", selectedCuPhotoId);
                    // The title is looked up only for a real id; with -1, the viewer starts
                    // without "cn".
                    if (selectedCuPhotoId != -1) {
                        ContentValues photoValues = CuPhotoDao.loadValues(selectedCuPhotoId, hostActivity, database);
                        newItemIntent.putExtra("cn", photoValues.getAsString(getString(R.string.tc_cuphoto_title)));
                    }

                    startActivityForResult(newItemIntent, REQUEST_PHOTOVIEWER_ACTIVITY_ID);
                    break;


                case R.id.dimens_btn:
                    newItemIntent = new Intent(hostActivity, DrawerAct.class);
                    newItemIntent.putExtra("pni", noteId);
                    newItemIntent.putExtra("rcpi", selectedCuPhotoId);

                    startActivityForResult(newItemIntent, REQUEST_DRAWBOARD_ACTIVITY_ID);
                    break;
            }

            return false;
        }
    };

    /**
     * Runs when ConfirmDeleteDialog reports a button, and only ok_btn acts. The listener that
     * shows the dialog is attached only when noteId is not -1.
     */
    Callback deleteCallback = new Callback() {

        @Override
        public boolean handleMessage(Message delMsg) {

            switch (delMsg.arg1) {
                case R.id.ok_btn:

                    if (noteId == -1)
                        break;

                    // The note row is removed first. Then each item store is called with the same
                    // noteId, along with photo files through deleteByCuIdWithFiles, before the
                    // activity finishes with RESULT_OK.
                    NoteDao.deleteNote(noteId, hostActivity, dataStore, database);
                    AudioNoteDao.deleteByNoteId(noteId, hostActivity, database);

                    CuPhotoDao.deleteByCuIdWithFiles(noteId, hostActivity, database);
                    LocationDb.deleteByNoteId(noteId, hostActivity, database);
                    ColorDao.deleteColorsForNote(noteId, hostActivity, database);
                    LocationBackup.deleteByNoteId(noteId, hostActivity, database);
                    PhotoBackup.deleteByNoteId(noteId, hostActivity, database);
                    setResult(RESULT_OK);
                    finish();


                    break;
            }


            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(hostActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_meas_act);

        Intent i = getIntent();
        if (i != null) {
            // An "scs" extra of 1 hides the ad banner for this launch. Ads are also hidden when
            // AdsPolicy reports the app as ad-free, and the banner is loaded only when it will be
            // shown.
            int skipVal = i.getIntExtra("scs", 0);
            if (skipVal == 1)
                adsSkipped = true;

        }

        if (!adsSkipped && !AdsPolicy.isAdFree(hostActivity)) {
            AdConsentHelper adConsentHelper = new AdConsentHelper();
            adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
            adView.loadAd(adConsentHelper.createAdRequest(hostActivity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);

        }

        // Resetting the shared flag makes a worker left by an earlier instance leave its loop. The
        // camera fields start empty.
        timerRunning = false;
        cameraFilePath = null;
        cameraUri = null;

        dataStore = new DatabaseSetup(hostActivity);
        database = new NotepadDbHelper(hostActivity);
        Intent intent = getIntent();
        // Launch extras: "gid" is the group id, "id" the note id and "md" the mode, each
        // defaulting to -1 when absent.
        groupId = intent.getLongExtra("gid", -1);
        noteId = intent.getLongExtra("id", -1);
        editMode = intent.getIntExtra("md", -1);

        // Notes hide the due and reminder block and show the id in the header when an existing
        // note is edited. Tasks start with no due time and no reminder until loadNote fills them.
        // A new task shows "?" on the group button until a group is picked.
        if (editMode == NOTE_MODE) {
            dueTime = -1;
            ((LinearLayout) findViewById(R.id.due_ll)).setVisibility(View.GONE);
            if (noteId > -1) {
                ((TextView) findViewById(R.id.hdr_label)).setText(hostActivity.getString(R.string.text_Note) + ": " + noteId);
            } else {
                ((TextView) findViewById(R.id.hdr_label)).setText(hostActivity.getString(R.string.text_Note));
            }

        } else {
            dueTime = -1 * 9999;
            reminderTime = -1;
            ((TextView) findViewById(R.id.hdr_label)).setText(hostActivity.getString(R.string.text_Task));
            if (noteId == -1) {
                ((Button) findViewById(R.id.grp_btn)).setText("?");
            }

        }

        // A new note has nothing to delete, so the button is hidden, and further down no listener
        // is attached to it.
        if (noteId == -1) {
            ((ImageButton) findViewById(R.id.delete_btn)).setVisibility(View.GONE);
        }



        // date stamp icon - fast text entry ---
        findViewById(R.id.ico_dt_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the current date and time between asterisks at the end of the title,
                // using the device's date and time formats. The ico_dt icon below does the same
                // for the description.
                DateFormat df = android.text.format.DateFormat.getDateFormat(hostActivity.getApplicationContext());
                DateFormat tf = android.text.format.DateFormat.getTimeFormat(hostActivity.getApplicationContext());
                EditText et = ((EditText) findViewById(R.id.title_etv));
                et.append(" * " + df.format(new Date()) + "  " + tf.format(new Date()) + " *  ");
            }
        });

        findViewById(R.id.ico_dt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFormat df = android.text.format.DateFormat.getDateFormat(hostActivity.getApplicationContext());
                DateFormat tf = android.text.format.DateFormat.getTimeFormat(hostActivity.getApplicationContext());
                EditText et = ((EditText) findViewById(R.id.descr_etv));
                et.append(" * " + df.format(new Date()) + "  " + tf.format(new Date()) + " *  ");
            }
        });

        findViewById(R.id.grp_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GroupPickerDialog.showGroupDialog(hostActivity, database, groupPickCallback);
            }
        });

        Button b = (Button) findViewById(R.id.date_btn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on the date in dueTime. It returns that date with "svi" set to
                // this button's id, which onActivityResult uses to write the result to dueTime
                // rather than reminderTime. Calendar.MONTH is zero-based, and the result is
                // written back to the same field, so no offset is applied.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(dueTime);

                Intent intent = new Intent(hostActivity, DatePickerAct.class);
                intent.putExtra("svi", R.id.date_btn);
                intent.putExtra("y", cal.get(Calendar.YEAR));
                intent.putExtra("m", cal.get(Calendar.MONTH));
                intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, REQUEST_DATEPICKER_ACTIVITY_ID);
            }
        });

        // Same launch as above for reminderTime, tagged with rmd_date_btn so the result goes to
        // the reminder.
        b = (Button) findViewById(R.id.rmd_date_btn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(reminderTime);

                Intent intent = new Intent(hostActivity, DatePickerAct.class);
                intent.putExtra("svi", R.id.rmd_date_btn);
                intent.putExtra("y", cal.get(Calendar.YEAR));
                intent.putExtra("m", cal.get(Calendar.MONTH));
                intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, REQUEST_DATEPICKER_ACTIVITY_ID);
            }
        });

        b = (Button) findViewById(R.id.time_btn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The time picker receives the hour and minute of dueTime, a "mg" of 5, and this
                // button's id in "svi". onActivityResult applies only the returned hour and minute
                // and keeps the date.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(dueTime);

                Intent intent = new Intent(hostActivity, TimePickerDlgAct.class);
                intent.putExtra("h", cal.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("m", cal.get(Calendar.MINUTE));
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.time_btn);
                intent.putExtra("tt", "");

                startActivityForResult(intent, REQUEST_TIMEPICKER_ACTIVITY_ID);

            }
        });

        // Reminder version of the time picker launch, routed back by rmd_time_btn.
        b = (Button) findViewById(R.id.rmd_time_btn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(reminderTime);

                Intent intent = new Intent(hostActivity, TimePickerDlgAct.class);
                intent.putExtra("h", cal.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("m", cal.get(Calendar.MINUTE));
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.rmd_time_btn);
                intent.putExtra("tt", "");

                startActivityForResult(intent, REQUEST_TIMEPICKER_ACTIVITY_ID);

            }
        });


        ((CheckBox) findViewById(R.id.due_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int newVisibility;

                if (isChecked) {
                    newVisibility = View.VISIBLE;
                    // A dueTime below 36000 ms, which covers both the -1 and the -1 * 9999
                    // markers, is replaced by the current time rounded down to a 5-minute step.
                    // For example, 1,000,123,456 ms divided by 300,000 gives 3333, and multiplying
                    // back gives 999,900,000. A real due time is kept, so loadNote can check the
                    // box without losing the stored value.
                    if (dueTime < 36000L) {
                        dueTime = (System.currentTimeMillis() / (5 * DateUtils.MINUTE_IN_MILLIS))
                                * 5 * DateUtils.MINUTE_IN_MILLIS;
                    }
                } else {
                    newVisibility = View.GONE;
                    // Unchecking restores the no-due marker that saveNote stores and compares
                    // against.
                    dueTime = -1 * 9999;
                }
                ((LinearLayout) findViewById(R.id.due_date_ll)).setVisibility(newVisibility);
                // Refreshes the date and time buttons so they show the new value at once.
                updateDueDisplay();
            }
        });

        ((CheckBox) findViewById(R.id.rmd_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int newVisibility;
                if (isChecked) {
                    newVisibility = View.VISIBLE;
                    // Same rounding as the due box. Unchecking sets -1, which loadNote later reads
                    // as "no reminder" because only values above -1 turn the box on.
                    if (reminderTime < 36000L) {
                        reminderTime = (System.currentTimeMillis() / (5 * DateUtils.MINUTE_IN_MILLIS))
                                * 5 * DateUtils.MINUTE_IN_MILLIS;
                    }

                } else {
                    newVisibility = View.GONE;
                    reminderTime = -1;
                }
                ((LinearLayout) findViewById(R.id.rmd_date_ll)).setVisibility(newVisibility);
                updateReminderDisplay();

            }
        });

        findViewById(R.id.ico_hrsep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText et = ((EditText) findViewById(R.id.descr_etv));
                // Appends a separator line on its own line in the description.
                et.append("\n" + "------" + "\n");
            }
        });

        findViewById(R.id.ico_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps through 1, 1.5, 2, 2.5 and 3, then back to 1. The size is set in pixels as
                // the multiplier times the options text size, so each step scales from the base
                // size rather than from the current size.
                if (textZoom < 3.0f)
                    textZoom = textZoom + 0.5f;
                else
                    textZoom = 1.0F;

                EditText et = ((EditText) findViewById(R.id.descr_etv));
                et.setTextSize(TypedValue.COMPLEX_UNIT_PX, textZoom *
                        getResources().getDimensionPixelSize(R.dimen.app_options_textSize)
                );

            }
        });

        findViewById(R.id.add_item_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AddItemDialog.showAddItemDialog(hostActivity, addItemCallback);

            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // saveNote finishes the activity only when every check passes. A failed check
                // shows a message and leaves the form open.
                saveNote();

            }
        });

        if (noteId != -1)
            ((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The "?" is the dialog text; deleteCallback does the work once the user
                    // confirms.
                    ConfirmDeleteDialog.showConfirmDelete(v, "?", deleteCallback, false);

                }
            });

        appInitializer = new AppInitializer();
        appInitializer.initialize(hostActivity);

        // for adding items to table - photos etc. ---------
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Rows fill the holder width, with a top gap and the same left indent used for labels and
        // icons.
        rowParams.topMargin = hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        rowParams.bottomMargin = 1;
        rowParams.leftMargin = hostActivity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);
        rowParams.rightMargin = 1;
        rowParams.gravity = Gravity.CENTER_VERTICAL;

        labelParams =

                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        labelParams.topMargin = 0;
        labelParams.bottomMargin = 0;
        labelParams.leftMargin = hostActivity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);

        labelParams.rightMargin = 0;
        labelParams.gravity = Gravity.CENTER_VERTICAL;

        // Icons use the table-header icon width and three quarters of its height.
        iconParams =

                new LinearLayout.LayoutParams((int) (hostActivity.getResources().getDimensionPixelSize(R.dimen.tblHdr_ico_w) * 1.00),
                        (int) (hostActivity.getResources().getDimensionPixelSize(R.dimen.tblHdr_ico_h) * 0.75));

        iconParams.topMargin = hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
        iconParams.bottomMargin = hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
        iconParams.leftMargin = hostActivity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);
        iconParams.rightMargin = 0;
        iconParams.gravity = Gravity.CENTER_VERTICAL;

        // loadNote runs last, after the listeners are attached. Its setChecked calls on the due
        // and reminder boxes therefore fire those listeners when the state changes.
        loadNote();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // saveNote sets noteId when it inserts a note, so this branch only clears what an unsaved
        // new note left behind.
        if (noteId == -1) {

            AudioFileStore fileStore = new AudioFileStore();
            Uri mediaUri = fileStore.getFolderUri(hostActivity);

            if (mediaUri != null && !mediaUri.getPath().isEmpty()) {
                DocumentFile dInfo = DocumentFile.fromTreeUri(hostActivity, mediaUri);
                // The folder named -1 under the media tree holds files made for an unsaved note.
                // saveNote renames it to the new id, so it is still found here only when the note
                // was never saved.
                dInfo = dInfo.exists() ? dInfo.findFile("-1") : null;
                if (dInfo != null && dInfo.exists()) {
                    dInfo.delete();
                }
            }

        }
        // Rows still keyed to -1 belong to no note. They are removed from all six item tables
        // whether or not this instance created them.
        CuPhotoDao.deleteByCuIdWithFiles(-1, hostActivity, database);
        AudioNoteDao.deleteByNoteId(-1, hostActivity, database);
        LocationDb.deleteByNoteId(-1, hostActivity, database);
        ColorDao.deleteColorsForNote(-1, hostActivity, database);
        LocationBackup.deleteByNoteId(-1, hostActivity, database);
        PhotoBackup.deleteByNoteId(-1, hostActivity, database);

        // The worker is stopped before the database closes, because each tick reads timer rows
        // through it.
        stopTimerThread();
        ((RelativeLayout) hostActivity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
        if (database != null)
            database.close();

        if (adView != null)
            adView.destroy();


    }

    /**
     * Clears the shared flag and interrupts the worker to cut its one-second sleep short. It then
     * polls every 20 ms, for up to 2000 ms, for the thread to end. After that it drops the
     * reference whether or not the thread has finished, so startTimer will create a new one next
     * time.
     */
    private void stopTimerThread() {

        timerRunning = false;
        if (timerThread == null) {
            return;
        }
        timerThread.interrupt();
        long timeStartMsec = System.currentTimeMillis();
        while (timerThread != null && timerThread.isAlive()) {
            if (System.currentTimeMillis() - timeStartMsec < 2000)
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            else break;

        }

        timerThread = null;
    }

    @Override
    protected void onPause() {
        // The banner is paused and resumed with the activity. adView stays null when ads are
        // hidden, so both calls are skipped then.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }


        // Hides the progress overlay on every resume; an exception from finding or casting the
        // view is ignored.
        try {
            ((RelativeLayout) hostActivity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        buildLocationRows();

    }


    @Override
    protected void onStart() {
        // All six lists are rebuilt each time the activity becomes visible, so items added or
        // changed in the editors started from here appear in the lists.
        super.onStart();

        // populate photo rows
        buildPhotoRows();
        buildAudioRows();

        buildLocationRows();

        buildColorRows();

        buildTimerRows();

        buildTextScanRows();
    }

    /**
     * Validates the form, writes the note and finishes with RESULT_OK. The title must be
     * non-empty. Tasks also need a group, and a checked reminder must be neither in the past nor
     * after a set due time.
     */
    private void saveNote() {
        ContentValues values = new ContentValues();

        // Title and description are stored trimmed.
        values.put(hostActivity.getString(R.string.tc_note_title), ((EditText) findViewById(R.id.title_etv)).getText().toString().trim());
        values.put(hostActivity.getString(R.string.tc_note_desc), ((EditText) findViewById(R.id.descr_etv)).getText().toString().trim());

        String t = ((EditText) findViewById(R.id.title_etv)).getText().toString();
        if (t == null || t.isEmpty()) {
            ThemeUtils.showMessage(hostActivity, getString(R.string.text_Title).replace(":", " !"));
            return;
        }

        if (editMode == TASK_MODE) {
            if (groupId == -1) {
                ((Button) findViewById(R.id.grp_btn)).setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textOrangeColor));

                ThemeUtils.showMessage(hostActivity, getString(R.string.text_Group).replace(":", " !"));
                return;
            } else
                values.put(hostActivity.getString(R.string.tc_note_grpId), groupId);
            values.put(hostActivity.getString(R.string.tc_note_due_ts), dueTime);

            CheckBox cb = (CheckBox) findViewById(R.id.rmd_cb);
            if (cb.isChecked()) {
                // Both rejection cases turn the two reminder buttons orange; updateReminderDisplay
                // sets them back to white on the next change.
                if (reminderTime < System.currentTimeMillis()) {
                    ((Button) findViewById(R.id.rmd_date_btn)).setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textOrangeColor));
                    ((Button) findViewById(R.id.rmd_time_btn)).setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textOrangeColor));
                    ThemeUtils.showMessage(hostActivity, getString(R.string.text_date).replace(":", " !"));
                    return;

                } else if (reminderTime > dueTime && dueTime != -1 * 9999) {

                    ((Button) findViewById(R.id.rmd_date_btn)).setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textOrangeColor));
                    ((Button) findViewById(R.id.rmd_time_btn)).setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textOrangeColor));
                    ThemeUtils.showMessage(hostActivity, getString(R.string.text_date).replace(":", " !"));
                    return;
                }
            }
            values.put(hostActivity.getString(R.string.tc_note_rmd_ts), reminderTime);
            if (dueTime == -1 * 9999) {

                if (noteId == -1 ||
                        NoteDao.getNoteValues(noteId, hostActivity, database)
                                .getAsInteger(hostActivity.getString(R.string.tc_note_due_ts)) != (-1 * 9999)
                ) {
                    int todoListPos = NoteDao.getMaxTodoListPos(hostActivity, database);
                    values.put(hostActivity.getString(R.string.tc_todo_list_pos), todoListPos + 1);
                }

            } else
                values.put(hostActivity.getString(R.string.tc_todo_list_pos), 0);

        }

        // The "RM" dispatch runs before the note row changes and the "ST" dispatch after it, so
        // the two calls bracket the write.
        ReminderService.dispatchAlarmAction(hostActivity, "RM", "");

        // An existing note is updated in place, in the group now picked. A new note is inserted
        // only when a group is set.
        values.put(hostActivity.getString(R.string.tc_note_grpId), groupId);
        if (noteId != -1)
            NoteDao.updateNote(noteId, values, hostActivity, database);
        else if (groupId != -1) {
            // noteId takes the new row id here, which also stops onDestroy from deleting the media
            // folder. The six item stores are then called with the new id; they are the same six
            // that onDestroy clears for -1.
            long nId = noteId = NoteDao.insertNote(values, this, database);

            CuPhotoDao.attachOrphans(nId, hostActivity, database);
            AudioNoteDao.attachOrphans(nId, hostActivity, database);
            LocationDb.attachOrphans(nId, hostActivity, database);
            ColorDao.adoptOrphanColors(nId, hostActivity, database);
            LocationBackup.attachOrphans(nId, hostActivity, database);
            PhotoBackup.attachOrphans(nId, hostActivity, database);

            // rename -1 folder in ANDROID/media to new nId
            AudioFileStore fileStore = new AudioFileStore();
            Uri mediaUri = fileStore.getFolderUri(hostActivity);

            // If the media tree exists and holds a folder named -1, that folder is renamed to the
            // new id so its files follow the note.
            if (mediaUri != null && !mediaUri.getPath().isEmpty()) {
                DocumentFile dInfo = DocumentFile.fromTreeUri(hostActivity, mediaUri);
                if (dInfo.exists()) {
                    dInfo = dInfo.findFile("-1");
                    if (dInfo != null && dInfo.exists()) {
                        dInfo.renameTo("" + nId);
                    }
                }
            }
        }

        ReminderService.dispatchAlarmAction(hostActivity, "ST", "");

        // When a reminder is set and the app is still under battery optimization, the user is
        // asked to lift it, and the method returns without finishing. The note is already written
        // at that point, so the form stays open on a saved note, and pressing OK again takes the
        // update path.
        if (editMode == TASK_MODE) {

            CheckBox cb = (CheckBox) findViewById(R.id.rmd_cb);
            if (cb.isChecked()) {

                final WakeLockHelper helper = new WakeLockHelper();
                if (!helper.isIgnoringBatteryOptimizations(hostActivity)) {
                    ThemeUtils.showConfirmDialog(hostActivity,
                            hostActivity.getString(R.string.text_batteryOptimiserOFFrequired), null,
                            new Callback() {
                                @Override
                                public boolean handleMessage(Message resultMessage) {

                                    helper.requestDisableBatteryOptimization(hostActivity);
                                    return false;
                                }
                            });
                    return;
                }

            }
        }

        setResult(Activity.RESULT_OK);
        finish();

    }

    /**
     * Runs once, at the end of onCreate, so the stored values go into the screen once. Picks and
     * typing made later survive the restarts that come back from pickers and item screens.
     */
    private void loadNote() {

        ((LinearLayout) findViewById(R.id.rmd_date_ll)).setVisibility(View.GONE);
        ((CheckBox) findViewById(R.id.rmd_cb)).setChecked(false);

        ContentValues measGroupValues = MeasRepository.getGroupValues(groupId, hostActivity, database);

        ContentValues noteValues = NoteDao.getNoteValues(noteId, hostActivity, database);
        // A missing or empty row, as for a new note with id -1, leaves the fields blank and hides
        // both date blocks.
        if (noteValues != null && noteValues.size() > 0) {

            final String titleText = noteValues.getAsString(hostActivity.getString(R.string.tc_note_title)),
                    descText = noteValues.getAsString(hostActivity.getString(R.string.tc_note_desc));
            // Title and description are applied through uiHandler, so they are set on a later
            // main-thread turn, after onCreate has returned.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    ((EditText) findViewById(R.id.title_etv)).setText(titleText);
                    ((EditText) findViewById(R.id.descr_etv)).setText(descText);
                }
            });

            if (editMode == TASK_MODE) {
                // dueTime is assigned before the box is checked. The due checkbox listener then
                // finds a real time and does not replace it with a rounded "now".
                dueTime = noteValues.getAsLong(hostActivity.getString(R.string.tc_note_due_ts));

                long dueTs = noteValues.getAsLong(hostActivity.getString(R.string.tc_note_due_ts));
                LinearLayout ll = (LinearLayout) findViewById(R.id.due_date_ll);

                // A stored -1 * 9999 means no due time, so the block stays hidden and the box
                // unchecked.
                if (dueTs != -1 * 9999) {
                    ll.setVisibility(View.VISIBLE);
                    ((CheckBox) findViewById(R.id.due_cb)).setChecked(true);
                } else {
                    ll.setVisibility(View.GONE);
                    ((CheckBox) findViewById(R.id.due_cb)).setChecked(false);
                }

                long rmdTs = noteValues.getAsLong(hostActivity.getString(R.string.tc_note_rmd_ts));
                LinearLayout ll2 = (LinearLayout) findViewById(R.id.rmd_date_ll);


                // Only a stored reminder above -1 counts as set. reminderTime is assigned before
                // setChecked, for the same reason as dueTime above.
                if (rmdTs > -1) {
                    ll2.setVisibility(View.VISIBLE);
                    reminderTime = noteValues.getAsLong(hostActivity.getString(R.string.tc_note_rmd_ts));
                    ((CheckBox) findViewById(R.id.rmd_cb)).setChecked(true);
                } else {
                    ll2.setVisibility(View.GONE);
                    ((CheckBox) findViewById(R.id.rmd_cb)).setChecked(false);
                }
            }


        } else {

            ((LinearLayout) findViewById(R.id.due_date_ll)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.rmd_date_ll)).setVisibility(View.GONE);

        }

        // The group name replaces the button text only when the button already shows non-empty
        // text.
        if (groupId != -1) {
            CharSequence groupBtnText = ((Button) findViewById(R.id.grp_btn)).getText();
            if (groupBtnText.toString().trim().length() > 0) {
                measGroupValues = MeasRepository.getGroupValues(groupId, hostActivity, database);
                if (measGroupValues != null) {
                    ((Button) findViewById(R.id.grp_btn))
                            .setText(measGroupValues.getAsString(hostActivity
                                    .getString(R.string.tc_notegrp_name)));
                }
            }

        }

        // Both displays are refreshed for the values just loaded, including the no-value markers.
        updateDueDisplay();
        updateReminderDisplay();
    }

    /**
     * Rebuilds the audio list synchronously. It clears the list and hides it when the note has no
     * audio rows; otherwise it adds one row per record with a microphone icon tagged by the record
     * id and the record title. Tapping a row opens the player for that record under the audio
     * request code, and that result rebuilds this list.
     */
    private void buildAudioRows() {

        ArrayList<ColorRecord> vals = AudioNoteDao.loadRows(noteId, hostActivity, database);

        final LinearLayout holder = ((LinearLayout) findViewById(R.id.audio_rows_ll));
        holder.removeAllViews();

        if (vals == null || vals.size() == 0) {

            holder.setVisibility(View.GONE);
            return;
        }

        LinearLayout tRow;

        for (final ColorRecord row : vals) {

            tRow = new LinearLayout(hostActivity);

            tRow.setOrientation(LinearLayout.HORIZONTAL);
            tRow.setBackgroundResource(R.drawable.td_row_selector);
            // TaggedImageView keeps the record id on the icon; refreshTimers reads it back from
            // timer rows.
            ImageView iconImage = new TaggedImageView(hostActivity, row.getId());
            iconImage.setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_microphone));

            iconImage.setClickable(false);
            tRow.addView(iconImage, iconParams);

            TextView label = new TextView(hostActivity);

            ThemeUtils.applyTextStyle(hostActivity, label, R.style.dataForm_labelStyle);
            label.setSingleLine();
            label.setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textWhiteColor));
            label.setText(row.getValues().getAsString(hostActivity.getString(R.string.tc_note2audio_title)));

            label.setClickable(false);
            label.setMinEms(10);

            label.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 1,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 1);

            tRow.addView(label, labelParams);

            holder.addView(tRow, rowParams);
            tRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check the media folder is set
                    Intent intent;
                    AudioFileStore fileStore = new AudioFileStore();
                    Uri mediaUri = fileStore.getFolderUri(hostActivity);
                    // With no media folder set, a confirm dialog offers folder selection instead
                    // of opening the player.
                    if (mediaUri == null || mediaUri.getPath().isEmpty()) {

                        ThemeUtils.showConfirmDialog(hostActivity,
                                getString(R.string.text_AppMdiaDirNotSet),
                                getString(R.string.text_SelectMdiaFilesDir),
                                new Callback() {
                                    @Override
                                    public boolean handleMessage(Message sMessage) {
                                        AudioFileStore dirStore = new AudioFileStore();
                                        dirStore.requestFolderSelection(hostActivity);
                                        return true;
                                    }
                                });

                        return;
                    }

                    intent = new Intent(hostActivity, AudioPreviewAct2.class);
                    intent.putExtra("pi", noteId);
                    intent.putExtra("ai", row.getId());
                    startActivityForResult(intent,
                            getResources().getInteger(R.integer.AUDIO_REQUEST_ACTIVITY_ID));


                }
            });
            holder.invalidate();
            holder.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Uses the same row layout as the audio list, but every view change goes through uiHandler.
     * The clear is posted first, then each addView, then the visibility change, and the handler
     * runs them in that order. Tapping a row opens the color viewer for that record under the
     * color request code, whose result rebuilds this list.
     */
    private void buildColorRows() {

        ArrayList<ColorRecord> vals = ColorDao.getColorsForNote(noteId, hostActivity, database);

        final LinearLayout holder = (LinearLayout) findViewById(R.id.color_rows_ll);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                holder.removeAllViews();
            }
        });

        if (vals == null || vals.size() == 0) {
            final Runnable holderRun = new Runnable() {
                @Override
                public void run() {

                    holder.setVisibility(View.GONE);
                }
            };

            uiHandler.post(holderRun);
            return;
        }

        for (final ColorRecord row : vals) {

            final LinearLayout tRow = new LinearLayout(hostActivity);
            tRow.setOrientation(LinearLayout.HORIZONTAL);
            tRow.setBackgroundResource(R.drawable.td_row_selector);
            ImageView iconImage = new TaggedImageView(hostActivity, row.getId());
            iconImage.setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_prt_html));

            iconImage.setClickable(false);
            tRow.addView(iconImage, iconParams);

            TextView label = new TextView(hostActivity);
            ThemeUtils.applyTextStyle(hostActivity, label, R.style.dataForm_labelStyle);
            label.setSingleLine();
            label.setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textWhiteColor));
            label.setText(row.getValues().getAsString(hostActivity.getString(R.string.tc_color_name)));

            label.setClickable(false);
            label.setMinEms(10);

            label.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 1,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 1);
            tRow.addView(label, labelParams);
            final Runnable holderRun = new Runnable() {
                @Override
                public void run() {

                    holder.addView(tRow, rowParams);
                }
            };

            uiHandler.post(holderRun);

            tRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(hostActivity, ColorViewerAct.class);
                    intent.putExtra("pi", noteId);
                    intent.putExtra("ci", row.getId());
                    startActivityForResult(intent,
                            getResources().getInteger(R.integer.EDIT_COLOR_ACT_ID));
                }
            });
        }
        final Runnable holderRun = new Runnable() {
            @Override
            public void run() {

                holder.setVisibility(View.VISIBLE);
                holder.invalidate();
            }
        };

        uiHandler.post(holderRun);
    }

    /**
     * Clears and rebuilds synchronously. Both onStart and onResume call it, and the
     * clear keeps rows from doubling.
     */
    private void buildLocationRows() {

        ArrayList<ColorRecord> vals = LocationDb.loadRows(noteId, hostActivity, database);

        final LinearLayout holder = (LinearLayout) findViewById(R.id.loc_rows_ll);
        holder.removeAllViews();

        if (vals == null || vals.size() == 0) {

            holder.setVisibility(View.GONE);
            return;
        }

        LinearLayout tRow;

        final LinearLayout.LayoutParams p_r =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        for (final ColorRecord row : vals) {

            tRow = new LinearLayout(hostActivity);
            tRow.setLayoutParams(p_r);
            tRow.setOrientation(LinearLayout.HORIZONTAL);
            tRow.setBackgroundResource(R.drawable.td_row_selector);
            ImageView iconImage = new TaggedImageView(hostActivity, row.getId());
            iconImage.setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_location_green));

            iconImage.setClickable(false);
            tRow.addView(iconImage, iconParams);

            TextView label = new TextView(hostActivity);

            ThemeUtils.applyTextStyle(hostActivity, label, R.style.dataForm_labelStyle);
            label.setSingleLine();
            label.setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textWhiteColor));
            label.setText(row.getValues().getAsString(hostActivity.getString(R.string.tc_poi_name)));

            label.setClickable(false);
            label.setMinEms(10);

            label.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 1,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 1);

            tRow.addView(label, labelParams);

            holder.addView(tRow, rowParams);

            tRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(hostActivity, MapOsmViewEditLocAct.class);
                    intent.putExtra("pi", noteId);
                    intent.putExtra("li", row.getId());
                    // Passes "md" 2 with the record id, where addItemCallback passes 1 with -1.
                    intent.putExtra("md", 2);
                    startActivityForResult(intent,
                            getResources().getInteger(R.integer.EDIT_LOCATION_ACT_ID));


                }
            });

            holder.invalidate();
            holder.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posts its view changes through uiHandler, as buildColorRows does. The first load decides
     * only whether the list is empty; the rows are built from a second load for the same note.
     */
    private void buildPhotoRows() {

        ArrayList<ColorRecord> vals = CuPhotoDao.loadRows(noteId, hostActivity, database);

        final LinearLayout holder = (LinearLayout) findViewById(R.id.photo_list_ll);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                holder.removeAllViews();
            }
        });

        if (vals == null || vals.size() == 0) {

            final Runnable holderRun = new Runnable() {
                @Override
                public void run() {

                    holder.setVisibility(View.GONE);
                }
            };

            uiHandler.post(holderRun);
            return;
        }

        ArrayList<ColorRecord> dbPhotos = CuPhotoDao.loadRows(noteId, hostActivity, database);

        for (final ColorRecord row : dbPhotos) {

            final LinearLayout tRow = new LinearLayout(hostActivity);

            tRow.setOrientation(LinearLayout.HORIZONTAL);
            tRow.setBackgroundResource(R.drawable.td_row_selector);

            ImageView iconImage = new TaggedImageView(hostActivity, row.getId());
            iconImage.setImageResource(R.drawable.ic_camera);

            iconImage.setClickable(false);
            tRow.addView(iconImage, iconParams);

            TextView label = new TextView(hostActivity);

            ThemeUtils.applyTextStyle(hostActivity, label, R.style.dataForm_labelStyle);
            label.setSingleLine();
            label.setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textWhiteColor));
            label.setText(row.getValues().getAsString(hostActivity.getString(R.string.tc_cuphoto_title)));

            label.setClickable(false);
            label.setMinEms(10);

            label.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 1,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 1);

            tRow.addView(label, labelParams);

            final Runnable holderRun = new Runnable() {
                @Override
                public void run() {

                    holder.addView(tRow, rowParams);
                }
            };

            uiHandler.post(holderRun);

            tRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AudioFileStore fileStore = new AudioFileStore();
                    Uri mediaUri = fileStore.getFolderUri(hostActivity);
                    if (mediaUri == null || mediaUri.getPath().isEmpty()) {

                        ThemeUtils.showConfirmDialog(hostActivity,
                                getString(R.string.text_AppMdiaDirNotSet),
                                getString(R.string.text_SelectMdiaFilesDir),
                                new Callback() {
                                    @Override
                                    public boolean handleMessage(Message sMessage) {
                                        AudioFileStore dirStore = new AudioFileStore();
                                        dirStore.requestFolderSelection(hostActivity);

                                        return true;
                                    }
                                });


                        return;
                    }

                    // The note id and photo id go to the dialog and come back to itemClickCallback
                    // as msg.obj, where "rcpi" is read.
                    ContentValues tmpVals = new ContentValues();
                    tmpVals.put("pni", noteId);
                    tmpVals.put("rcpi", row.getId());

                    long cuPhotoId = row.getId();
                    // Whether dimension data exists for the photo is passed to the dialog along
                    // with the ids.
                    boolean photoHasDims = PhotoDimensDao.exists(cuPhotoId, hostActivity, database);

                    PhotoCategoryDialog.showPhotoCategoryDialog(hostActivity, itemClickCallback, tmpVals
                            , photoHasDims);
                    return;


                }
            });

        }

        final Runnable holderRun = new Runnable() {
            @Override
            public void run() {

                holder.setVisibility(View.VISIBLE);
                holder.invalidate();
            }
        };

        uiHandler.post(holderRun);
    }

    /**
     * Lists stored text items, choosing each icon by its source-type column. Type 0 gets the OCR
     * icon, 1 and 2 the QR icon, and 3 the raw-text icon; any other value leaves the icon empty.
     * Tapping a row opens the text viewer with the item id and type under the OCR request code,
     * and that result rebuilds this list.
     */
    private void buildTextScanRows() {

        ArrayList<ColorRecord> vals = PhotoBackup.loadRows(noteId, hostActivity, database);

        final LinearLayout holder = (LinearLayout) findViewById(R.id.text_scan_rows_ll);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                holder.removeAllViews();
            }
        });

        if (vals == null || vals.size() == 0) {

            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    holder.setVisibility(View.GONE);
                }
            });
            return;
        }

        for (final ColorRecord row : vals) {
            final int sourceType = row.getValues().getAsInteger(getString(R.string.tc_text_src_type));

            final LinearLayout tRow = new LinearLayout(hostActivity);
            tRow.setOrientation(LinearLayout.HORIZONTAL);
            tRow.setBackgroundResource(R.drawable.td_row_selector);
            ImageView iconImage = new TaggedImageView(hostActivity, row.getId());
            // icon by text source type
            switch (sourceType) {
                case 0:
                    iconImage.setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_ocr_drawable));
                    break;

                case 1:
                    iconImage.setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_qr_code_drawable));
                    break;
                case 2:
                    iconImage.setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_qr_code_drawable));
                    break;
                case 3:
                    iconImage.setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_raw_text_drawable));
                    break;
            }

            iconImage.setClickable(false);
            tRow.addView(iconImage, iconParams);

            TextView label = new TextView(hostActivity);

            // The max of 999 ems set here, and on the timer name label, differs from the 12 that
            // refreshTimers looks for, so these labels are not touched by the per-second update.
            label.setMaxEms(999);
            ThemeUtils.applyTextStyle(hostActivity, label, R.style.dataForm_labelStyle);
            label.setSingleLine();
            label.setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textWhiteColor));
            label.setText(row.getValues().getAsString(hostActivity.getString(R.string.tc_text_name)));
            label.setClickable(false);
            label.setMinEms(4);
            label.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 1,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 1);
            tRow.addView(label, labelParams);

            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    holder.addView(tRow, rowParams);
                }
            });

            tRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(hostActivity, ActViewScanTextResult.class);
                    intent.putExtra("pi", noteId);
                    intent.putExtra("tii", row.getId());
                    intent.putExtra("st", sourceType);

                    startActivityForResult(intent, REQUEST_OCR_ACTIVITY_ID);
                }
            });

        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                holder.setVisibility(View.VISIBLE);
                holder.invalidate();
            }
        });
    }

    /**
     * Builds one row per timer, with a time label and a name label. With no timers it also stops
     * the worker; otherwise it calls startTimer at the end. startTimer does nothing while an
     * uninterrupted worker exists, so repeated rebuilds keep a single worker.
     */
    private void buildTimerRows() {

        ArrayList<ColorRecord> vals = LocationBackup.loadRows(noteId, hostActivity, database);

        final LinearLayout holder = (LinearLayout) findViewById(R.id.timer_rows_ll);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                holder.removeAllViews();
            }
        });

        if (vals == null || vals.size() == 0) {

            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    holder.setVisibility(View.GONE);
                }
            });
            stopTimerThread();
            return;
        }

        for (final ColorRecord row : vals) {
            final LinearLayout tRow = new LinearLayout(hostActivity);
            tRow.setOrientation(LinearLayout.HORIZONTAL);
            tRow.setBackgroundResource(R.drawable.td_row_selector);
            ImageView iconImage = new TaggedImageView(hostActivity, row.getId());
            iconImage.setImageResource(ThemeUtils.getAttrResourceId(hostActivity, R.attr.ic_clock2_15m_drawable));

            iconImage.setClickable(false);
            tRow.addView(iconImage, iconParams);

            // max ems 12 marks the timer label refreshed by refreshTimers()
            TextView label = new TextView(hostActivity);

            label.setMaxEms(12);
            ThemeUtils.applyTextStyle(hostActivity, label, R.style.dataForm_labelStyle);
            label.setSingleLine();
            label.setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textYellowColor));
            // Fills the label once from the stored start timestamp and accumulated duration;
            // refreshTimers updates it after that.
            formatTimer(hostActivity, label, row.getValues().getAsLong(getString(R.string.tc_rtc_start_ts)),
                    row.getValues().getAsLong(getString(R.string.tc_rtc_duration_ms)));

            label.setClickable(false);
            label.setMinEms(3);

            label.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 1,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 1);

            label.setGravity(Gravity.CENTER);

            tRow.addView(label, labelParams);


            label = new TextView(hostActivity);

            label.setMaxEms(999);
            ThemeUtils.applyTextStyle(hostActivity, label, R.style.dataForm_labelStyle);
            label.setSingleLine();
            label.setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textWhiteColor));
            label.setText(row.getValues().getAsString(hostActivity.getString(R.string.tc_rtc_name)));
            label.setClickable(false);
            label.setMinEms(4);
            label.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 1,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 1);

            tRow.addView(label, labelParams);

            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    holder.addView(tRow, rowParams);
                }
            });

            tRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(hostActivity, RTCdurationActivity.class);
                    intent.putExtra("pi", noteId);
                    intent.putExtra("ti", row.getId());

                    startActivityForResult(intent, REQUEST_RTC_ACTIVITY_ID);
                }
            });

        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                holder.setVisibility(View.VISIBLE);
                holder.invalidate();
            }
        });
        startTimer();
    }

    /**
     * Shows dueTime on the date button as day of month, short month name and year in the default
     * locale, and its time via DateFormats on the time button. It formats whatever dueTime holds,
     * markers included.
     */
    private void updateDueDisplay() {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dueTime);

        String textStr = String.format(
                Locale.getDefault(),
                "%te %tb %tY",
                cal, cal,
                cal);

        Button b = (Button) this.findViewById(R.id.date_btn);
        b.setText(textStr);

        b = (Button) this.findViewById(R.id.time_btn);
        b.setText(DateFormats.formatTime(getApplicationContext(), cal));

    }

    /**
     * Does the same as updateDueDisplay for reminderTime. It also sets both reminder buttons back
     * to white, undoing the orange that saveNote applies to a rejected reminder.
     */
    private void updateReminderDisplay() {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(reminderTime);

        ((Button) findViewById(R.id.rmd_date_btn)).setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textWhiteColor));
        ((Button) findViewById(R.id.rmd_time_btn)).setTextColor(ThemeUtils.getAttrColor(hostActivity, R.attr.textWhiteColor));

        String textStr = String.format(
                Locale.getDefault(),
                "%te %tb %tY",
                cal, cal,
                cal);

        Button b = (Button) this.findViewById(R.id.rmd_date_btn);
        b.setText(textStr);

        b = (Button) this.findViewById(R.id.rmd_time_btn);
        b.setText(DateFormats.formatTime(getApplicationContext(), cal));

    }


    /**
     * Runs on the worker thread once a second. For each row in the timer list, it takes the record
     * id from the row's TaggedImageView and reloads that timer. It then posts a formatTimer call
     * for the label whose max ems is 12. Rows without a tagged icon are skipped.
     */
    private void refreshTimers() {
        LinearLayout timerRows = (LinearLayout) findViewById(R.id.timer_rows_ll);


        for (int i = 0; i < timerRows.getChildCount(); i++) {
            if (!(timerRows.getChildAt(i) instanceof LinearLayout))
                continue;
            final LinearLayout row = (LinearLayout) timerRows.getChildAt(i);

            long recId = -1;
            for (int g = 0; g < row.getChildCount(); g++) {

                if (row.getChildAt(g) instanceof TaggedImageView) {
                    recId = ((TaggedImageView) row.getChildAt(g)).id;
                    break;
                }
            }

            if (recId == -1)
                continue;

            for (int j = 0; j < row.getChildCount(); j++) {

                if (!(row.getChildAt(j) instanceof TextView))
                    continue;


                if (((TextView) row.getChildAt(j)).getMaxEms() == 12) {
                    // Reloading on each tick picks up changes made in the timer editor; a missing
                    // record leaves the label as it is.
                    ContentValues values = LocationBackup.loadValues(recId, hostActivity, database);
                    if (values == null || values.size() == 0) {
                        continue;
                    }

                    final long startTs, tDiff;
                    startTs = values.getAsLong(getString(R.string.tc_rtc_start_ts));
                    tDiff = values.getAsLong(getString(R.string.tc_rtc_duration_ms));

                    // A final copy of the loop index, for the posted runnable to read.
                    final int pos = j;
                    timerHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            formatTimer(hostActivity, (TextView) row.getChildAt(pos), startTs, tDiff);
                        }
                    });
                }
            }

        }

    }

    /**
     * A running timer (startTs above 0) adds the time since startTs to the stored duration. Days
     * appear only when there is at least one, and hours only when above zero or when days were
     * shown. Minutes are padded to two characters with a space, seconds with a zero. For example,
     * 3,725,000 ms gives days 0, hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5, so the
     * text is "1 :  2 : 05".
     */
    private void formatTimer(Activity hostActivity, TextView labelView, long startTs, long tDiff) {

        if (startTs > 0)
            tDiff = tDiff + (System.currentTimeMillis() - startTs);
        String timerStr = "";

        // With days, 90,000,000 ms gives 1 day, 25 % 24 = 1 hour, 1500 % 60 = 0 minutes and 0
        // seconds, so the text is "1 : 1 :  0 : 00".
        int days = (int) (tDiff / DateUtils.DAY_IN_MILLIS);
        if (days > 0)
            timerStr = "" + days + " : ";

        int hours = (int) (tDiff / DateUtils.HOUR_IN_MILLIS);
        if (timerStr.isEmpty()) {
            if (hours > 0)
                timerStr = timerStr + String.format("%d", hours % 24) + " : ";

        } else
            timerStr = timerStr + String.format("%d", hours % 24) + " : ";

        int minutes = (int) (tDiff / DateUtils.MINUTE_IN_MILLIS);
        timerStr = timerStr + String.format("%2d", minutes % 60) + " : ";

        int seconds = (int) (tDiff / DateUtils.SECOND_IN_MILLIS);
        timerStr = timerStr + String.format("%02d", seconds % 60);

        // A timer that was never started and has no stored time shows "- : -".
        labelView.setText(startTs == 0 && tDiff == 0 ? "- : -" : timerStr);
        labelView.setVisibility(View.VISIBLE);
        // Running timers get the rtc_timer_anim_fo animation; stopped ones have any animation
        // cleared.
        if (startTs > 0) {
            Animation fadeOut =
                    AnimationUtils.loadAnimation(hostActivity,
                            R.anim.rtc_timer_anim_fo);
            labelView.startAnimation(fadeOut);
        } else
            labelView.clearAnimation();

        // Without the ad-free state, a running timer past 5 minutes shows the purchase message at
        // normal scale instead of the time. Every other label is drawn at 1.3 times its size.
        if (!AdsPolicy.isAdFree(hostActivity) &&
                startTs > 0 && tDiff > (5 * DateUtils.MINUTE_IN_MILLIS)) {

            labelView.clearAnimation();
            labelView.setScaleX(1f);
            labelView.setScaleY(1f);

            labelView.setText(hostActivity.getString(R.string.text_PurchaseRenewalRquiredEx));

        } else {
            labelView.setScaleX(1.3f);
            labelView.setScaleY(1.3f);
        }

    }

    /**
     * The worker loop calls refreshTimers and then sleeps for one second, for as long as the
     * static flag stays set. stopTimerThread clears the flag and interrupts the sleep, so the loop
     * ends at its next check.
     */
    private void startTimer() {

        if (timerThread != null && !timerThread.isInterrupted())
            return;

        timerRunning = true;
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (EditMeasActivity.timerRunning) {
                    refreshTimers();
                    try {
                        Thread.sleep(DateUtils.SECOND_IN_MILLIS);
                    } catch (Exception e) {
                    }
                }
            }
        });

        timerThread.start();


    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent) {
        // Every result first hides the progress overlay and is then routed by request code.
        super.onActivityResult(requestCode, resultCode, intent);
        ((RelativeLayout) hostActivity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);


        // The folder chooser's result is passed to AudioFileStore, which stores the chosen folder.
        if (requestCode == REQUEST_DIRSEL_ACTIVITY_ID) {

            AudioFileStore fileStore = new AudioFileStore();
            fileStore.saveSelectedFolder(hostActivity, intent);

            return;
        } else if (
                requestCode == getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID) ||
                        requestCode == REQUEST_PHOTOVIEWER_ACTIVITY_ID ||
                        requestCode == REQUEST_DRAWBOARD_ACTIVITY_ID) {
            // For the camera, photo viewer and drawing board, any result other than RESULT_OK
            // clears the camera fields and stops here, so the photo list is not rebuilt.
            if (resultCode != RESULT_OK) {
                cameraFilePath = null;
                cameraUri = null;

                return;
            }
        }

        // Check which request we're responding to
        if (requestCode == getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID)) {

            try {
                PhotoFileManager fileManager = new PhotoFileManager(hostActivity, database);
                // Imports the photo file for the current note and revokes the URI grants. An
                // exception from either step is ignored, and the camera fields are cleared in
                // every case.
                fileManager.importPhoto(noteId, cameraFilePath, 1);

                hostActivity.getApplicationContext().revokeUriPermission(
                        cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } catch (Exception ex) {
            }

            cameraFilePath = null;
            cameraUri = null;

            return;
        } else if (requestCode == REQUEST_PHOTOVIEWER_ACTIVITY_ID ||
                requestCode == REQUEST_DRAWBOARD_ACTIVITY_ID
        ) {

            buildPhotoRows();

            return;
        } else if (requestCode ==
                getResources().getInteger(R.integer.AUDIO_REQUEST_ACTIVITY_ID)
        ) {

            buildAudioRows();

            return;
        } else if (requestCode == REQUEST_TIMEPICKER_ACTIVITY_ID) {

            if (intent == null)
                return;

            if (!intent.hasExtra("svi") ||
                    !intent.hasExtra("h") ||
                    !intent.hasExtra("m"))
                return;

            Calendar cal = Calendar.getInstance();
            // Only hour and minute change; the date part of dueTime or reminderTime stays as it
            // was. An unknown "svi" changes nothing.
            if (intent.getIntExtra("svi", -1) == R.id.time_btn) {
                cal.setTimeInMillis(dueTime);
                cal.set(Calendar.HOUR_OF_DAY, intent.getIntExtra("h", 0));
                cal.set(Calendar.MINUTE, intent.getIntExtra("m", 0));
                dueTime = cal.getTimeInMillis();
                updateDueDisplay();
            } else if (intent.getIntExtra("svi", -1) == R.id.rmd_time_btn) {
                cal.setTimeInMillis(reminderTime);
                cal.set(Calendar.HOUR_OF_DAY, intent.getIntExtra("h", 0));
                cal.set(Calendar.MINUTE, intent.getIntExtra("m", 0));
                reminderTime = cal.getTimeInMillis();
                updateReminderDisplay();
            } else {

                return;
            }

            return;
        } else if (requestCode == REQUEST_DATEPICKER_ACTIVITY_ID) {

            if (intent == null)
                return;

            if (!intent.hasExtra("svi") ||
                    !intent.hasExtra("y") ||
                    !intent.hasExtra("m") ||
                    !intent.hasExtra("d"))
                return;
            // Years outside 1971 to 2100 are ignored, leaving the stored time unchanged.
            if (intent.getExtras().getInt("y") < 1971 || intent.getExtras().getInt("y") > 2100)
                return;

            Calendar cal = Calendar.getInstance();
            // Year, month and day change while the time of day stays. The month is written back
            // zero-based, as it was read at launch.
            if (intent.getIntExtra("svi", -1) == R.id.date_btn) {
                cal.setTimeInMillis(dueTime);
                cal.set(Calendar.YEAR, intent.getIntExtra("y", 2000));
                cal.set(Calendar.MONTH, intent.getIntExtra("m", 1));
                cal.set(Calendar.DAY_OF_MONTH, intent.getIntExtra("d", 1));
                dueTime = cal.getTimeInMillis();
                updateDueDisplay();
            } else if (intent.getIntExtra("svi", -1) == R.id.rmd_date_btn) {

                cal.setTimeInMillis(reminderTime);
                cal.set(Calendar.YEAR, intent.getIntExtra("y", 2000));
                cal.set(Calendar.MONTH, intent.getIntExtra("m", 1));
                cal.set(Calendar.DAY_OF_MONTH, intent.getIntExtra("d", 1));
                reminderTime = cal.getTimeInMillis();
                updateReminderDisplay();
            } else {

                return;
            }


            return;
        } else if (requestCode == getResources().getInteger(R.integer.EDIT_COLOR_ACT_ID)) {
            buildColorRows();
            return;

        } else if (requestCode == REQUEST_RTC_ACTIVITY_ID) {
            buildTimerRows();
            return;
        } else if (requestCode == REQUEST_OCR_ACTIVITY_ID || requestCode == REQUEST_QR_ACTIVITY_ID ||
                requestCode == REQUEST_TEXT_ACTIVITY_ID) {
            buildTextScanRows();
            return;
        }


    }


}
