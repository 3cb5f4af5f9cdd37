/*
 * Captures one photo for the record whose id arrives in the "pi" extra and files it in a storage
 * folder chosen through AudioFileStore. After the camera permission check, bindCamera binds a
 * preview and an ImageCapture using the aspect ratio kept in SharedPreferences; the aspect button
 * flips that setting and rebinds. takePhoto unbinds the preview and captures to a temporary
 * photo.jpg. The callback then runs on the single-thread executor: it rotates the image by
 * deviceRotation, which the orientation listener keeps current, copies it into a subfolder named
 * after the id, inserts a database row and finishes with RESULT_OK. If the capture or the copy
 * fails, restorePreview shows the preview again so the user can retry.
 */
package gmin.app.notepad.free.cam;

import orientation.CustomOrientationEventListener;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.common.util.concurrent.ListenableFuture;

import app.backup2.CuPhotoDao;
import app.backup2.DateFormats;
import app.backup2.NotepadDbHelper;
import app.backup2.ThemeUtils;

import gmin.app.notepad.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.storage.AudioFileStore;

public class ActPhotoCam extends AppCompatActivity {
    private ExecutorService executor;
    private CustomOrientationEventListener orientationListener;

    private void log(String x) {
    }

    private final String[] requiredPermissions     = new String[]{ Manifest.permission.CAMERA };
    private boolean hasCameraPermission() {
        for (String perm : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private Camera camera = null;
    /**
     * Zoom starts at 1 here; bindCamera resets it to 1 and the zoom button cycles it through 2, 4
     * and 8.
     */
    private float zoomRatio = 1f;
    private boolean torchOn = false;
    private PreviewView previewView;
    private Preview preview = null;
    /**
     * Created in bindCamera together with the preview; takePhoto returns at once while it is still
     * null.
     */
    private ImageCapture imageCapture = null;

    private static final SparseIntArray degreesByRotation = new SparseIntArray();
    static { // insertion order aligned to 90 degrees rotation so value = i * 90
        degreesByRotation.append(Surface.ROTATION_0, 0);
        degreesByRotation.append(Surface.ROTATION_90, 90);
        degreesByRotation.append(Surface.ROTATION_180, 180);
        degreesByRotation.append(Surface.ROTATION_270, 270);
    }

     /**
      * Called on the main executor once the provider future has completed; failures are ignored,
      * which leaves camera and imageCapture null.
      */
     private void onProviderFuture(ListenableFuture<ProcessCameraProvider> future) {
        try {
            ProcessCameraProvider cameraProvider = future.get();
            bindCamera(cameraProvider);
        } catch (ExecutionException | InterruptedException e) {
        }
    }

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> onProviderFuture(future), ContextCompat.getMainExecutor(this));
    }

    /**
     * Flips the stored aspect setting between 0 and 1, then rebinds both use cases so the new
     * ratio takes effect.
     */
    private void toggleAspectRatio() {
        SharedPreferences sh = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor ed = sh.edit();
        if (sh.getInt(this.getString(R.string.appShPref_cam_as), 0) == 0) {
            ed.putInt(this.getString(R.string.appShPref_cam_as), 1);
        } else {
            ed.putInt(this.getString(R.string.appShPref_cam_as), 0);
        }
        // commit() writes the change before returning, so the label update and the later rebind
        // read the new value.
        ed.commit();
        updateAspectRatioLabel();
        try {
            // Both use cases are unbound before startCamera binds new ones built with the new
            // ratio; errors here are ignored and the rebind still runs.
            ProcessCameraProvider p = ProcessCameraProvider.getInstance(this).get();
            p.unbind(imageCapture);
            p.unbind(preview);
        } catch (Exception e) {
        }
        startCamera();
    }

    /**
     * Record id from the "pi" extra, -1 when absent; it also names the target subfolder, so id 42
     * gives folder "42".
     */
    private long photoId = -1;
    /**
     * Reset to null at the start of each capture, set in the capture callback, and read by
     * insertPhotoRecord.
     */
    private String photoFileName = null;

