/*
 * Shows one text note, either text handed over by the scanner or a stored note loaded through
 * PhotoBackup, and lets the user view, edit, save, delete or export it. onCreate reads the extras
 * and any stored values into the title and content fields, and onStart then switches the screen
 * between read-only view and edit mode according to editMode. saveNote writes the fields back
 * through PhotoBackup, inserting or updating depending on noteId. exportText writes the content as
 * a .txt file into a user-chosen folder and asks for a folder first when none is available. The ad
 * view and the database helper follow the activity lifecycle.
 */
package gmin.app.notepad.free.cam;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdView;

import gmin.app.notepad.free.R;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;


import app.backup2.ConfirmDeleteDialog;
import app.backup2.AdConsentHelper;
import app.backup2.ThemeUtils;
import app.backup2.PhotoBackup;
import app.backup2.NotepadDbHelper;
import app.backup2.AppInitializer;
import app.backup2.AdsPolicy;

import app.storage.AudioFileStore;

public class ActViewScanTextResult extends Activity {
    /**
     * Alias of this activity, used inside the listeners and for the helper calls.
     */
    Activity activity = this;

    private AdView adView;
    private AppInitializer adsManager;

    private NotepadDbHelper noteHelper;
    /**
     * Taken from the "tii" extra; -1 means an unsaved note, which gets no delete button and is
     * inserted rather than updated on save.
     */
    private long noteId = -1;
    private long parentNoteId = -1;
    /**
     * Taken from the "st" extra, or from the stored type when that is -1; it drives the header
     * text in onStart and is saved with the note.
     */
    private int sourceType = -1;
    /**
     * Content font multiplier, which the zoom icon cycles through 1, 1.5, 2, 2.5, 3 and back to 1.
     */
    private float textZoom = 1.0f;
    /**
     * Taken from the "edm" extra; false opens the note read-only, and the edit button switches it
     * to true.
     */
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity); // must go first... before setContentView
        // requestWindowFeature must run before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.act_scan_text_result);

        // Without an intent the screen keeps its layout defaults and no listeners are set.
        if (null == getIntent()) {
            return;
        }

        noteId = getIntent().getLongExtra("tii", -1);
        parentNoteId = getIntent().getLongExtra("pi", -1);
        sourceType = getIntent().getIntExtra("st", -1);
        editMode = getIntent().getBooleanExtra("edm", false);
        View deleteBtn = findViewById(R.id.delete_btn);
        // Only a stored note can be deleted, and the confirm dialog reports back through
        // deleteCallback.
        if (noteId == -1) {
            deleteBtn.setVisibility(View.GONE);
        } else {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ConfirmDeleteDialog.showConfirmDelete(v, "?", deleteCallback, false);
                }
            });
        }

        // "ct" from the scanner fills the content first; "stxt" and stored values below can
        // replace it.
        if (getIntent().hasExtra("ct")) {
            ((TextView) findViewById(R.id.content_etv)).setText(getIntent().getStringExtra("ct"));
        }

        // Ads load only when AdsPolicy does not report the ad-free state; otherwise the ad view is
        // hidden.
        if (!AdsPolicy.isAdFree(activity)) {
            AdConsentHelper adConsentHelper = new AdConsentHelper();
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adConsentHelper.createAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        noteHelper = new NotepadDbHelper(getApplicationContext());

        findViewById(R.id.ico_dt_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the current date and time, in the device's formats and separated by two
                // spaces, to the title.
                final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText) findViewById(R.id.title_etv)).append(dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()));
            }
        });

        ImageButton okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveNote(v);

            }
        });

        ImageButton exportBtn = findViewById(R.id.export_btn);
        exportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                exportText(true);

            }
        });

        View zoomView = findViewById(R.id.ico_zoom_in);
        zoomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 2.5 the test 2.5 < 3 raises it to 3, and since 3 is not below 3, the next tap
                // resets it to 1. The size is set in pixels as textZoom times the
                // app_options_textSize dimension.
                if (textZoom < 3) {
                    textZoom = textZoom + 0.5f;
                } else {
                    textZoom = 1;
                }
                // *** INTERNAL Font zooming
                ((EditText) findViewById(R.id.content_etv)).setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        textZoom * getResources().getDimensionPixelSize(R.dimen.app_options_textSize));
            }
        });

        adsManager = new AppInitializer();
        adsManager.initialize(activity);

        // Refresh from SCAN Intent if it exists. "stxt" replaces the content once, here, so edits
        // survive restarts.
        if (getIntent().hasExtra("stxt")) {
            ((EditText) findViewById(R.id.content_etv)).setText(getIntent().getStringExtra("stxt"));
        }

        // For a stored note, the database values override "ct" and "stxt". They go in once, here,
        // so the user's edits survive restarts such as the return from the folder picker.
        if (noteId != -1) {
            ContentValues values = PhotoBackup.load(noteId, activity, noteHelper);
            if (null != values) {
                // A type from "st" wins over the stored one; the stored type is used only when
                // sourceType is still -1.
                if (sourceType == -1) { sourceType = values.getAsInteger(getString(R.string.tc_text_src_type)); }
                ((EditText) findViewById(R.id.title_etv)).setText(values.getAsString(getString(R.string.tc_text_name)));
                ((EditText) findViewById(R.id.content_etv)).setText(values.getAsString(getString(R.string.tc_text_content)));
            }
        }
    }


    /**
     * Only a message whose arg1 is the ok_btn id deletes, and only for a stored note, after which
     * the screen ends with RESULT_OK. Returning false lets the Handler's own handleMessage run as
     * well.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn) {
                if (noteId != -1) {
                    PhotoBackup.delete(noteId, activity, noteHelper);
                    setResult(RESULT_OK);
                    finish();
                }
            }
            return false;
        }
    };

    /**
     * goSetup says whether a missing folder may open the folder picker; the retry from
     * onActivityResult passes false so the user is not prompted again.
     */
    private void exportText(boolean goSetup){
        AudioFileStore asf = new AudioFileStore();
        if (true == asf.isFolderAvailable(activity)) {

            String mainTitle = ((EditText) findViewById(R.id.title_etv)).getText().toString();
            if ((null == mainTitle) || mainTitle.trim().isEmpty()) {
                ThemeUtils.showMessage(activity,  getString(R.string.text_Title)+" !");
                return;
            }

            // Spaces become underscores, so the title "My note" gives "My_note.txt".
            String tFileName = mainTitle.replace(" ", "_") + ".txt";
            String content = ((EditText) findViewById(R.id.content_etv)).getText().toString();
            if (null == content) { content = ""; }

            // The file goes into a subfolder named after parentNoteId, for example "-1" for a note
            // without a parent.
            writeTextFile("" + parentNoteId, tFileName, content);
        } else {
            if (goSetup) {
                asf.requestFolderSelection(activity);
            }
        }
    }

    /**
     * A blank title stops the save with a message. Both fields are saved trimmed, and the
     * RESULT_OK that follows makes the scanner's onActivityResult restart it.
     */
    private void saveNote(View view) {
        String mainTitle = ((EditText) findViewById(R.id.title_etv)).getText().toString();
        if ((null == mainTitle) || mainTitle.trim().isEmpty()) {
            ThemeUtils.showMessage(activity,  getString(R.string.text_Title)+" !");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(getString(R.string.tc_text_parent_noteId), parentNoteId);
        values.put(getString(R.string.tc_text_src_type), sourceType);

        values.put(getString(R.string.tc_text_name), ((EditText) findViewById(R.id.title_etv)).getText().toString().trim());
        values.put(getString(R.string.tc_text_content), ((EditText) findViewById(R.id.content_etv)).getText().toString().trim());

        // noteId -1 inserts a new note; any other id updates that note.
        if (noteId != -1) {
            PhotoBackup.update(noteId, values, activity, noteHelper);
        } else {
            PhotoBackup.insert(values, activity, noteHelper);
        }
        setResult(RESULT_OK);
        finish();
    }

    // Write plain text file in selected folder
    private void writeTextFile(String folderName, String fName, String content) {
        AudioFileStore asf = new AudioFileStore();
        Uri folderUri = asf.getFolderUri(activity);
        // Wraps the saved folder grant; if that folder no longer exists, the user is asked to pick
        // again and nothing is written.
        DocumentFile rootFolder = DocumentFile.fromTreeUri(activity, folderUri);

        if (false == rootFolder.exists()) {
            asf.requestFolderSelection(activity);
            return;
        }
        // The subfolder is found by name, or created on the first export.
        DocumentFile appFolder = rootFolder.findFile(folderName);

        if (null == appFolder) {
            // Create APP's folder
            appFolder = rootFolder.createDirectory(folderName);
        }

        // An existing file with the same name is deleted and created anew, so the export replaces
        // its content.
        DocumentFile file = appFolder.findFile(fName);
        if (null != file) {
            file.delete();
        }
        file = appFolder.createFile("text/plain", fName);

        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(file.getUri(), "w");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
            pfd.close();
            // The export result is reported together with the file's URI, both on success and in
            // the catch below.
            asf.notifyExportResult(activity, file.getUri(), true);

        } catch (Exception e) {
            asf.notifyExportResult(activity, file.getUri(), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Any result that is not OK, such as a cancelled folder picker, is ignored.
        if (resultCode != Activity.RESULT_OK) {
            // ActivityResult is NOT OK, cancel operation!
            return;
        }
        AudioFileStore asf;
        // 17032 is the folder-selection result: the choice is saved and, if the folder is usable,
        // the export runs again with goSetup false.
        if (requestCode == 17032) {
            asf = new AudioFileStore();
            asf.saveSelectedFolder(activity, resultData);
            if (true == asf.isFolderAvailable(activity)) {
                exportText(false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // In edit mode a stored note's title label keeps this yellow color; view mode below
        // replaces it.
        if (noteId != -1) {
            ((TextView) findViewById(R.id.title_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textYellowColor));
        }

        // The header follows "st", or the stored kind when no "st" came. Any other source type
        // leaves the header text from the layout.
        if (sourceType == 0) { // TEXT_FROM_IMAGE
            ((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_TextScan));
        } else if (sourceType == 1) { // BARCODE_FROM_IMAGE
            ((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_CodeScan));
        } else if (sourceType == 3) { // PLAIN_TEXT
            ((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_PlainText));
        }

        // Handle VIEW / EDIT
        if (!editMode) {
            // View mode shows the title as centered plain text, disables the content and offers
            // only the edit button.
            findViewById(R.id.edit_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.ok_btn).setVisibility(View.GONE);
            findViewById(R.id.ico_dt_title).setVisibility(View.GONE);
            ((EditText) findViewById(R.id.title_etv)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.title_tv)).setText(((EditText) findViewById(R.id.title_etv)).getText().toString());
            ((TextView) findViewById(R.id.title_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textColor_d2));
            ((TextView) findViewById(R.id.title_tv)).setGravity(Gravity.CENTER);
            ((EditText) findViewById(R.id.content_etv)).setEnabled(false);
            ((EditText) findViewById(R.id.content_etv)).setBackgroundColor(0x112233);

            // Handle EDIT button click
            findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Calling onStart directly re-runs the setup in edit mode without restarting
                    // the activity.
                    editMode = true;
                    onStart();
                }
            });
        } else {
            // Edit mode shows the title field, the date-stamp icon and the OK button, and enables
            // the content.
            findViewById(R.id.edit_btn).setVisibility(View.GONE);
            findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.ico_dt_title).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.title_etv)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.title_tv)).setText(getString(R.string.text_Title));
            ((TextView) findViewById(R.id.title_tv)).setGravity(Gravity.LEFT);
            ((EditText) findViewById(R.id.content_etv)).setEnabled(true);
            ((EditText) findViewById(R.id.content_etv)).setBackgroundColor(0x112233);
            ((EditText) findViewById(R.id.content_etv)).setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.textInputBackground));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adView is set only when ads are shown, so ad-free users skip these calls.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Closes the database helper opened in onCreate; it is null if onCreate returned early
        // because there was no intent.
        if (null != noteHelper) {
            noteHelper.close();
        }


        super.onDestroy();
    }

}
