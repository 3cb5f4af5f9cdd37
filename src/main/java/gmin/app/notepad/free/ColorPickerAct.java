/*
 * Edits or creates a color entry attached to a note, storing hue, saturation and brightness with a
 * name and description. onCreate picks a layout by screen type, reads the parent and color ids,
 * binds the buttons and loads the stored values. The ColorPickersView reports picks through
 * colorReadCallback and takes values back through pickerSetupCallback. The color and ids live in
 * static fields, and onConfigurationChanged carries the name and description strings across a
 * layout swap before binding again. A flashlight toggle drives the camera torch, and saving or
 * deleting closes the screen with a result for the caller.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.backup2.ColorDao;
import app.backup2.ConfirmDeleteDialog;
import app.backup2.DatabaseSetup;
import app.backup2.NotepadDbHelper;
import app.backup2.ThemeUtils;

public class ColorPickerAct extends Activity {
    /**
     * Lets the anonymous callbacks pass the activity as a Context.
     */
    Activity activity = this;
    private NotepadDbHelper dbHelper = null;

    /**
     * Static fields outlive the activity instance. onCreate resets colorId and the color, but
     * flashOn and camera carry over within the process.
     */
    private static  long colorId = -1;
    private static  long parentId = -1;
    private static  int hue = -1;
    private static  int saturation = -1;
    private static  int brightness = -1;
    /**
     * Name and description are copied here so they survive setContentView in
     * onConfigurationChanged and can be written back by pickerSetupCallback.
     */
    private String nameText = "";
    private String descriptionText = "";
    private static boolean flashOn = false;
    private static Camera camera = null;


    /**
     * Handed to the confirm dialog. Only a message whose arg1 is the ok button id deletes, and
     * only when the entry already exists. The caller gets the deleted id in the del extra.
     */
    Handler.Callback deleteCallback = new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn ) return false;
            if ( colorId != -1l){
                ColorDao.deleteColor(colorId, activity, dbHelper);
                Intent intent =  new Intent();
                intent.putExtra("del", colorId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            return false;
        }
    };

    /**
     * Takes the picker's current choice as h, s and b values into the static fields; a message
     * with null obj leaves them unchanged.
     */
    Handler.Callback colorReadCallback = new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj == null) return false;
            ContentValues cv = (ContentValues) msg.obj;
            hue = cv.getAsInteger("h");
            saturation = cv.getAsInteger("s");
            brightness = cv.getAsInteger("b");
            return false;
        }
    };

    /**
     * Pushes the kept color and texts back into the picker and the text fields, which after a
     * layout change are freshly inflated.
     */
    Handler.Callback pickerSetupCallback = new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            ContentValues cv = new ContentValues();
            cv.put( "h", hue );
            cv.put( "s", saturation );
            cv.put( "b", brightness );
            ((ColorPickersView)findViewById(R.id.color_picker_v)).setSelection(cv);
            ((EditText)findViewById(R.id.name_etv)).setText(nameText);
            ((EditText)findViewById(R.id.descr_etv)).setText(descriptionText);
            return false;
        }
    };




    private void saveColor(){

        ContentValues cv = new ContentValues();
        String nameS = ((EditText)findViewById(R.id.name_etv)).getText().toString();
        if (nameS == null ) nameS = "";
        cv.put(activity.getString(R.string.tc_color_name), nameS);
        // An empty name stops the save with a message built from the item-name label, with its
        // colon replaced by " !", and the screen stays open.
        if (nameS.isEmpty()){
            ThemeUtils.showMessage(activity,getString(R.string.text_itemName).replace(":"," !"));
            return;
        }
        String descS = ((EditText)findViewById(R.id.descr_etv)).getText().toString();
        if (descS == null ) descS = "";
        cv.put(activity.getString(R.string.tc_color_desc), descS);

        // The saved color comes from the picker's live selection, not from the static fields.
        ContentValues selection = ((ColorPickersView)findViewById(R.id.color_picker_v)).getCurrentSelection();
        cv.put(activity.getString(R.string.tc_color_hue_color),selection.getAsInteger("h") );
        cv.put(activity.getString(R.string.tc_color_subhue_color),selection.getAsInteger("s") );
        cv.put(activity.getString(R.string.tc_color_brigh_color),selection.getAsInteger("b") );

        // Only a new entry is given the parent note id; an existing one is updated by its id.
        if (colorId == -1l ){
            cv.put(activity.getString(R.string.tc_color_parent_noteId),parentId);
            ColorDao.insertColor(cv,activity,dbHelper);
        }else{
            ColorDao.updateColor(colorId, cv, activity, dbHelper);
        }

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Reads the stored entry only while hue is still -1. Values already reported by the picker are
     * not overwritten on later calls. A new entry gets a fixed default hue, fully saturated and
     * bright.
     */
    private void loadColor(){
        ContentValues storedColor = null;
        if ( colorId != -1l ){
            if (hue == -1){
                storedColor = ColorDao.getColor(colorId, activity, dbHelper);
                nameText = storedColor.getAsString(activity.getString(R.string.tc_color_name));
                descriptionText = storedColor.getAsString(activity.getString(R.string.tc_color_desc));
                ((EditText)findViewById(R.id.name_etv)).setText(nameText);
                ((EditText)findViewById(R.id.descr_etv)).setText(descriptionText);
                hue = storedColor.getAsInteger(activity.getString(R.string.tc_color_hue_color));
                saturation = storedColor.getAsInteger(activity.getString(R.string.tc_color_subhue_color));
                brightness = storedColor.getAsInteger(activity.getString(R.string.tc_color_brigh_color));
            }
        }else{
            if (hue == -1){
                hue = saturation = brightness = 0xFF00FFEA;
            }
        }

    }

    private void bindListeners(){

        ((ColorPickersView)findViewById(R.id.color_picker_v)).setCallbacks(colorReadCallback, pickerSetupCallback);

        // Delete is hidden for a new entry, which has no row yet. This is repeated here because
        // onConfigurationChanged inflates a new layout before calling this method.
        if (colorId == -1l ){
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
        }

        // Each view's listener is cleared and set again because onConfigurationChanged calls this
        // method on freshly inflated views.
        findViewById(R.id.edit_descr_iv).setOnClickListener(null);
        findViewById(R.id.edit_descr_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.VISIBLE);
            }
        });


        findViewById(R.id.cancel_btn).setOnClickListener(null);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });


        findViewById(R.id.delete_btn).setOnClickListener(null);
        findViewById(R.id.delete_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog reports the chosen button to deleteCallback.
                        ConfirmDeleteDialog.showConfirmDelete(v, "?", deleteCallback, false);
                    }
                });


        findViewById(R.id.ok_btn).setOnClickListener(null);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveColor();
            }
        });

        findViewById(R.id.light_iv).setOnClickListener(null);
        findViewById(R.id.light_iv).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the torch from its last recorded state.
                        setFlashlight(!flashOn);
                    }
                }
        );

        findViewById(R.id.dlg_ok_btn).setOnClickListener(null);
        findViewById(R.id.dlg_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThemeUtils.hideKeyboard(activity,((EditText)findViewById(R.id.descr_etv)));
                findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.dlg_cancel_btn).setOnClickListener(null);
        findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThemeUtils.hideKeyboard(activity,((EditText)findViewById(R.id.descr_etv)));
                findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.GONE);
            }
        });



    }



    private void setFlashlight(boolean on){
        // Below Android M, the legacy Camera API lights the torch through a running preview. The
        // opened camera stays in the static field until the torch is switched off and the camera
        // released.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try{
                // Turning off with no open camera opens one just to set the mode and release it.
                if ( camera == null ){ camera = Camera.open(); }
                Camera.Parameters params = camera.getParameters();
                if (on){
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(params);
                    camera.startPreview();
                }else{
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }catch (Exception e){
                // A failure returns before the icon and flashOn change, as on the path below.
                return;
            }
        }else{
            // From M onward, the torch is set on the first listed camera without opening it, and
            // only once the device reports a flash.
            boolean hasCameraFlash = getApplicationContext().getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH);
            if (!hasCameraFlash) return;
            try{
                CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, on);
            }catch (Exception e){
                return;
            }
        }
        // Reached only when the torch call did not throw. On M and later, a device without a flash
        // returns earlier, so the icon and flashOn stay as they were.
        if (on){
            ((ImageView)findViewById(R.id.light_iv) ).setImageResource(R.drawable.dlg_btn_bulb_xl);
            flashOn = true;
        }else{
            ((ImageView)findViewById(R.id.light_iv) ).setImageResource(R.drawable.dlg_btn_bulb_off_xl);
            flashOn = false;
        }
    }



    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // retain changes
        nameText = ((EditText)findViewById(R.id.name_etv)).getText().toString();
        descriptionText = ((EditText)findViewById(R.id.descr_etv)).getText().toString();

        //set layout
        int phoneLandscape = 0;
        // A layout code of 0 selects the landscape phone layout; any other value uses the default
        // layout.
        if (ThemeUtils.getScreenLayout(activity) == phoneLandscape){
            setContentView(R.layout.color_picker2_act_h);
        }else{
            setContentView(R.layout.color_picker2_act);
        }
        //set listeners
        bindListeners();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        int phoneLandscape = 0;
        if (ThemeUtils.getScreenLayout(activity) == phoneLandscape){
            setContentView(R.layout.color_picker2_act_h);
        }else{
            setContentView(R.layout.color_picker2_act);
        }
        new DatabaseSetup(activity);
        dbHelper =  new  NotepadDbHelper(this.getApplicationContext() );


        // reset color
        hue = -1;
        // Clearing the static color makes loadColor read the row again for this launch instead of
        // reusing an earlier instance's values.
        saturation = -1;
        brightness = -1;

        // pi is required; without it, finish is called.
        if ( getIntent().hasExtra("pi")){
            parentId = getIntent().getLongExtra("pi",-1);
        }else{
            finish();
        }
        if (getIntent().hasExtra("ci")){
            // A ci extra opens an existing entry. Without one, colorId goes back to -1, so an
            // entry from an earlier launch is not edited.
            colorId = getIntent().getLongExtra("ci", -1);
        }else{
            colorId = -1;
        }

        // reset deletion button
        if (colorId == -1l ){
            // A new entry also starts with empty text fields.
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
            ((EditText)findViewById(R.id.name_etv)).setText("");
            ((EditText)findViewById(R.id.descr_etv)).setText("");
        }

        // hide description dialog
        findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.GONE);


        // set listeners
        bindListeners();

        // load color data
        loadColor();

        // light off
        setFlashlight(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (dbHelper != null) {
            dbHelper.close();
        }
        // Turns the torch off on exit; below M this also releases the kept camera.
        setFlashlight(false);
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
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown  (int keyCode,  KeyEvent event )   {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes an open description panel and consumes the key; otherwise it
                // falls through to the default handling.
                if (findViewById(R.id.edit_desr_dlg_ll).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.GONE);
                    return true;
                }
            default:
                return super.onKeyDown(keyCode ,event);
        }

    }


}