    private void takePhoto() {
        if (imageCapture == null) return;
        try {
            ProcessCameraProvider p = ProcessCameraProvider.getInstance(this).get();
            // Unbinding the preview stops the live image while the capture runs; imageCapture
            // stays bound.
            p.unbind(preview);
        } catch (Exception e) { }

        // Posting shows the wait panel on a later pass of the main loop, after this click handler
        // returns.
        new Handler().post(new Runnable() {
            public void run() {
                findViewById(R.id.wait_ll).setVisibility(LinearLayout.VISIBLE);
            }
        });

        AudioFileStore store = new AudioFileStore();
        final Uri folderUri = store.getFolderUri(getApplicationContext());
        final String dirName = ""+photoId;
        photoFileName = null;

        DocumentFile dFileCamFolder = DocumentFile.fromTreeUri(this.getApplicationContext(), folderUri);
        // Without an existing target folder nothing is captured; the user is asked to choose a
        // folder instead.
        if (!dFileCamFolder.exists()) {
            store.requestFolderSelection(this);
            return;
        }
        // Index 0 is the primary external storage location; the capture goes to a plain file here
        // and is copied into the document folder afterwards.
        final File extAppFilesDir = ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0];
        // The temporary name is fixed, so each capture overwrites the previous file, which is also
        // deleted after copying.
        final String outputFilePathAbsoluteShort = extAppFilesDir + File.separator + "photo.jpg";

        File fileCamera = new File(outputFilePathAbsoluteShort);

        ImageCapture.OutputFileOptions outputFileOptions =
            new ImageCapture.OutputFileOptions
                .Builder(fileCamera)
                .build();
        // Both callbacks run on the single-thread executor, not on the main thread.
        imageCapture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback() {
           @Override
           public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
               try {
                   // The file name comes from the time the image is saved.
                   photoFileName = timestampFileName()+".jpg";
                    final DocumentFile dFileCamFolder = DocumentFile.fromTreeUri(getApplicationContext(), folderUri);
                    if (dFileCamFolder == null || !dFileCamFolder.exists()) { restorePreview(); return; }
                    // The record's subfolder is created on first use and reused for later photos.
                    DocumentFile dFileFolder = dFileCamFolder.findFile(dirName);
                    if (dFileFolder==null) dFileFolder = dFileCamFolder.createDirectory(dirName);
                    // A file with the same name, from a capture within the same second, is deleted
                    // so that only the new photo carries that name.
                    DocumentFile dFileOldPhoto = dFileFolder.findFile(photoFileName);
                    if (dFileOldPhoto!=null) dFileOldPhoto.delete();
                    DocumentFile dPhotoFile = dFileFolder.createFile("application/*", photoFileName);
                    // Rotates the temporary file in place before the copy, using the value the
                    // orientation listener last set.
                    rotateImageFile(outputFilePathAbsoluteShort, null, deviceRotation);
                    File fileMoveSrc = new File(outputFilePathAbsoluteShort);
                    FileInputStream fis = new FileInputStream(fileMoveSrc);
                    OutputStream os = getContentResolver().openOutputStream(dPhotoFile.getUri());
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
                    while ((len=fis.read(buf ))>0) {
                        os.write(buf, 0, len);
                    }
                    os.flush();
                    os.close();
                    fis.close();
                    // Removes the temporary file once its bytes are in the document folder.
                    fileMoveSrc.delete();
               } catch (Exception e) {
                   // Any failure returns before the insert, so no database row is written and the
                   // activity stays open; it says so and shows the preview again.
                   restorePreview();
                   return;
               }

               // Reached only when the copy finished without an exception.
               insertPhotoRecord();

               // Reports a saved photo to the caller and closes the camera screen.
               setResult(RESULT_OK);
               finish();
           }

