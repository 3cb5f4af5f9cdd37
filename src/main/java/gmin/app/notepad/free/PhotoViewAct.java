/*
 * Shows one stored photo record, found by the "id" extra, full screen with zoom. The record's cuId
 * names a subfolder of the storage root, and its fname names the file in that subfolder. onCreate
 * wires the buttons first, then resolves the root, the subfolder and the file, and finishes with
 * RESULT_CANCELED if any of them is missing. Rename and delete run through Handler callbacks
 * passed to dialogs. onResume reloads the title and description on every return, so edits made in
 * the description editor appear. The dbHelper opened in onCreate is closed in onDestroy.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import app.backup2.DateFormats;

import app.storage.AudioFileStore;

import androidx.documentfile.provider.DocumentFile;
import app.backup2.AppInitializer;
import app.backup2.ConfirmDeleteDialog;
import app.backup2.CuPhotoDao;
import app.backup2.NotepadDbHelper;
import app.backup2.PermissionHelper;
import app.backup2.PhotoDimensDao;
import app.backup2.SimpleNameDialog;
import app.backup2.ThemeUtils;
import app.backup2.WhatsAppChecker;

public class PhotoViewAct extends Activity {
    Activity activity = this;
    /**
     * -1 marks a missing "id" extra, and onCreate then stops after wiring the buttons, so no image
     * or file label is shown.
     */
    long recordId = -1;
    private AppInitializer appInitializer;
    private NotepadDbHelper dbHelper;
    /**
     * Only the info button reads and flips this flag, and onCreate resets it to match the panel,
     * which starts hidden.
     */
    boolean infoVisible;
    private String callerName;

    /**
     * Runs when the confirm dialog answers, with the chosen button id in arg1; any answer other
     * than OK leaves the record alone. The dimension row is deleted before the photo row, both
     * keyed by recordId, and RESULT_OK tells the caller something changed.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 != R.id.ok_btn)return false;
            PhotoDimensDao.deleteById(recordId, activity, dbHelper);
            CuPhotoDao.deleteById(recordId, activity, dbHelper);
            setResult(RESULT_OK);
            finish();
            return false;
        }
    };

    Handler.Callback renameCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The name dialog reports its button in arg2, unlike the delete dialog's arg1, and the
            // entered name in obj.
            if (message.arg2 != R.id.ok_btn)return false;
            String newName = (String) message.obj;

            ContentValues cv = CuPhotoDao.loadValues(recordId, activity, dbHelper);
            if (cv == null) return false;
            // The subfolder name is the cuId as text; for example, cuId 17 gives folder "17". A
            // null cuId becomes "null", so the folder lookup below fails and the rename stops.
            String cuDir = "" + cv.getAsLong(getString(R.string.tc_cuphoto_cuId));
            String oldName = cv.getAsString(getString(R.string.tc_cuphoto_fname));
            // An unchanged name returns before any storage call.
            if (oldName.equals(newName)) return false;
            AudioFileStore fileStore = new AudioFileStore();
            Uri storeRootUri = fileStore.getFolderUri(getApplicationContext());
            DocumentFile storeRootDir = DocumentFile.fromTreeUri(getApplicationContext(), storeRootUri);
            // Any missing folder or file along the path, or a rename that storage refuses, ends the
            // rename before the database is touched.
            if (storeRootDir == null) return false;
            DocumentFile noteDir = storeRootDir.findFile(cuDir);
            if (noteDir == null) return false;
            DocumentFile photoFile = noteDir.findFile(oldName);
            if (photoFile == null) return false;
            if (!photoFile.renameTo(newName)) return false;

            // A fresh ContentValues means the update writes only the fname column; the row changes
            // only after the storage rename has succeeded.
            cv = new ContentValues();
            cv.put(getString(R.string.tc_cuphoto_fname), newName);
            CuPhotoDao.updateRow(recordId, cv, activity, dbHelper);

            // The labels are refreshed from the renamed file, and returning true marks the message
            // as handled.
            AudioFileStore.AudioFileInfo audioFileInfo = fileStore.getFileInfo(getApplicationContext(), photoFile.getUri());
            ((TextView) findViewById(R.id.file_lbl_tv)).setText(newName);
            ((TextView) findViewById(R.id.file_path_tv)).setText(audioFileInfo.getLabel() + ":\n" + audioFileInfo.getPath());
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view_dialog);

        dbHelper = new NotepadDbHelper(getApplicationContext());
        // "cn" is the caller's name; it is used only as the prefix of the description editor's
        // title.
        recordId = getIntent().getLongExtra("id", -1);
        callerName = getIntent().getStringExtra("cn");
        // info
        findViewById(R.id.info_views_ll).setVisibility(View.GONE);
        findViewById(R.id.info_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean visible = infoVisible;
                View llv = findViewById(R.id.info_views_ll);
                if (!visible) {
                    llv.setVisibility(View.VISIBLE);
                    infoVisible = true;
                } else {
                    llv.setVisibility(View.GONE);
                    infoVisible = false;
                }
            }
        });
        // описание
        findViewById(R.id.ico_edit_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor receives the record id, table name and both column names, so it can
                // edit the title and description in this row; onResume shows the result
                // afterwards.
                Intent intent = new Intent(activity, EditDescrTextAct.class);
                intent.putExtra("rid", recordId);
                intent.putExtra("tl", callerName + " / " + activity.getString(R.string.take_photo));
                intent.putExtra("tn", activity.getString(R.string.db_tbl_cuphoto));
                intent.putExtra("dcn1", activity.getString(R.string.tc_cuphoto_title));
                intent.putExtra("dcn2", activity.getString(R.string.tc_cuphoto_descr));
                startActivity(intent);
            }
        });
        // переименовать файл
        findViewById(R.id.edit_filename_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name shown on screen is the dialog's starting text, so after a rename it
                // offers the new name.
                String oldName = ((TextView) findViewById(R.id.file_lbl_tv)).getText().toString();
                if(oldName==null)oldName = "";
                SimpleNameDialog.showSimpleNameDialog(
                        activity,
                        getResources().getString(R.string.text_itemName),
                        oldName,
                        renameCallback
                );
            }
        });
        // OK
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // удалить
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation goes through deleteCallback, which checks arg1 for the OK button.
                ConfirmDeleteDialog.showConfirmDelete(v, "?", deleteCallback, false);
            }
        });
        // доступность info_btn, visibility info_views_ll
        infoVisible = false;
        // These two early returns leave the buttons working but show no image and set no result.
        if (recordId == -1) return;
        ContentValues photoVals = CuPhotoDao.loadValues(recordId, activity, dbHelper);
        if (photoVals == null) return;
        AudioFileStore fileStore = new AudioFileStore();
        Uri storeRootUri = fileStore.getFolderUri(getApplicationContext());
        DocumentFile storeRootDir = DocumentFile.fromTreeUri(getApplicationContext(), storeRootUri);
        // A storage root that cannot be opened or no longer exists closes the screen as cancelled,
        // as does a missing subfolder or file below.
        if (storeRootDir == null || !storeRootDir.exists()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        String cuDir = "" + photoVals.getAsLong(getString(R.string.tc_cuphoto_cuId));
        String photoFileName = photoVals.getAsString(getString(R.string.tc_cuphoto_fname));
        DocumentFile noteDir = storeRootDir.findFile(cuDir);
        if (noteDir == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        DocumentFile photoFile = noteDir.findFile(photoFileName);
        if (photoFile == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // имя файла в папке хранения
        AudioFileStore.AudioFileInfo audioFileInfo = fileStore.getFileInfo(getApplicationContext(), photoFile.getUri());
        // Any exception while filling the labels is dropped, so the image still loads.
        try {
            ((TextView) findViewById(R.id.file_lbl_tv)).setText(photoFileName);
            ((TextView) findViewById(R.id.file_path_tv)).setText(audioFileInfo.getLabel() + ":\n" + audioFileInfo.getPath());

        } catch (Exception ex) {
        }
        // cuDir comes from string concatenation and is never null, so only an empty or null file
        // name stops here.
        if (cuDir == null || cuDir.isEmpty() || photoFileName == null || photoFileName.isEmpty())
            return;

        // изображение
        ZoomImageView imageView = new ZoomImageView(activity);
        imageView.setImageURI(photoFile.getUri());

        // The user can zoom up to three times the fitted size.
        imageView.setMaxZoom(3.0f);

        ((LinearLayout) findViewById(R.id.center_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.center_ll)).addView(imageView);

        // The share button is shown only when WhatsApp is installed; otherwise it is hidden and
        // gets no click handler.
        if (!WhatsAppChecker.isWhatsAppInstalled(activity)) {
            findViewById(R.id.share_btn).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.share_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The file is looked up by its stored name, which a rename may have changed.
                    DocumentFile sharedFile = noteDir.findFile(CuPhotoDao.loadValues(recordId, activity, dbHelper).getAsString(getString(R.string.tc_cuphoto_fname)));
                    // The MIME type is always image/jpeg, whatever the file's extension.
                    shareIntent.setDataAndType(sharedFile.getUri(), "image/jpeg");

                    shareIntent.putExtra(Intent.EXTRA_STREAM, sharedFile.getUri());
                    // Grants the receiving app read access to the document's content URI, which it
                    // could not open otherwise.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The subject joins the app name, a fixed label and today's date formatted by
                    // DateFormats.
                    shareIntent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            getString(R.string.app_name) + " - " + getString(R.string.text_BackupC) + "  " + DateFormats.formatDate(activity, Calendar.getInstance()));

                    activity.startActivity(
                            Intent.createChooser(shareIntent, activity.getString(R.string.text_Send))
                    );


                }
            });
        }
        // AppInitializer runs only after the photo has been found; every early return above skips
        // it.
        appInitializer = new AppInitializer();
        appInitializer.initialize(activity);

    }

    @Override
    protected void onDestroy() {
        // The helper exists only once onCreate has run, hence the null check.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Handler handler = new Handler();

        // PermissionHelper handles every permission result; this screen adds only the follow-up
        // below.
        int permRes = PermissionHelper.handlePermissionResult(activity, handler, requestCode, permissions, grantResults);
        // For request 3893, a result of 0 replays the share button's click so the share is
        // retried. If WhatsApp was missing, the button has no listener and nothing happens.
        if (requestCode == 3893)
            if (permRes == 0) {
                View sharedBtn = findViewById(R.id.share_btn);
                sharedBtn.performClick();
            }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // dbHelper is null only before onCreate sets it, so this guard skips loading in that case.
        // A missing row leaves the last shown text in place.
        if (dbHelper != null) {
            ContentValues photoVals = CuPhotoDao.loadValues(recordId, activity, dbHelper);
            if (photoVals == null) return;
            ((TextView) findViewById(R.id.title_tv)).setText(photoVals.getAsString(activity.getString(R.string.tc_cuphoto_title)));
            ((TextView) findViewById(R.id.info_tv)).setText(photoVals.getAsString(activity.getString(R.string.tc_cuphoto_descr)));
        }
    }

    /**
     * Only delegates to the superclass; no state is loaded or saved here.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }


}