           @Override
           public void onError(@NonNull ImageCaptureException exception) {
               // Capture errors take the same recovery path as copy errors.
               restorePreview();
           }
        });
    }

    /**
     * After a capture that saved no photo, hides the wait panel, reports the failure and binds
     * the preview again, which takePhoto unbound, so the user can take the photo again. The
     * capture callbacks run on the executor, so this is posted to the main thread.
     */
    private void restorePreview() {
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                findViewById(R.id.wait_ll).setVisibility(LinearLayout.GONE);
                ThemeUtils.showMessage(ActPhotoCam.this, getString(R.string.text_failed));
                try {
                    ProcessCameraProvider p = ProcessCameraProvider.getInstance(ActPhotoCam.this).get();
                    p.bindToLifecycle(ActPhotoCam.this, new CameraSelector.Builder()
                            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                            .build(), preview);
                } catch (Exception e) { }
            }
        });
    }

    /**
     * Decodes the whole JPEG, rotates it with a matrix and recompresses it at quality 100 over the
     * source file; for 90 or -90 degrees createBitmap swaps the sides, so 4000x3000 becomes
     * 3000x4000.
     */
    private void rotateImageFile(String source, String newFile, int degrees) {
        Bitmap bitmap = BitmapFactory.decodeFile(source);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0,0, width, height, matrix, false);
        File file = new File(source);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG,100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
        }

    }

    /**
     * Builds one row that links photoFileName to photoId; title and description both get the
     * current date and time as formatted by DateFormats.
     */
    private void insertPhotoRecord() {
        ContentValues v = new ContentValues();
        v.put(getString(R.string.tc_cuphoto_cuId), photoId);
        v.put(getString(R.string.tc_cuphoto_fname), photoFileName);
        String s = DateFormats.formatDateTime(this.getApplicationContext(), Calendar.getInstance());
        v.put(getString(R.string.tc_cuphoto_title), s);
        s = DateFormats.formatDateTime(this.getApplicationContext(), Calendar.getInstance());
        v.put(getString(R.string.tc_cuphoto_descr), s);
        // The helper is opened for this single insert and closed right after.
        NotepadDbHelper dbo = new NotepadDbHelper(this.getApplicationContext());
        CuPhotoDao.insertRow(v, this.getApplicationContext(), dbo);
        dbo.close();
    }


    /**
     * Produces a four-digit year, then two-digit month and day, an underscore, two-digit 24-hour
     * hour and minute, another underscore and two-digit seconds.
     */
    private static String timestampFileName() {
        Calendar c = Calendar.getInstance();
        return  String.format("%tY%tm%td_%tH%tM_%tS",
                c, c, c,
                c, c, c
        );
    }

    /**
     * Stored values other than 0 and 1 leave the label text unchanged.
     */
    private void updateAspectRatioLabel() {
        SharedPreferences sh = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        if (0==sh.getInt(this.getString(R.string.appShPref_cam_as), 0)) ((TextView) findViewById(R.id.cam_as_btn)).setText("4:3");
        else if (1==sh.getInt(this.getString(R.string.appShPref_cam_as), 0)) ((TextView) findViewById(R.id.cam_as_btn)).setText("16:9");
    }

    /**
     * The stored setting goes straight to CameraX as an AspectRatio constant, where 0 is RATIO_4_3
     * and 1 is RATIO_16_9, matching the labels.
     */
    void bindCamera(@NonNull ProcessCameraProvider cameraProvider) {
        SharedPreferences shp = this.getSharedPreferences(this.getPackageName(),MODE_PRIVATE);
        int aspectRatio = shp.getInt(this.getString(R.string.appShPref_cam_as), 0);
        preview = new Preview.Builder()
                .setTargetAspectRatio(aspectRatio)
                .build();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // FIT_CENTER scales the whole camera frame into the view instead of cropping it.
        previewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        // Preview and ImageCapture are bound in one call with the same ratio; the field is
        // assigned inline, so imageCapture is set only once this line runs.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture =new ImageCapture.Builder()
                        .setTargetAspectRatio(aspectRatio)
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build(),
                preview);
        zoomRatio = 1;
        camera.getCameraControl().setZoomRatio(zoomRatio);
    }

    /**
     * Degrees applied to the captured image before it is saved; written by the orientation
     * listener on the main thread and read by the capture callback on the executor thread.
     */
    private int deviceRotation = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission Canceled, Now your application cannot access CAMERA.", Toast.LENGTH_LONG).show();
            } else {
                startCamera();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked before the result code, so request 9038 restarts the screen whatever the
        // outcome: after 300 ms this instance finishes with RESULT_OK and a fresh one starts with
        // a fade.
        if (requestCode == 9038) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    setResult(RESULT_OK);
                    finish();
                    startActivity(new Intent(ActPhotoCam.this, ActPhotoCam.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 300);
        }

        if (resultCode != Activity.RESULT_OK) return;

        // Only a successful pick gets here; the store keeps the folder, which takePhoto looks up
        // on the next capture.
        if (requestCode == 17032) {

            final AudioFileStore store = new AudioFileStore();
            store.saveSelectedFolder(this, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.camera_layout);
        getSupportActionBar().hide();
        if (getIntent() ==null) return;
        // Without the "pi" extra photoId stays -1.
        if (getIntent().hasExtra("pi")) photoId = getIntent().getLongExtra("pi", -1);

        previewView = findViewById(R.id.previewView);
        findViewById(R.id.out_text_tv).setVisibility(LinearLayout.GONE);
        ((ImageView) findViewById(R.id.take_photo_btn)).setImageDrawable(null);

        if (hasCameraPermission()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, 10);
        }
        findViewById(R.id.take_photo_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                takePhoto();
            }
        });
        findViewById(R.id.cam_torch_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (camera!=null) {
                    torchOn = !torchOn;
                    camera.getCameraControl().enableTorch(torchOn);
                    if (torchOn) ((ImageView) findViewById(R.id.cam_torch_btn)).setImageResource(R.drawable.ic_bulb_on);
                    else ((ImageView) findViewById(R.id.cam_torch_btn)).setImageResource(R.drawable.ic_bulb_off);
                }
            }
        });
        findViewById(R.id.cam_zoom_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (camera!=null) {
                    // From 1 the ratio doubles to 2, 4 and 8; at 8, being above 4, it returns to
                    // 1.
                    if (zoomRatio <= 4) zoomRatio *= 2; else zoomRatio = 1;
                    camera.getCameraControl().setZoomRatio(zoomRatio);
                }
            }
        });
        // Shows the saved ratio before any toggle.
        updateAspectRatioLabel();
        findViewById(R.id.cam_as_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                toggleAspectRatio();
            }
        });
        orientationListener = new CustomOrientationEventListener(getBaseContext()) {
            @Override public void onSimpleOrientationChanged(int simpleOrientation) {
                // simple orientation codes 1..4 select the button rotation and the photo rotation
                int deg = 0;
                // Codes outside 1..4 keep deg at 0 and leave deviceRotation at its last value,
                // which is 0 before the first event.
                switch (simpleOrientation) {
                    case 1:
                        // The photo rotation and the button angle are separate values: code 1
                        // keeps the buttons upright but turns the photo by 90 degrees.
                        deg = 0; deviceRotation = 90; break;
                    case 2:
                        deg = -90; deviceRotation = 180; break;
                    case 3:
                        // -90 in the matrix turns the image a quarter turn counterclockwise, the
                        // same as 270.
                        deg = 180; deviceRotation = -90; break;
                    case 4:
                        deg = 90; deviceRotation = 0; break;
                }
                log("customOrientationEventListener(): "+simpleOrientation+" currDeviceRotation: "+deviceRotation);
                int[] rotate_viewIds = new int[]{ R.id.take_photo_btn, R.id.cam_torch_btn, R.id.cam_zoom_btn, R.id.wait_ico, R.id.cam_as_btn };
                for (int viewId : rotate_viewIds) {
                    findViewById(viewId).animate().rotation(deg).setDuration(500).start();
                }
                // The text view is turned along with the buttons even while it is hidden.
                findViewById(R.id.out_text_tv).animate().rotation(deg).setDuration(500).start();
            }
        };

        // One thread handles capture callbacks, so saving and copying run off the main thread, one
        // capture at a time.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The executor rejects new tasks after this, while work already queued still runs.
        executor.shutdown();
        orientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the screen held in portrait, only the buttons follow the device, through the
        // orientation listener.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // lock
        orientationListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationListener.disable();
    }
}
