/*
 * Runs on-device text recognition on the back camera and shows the recognised words as graphics
 * over the live preview; the shutter button captures a still, recognises it and opens a result
 * screen with the text. startCamera obtains the camera provider asynchronously, and bindUseCases
 * binds still capture, frame analysis and preview to this activity's lifecycle. Both live frames
 * and captured stills go through processImage, then runTextRecognition, then handleScanResult,
 * which draws graphics and writes the text to a file. A capture first unbinds analysis;
 * resumeLiveScan binds it again when no result screen opens, and returning from the result screen
 * restarts the activity with the same pageId.
 */
package gmin.app.notepad.free.cam;

import orientation.CustomOrientationEventListener;
import app.backup2.ThemeUtils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.notepad.free.R;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActTextScaner extends AppCompatActivity {

    /**
     * Only the camera permission is checked at startup and requested when missing.
     */
    private final String[] permissions = new String[]{android.Manifest.permission.CAMERA};

    /** PreviewView ready to display the camera feedback. */
    private PreviewView previewView;
    /** Overlay View that displays the text preview and text result */
    private GraphicOverlay graphicOverlay;

    /** Camera Object **/
    private Camera camera = null;
    /** Camera Zoom ratio **/
    private float zoomRatio = 1F;
    /** Camera Torch flag **/
    private boolean torchOn = false;

    /**
     * Created in bindUseCases once the provider is ready; imageCapture stays null until then,
     * which takePicture checks.
     */
    private Preview preview = null;
    private ImageCapture imageCapture = null;
    private ImageAnalysis imageAnalysis = null;

    /**
     * Created at the end of onCreate; both the analyzer and the capture callback run on this
     * single thread, and onDestroy shuts it down.
     */
    private ExecutorService executor; //The executor runs the task in the background thread.
    private CustomOrientationEventListener orientationListener;

    private static final SparseIntArray degreesByRotation = new SparseIntArray();
    static {
        degreesByRotation.append(Surface.ROTATION_0, 0);
        degreesByRotation.append(Surface.ROTATION_90, 90);
        degreesByRotation.append(Surface.ROTATION_180, 180);
        degreesByRotation.append(Surface.ROTATION_270, 270);
    }

    private void log(String msg){
    }

    /** Check Permissions **/
    private boolean allPermissionsGranted(){
        // Returns false at the first permission not granted, so every listed permission must be
        // held for true.
        for (String permission: permissions){
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Get Application Storage **/
    private File getOutputDirectory() {
        // Uses the first entry of the app's external files directories, the same root
        // handleScanResult writes under.
        return ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0];
    }

    /**
     * Built during construction, so its runnables run on the thread that created the activity;
     * resumeLiveScan posts view and binding work through it because capture errors arrive on the
     * executor thread.
     */
    Handler handler = new Handler();

    /**
     * Stays -1 unless the launching intent carries "pi"; it is forwarded to the result screen and
     * to the restarted activity.
     */
    long pageId = -1;

    public ActTextScaner() {
        pageId = -1;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this);

        setContentView(R.layout.camera_layout);
        getSupportActionBar().hide();

        if(getIntent() == null) return;

        if(getIntent().hasExtra("pi")) {
            pageId = getIntent().getLongExtra("pi", -1);
        }

        previewView = findViewById(R.id.previewView);
        graphicOverlay = findViewById(R.id.graphic_overlay);

        // The output text view and the cam_as button are hidden in this scanner, and the shutter
        // shows the OCR icon instead.
        findViewById(R.id.out_text_tv).setVisibility(View.GONE);

        findViewById(R.id.cam_as_btn).setVisibility(View.GONE);

        ((ImageView) findViewById(R.id.take_photo_btn)).setImageResource(R.drawable.ic_ocr);

        // With permission already held the camera starts now; otherwise onRequestPermissionsResult
        // with request code 10 starts it once granted.
        if (allPermissionsGranted()){
            startCamera();
        } else{
            ActivityCompat.requestPermissions(this, permissions, 10);
        }

        findViewById(R.id.take_photo_btn).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { takePicture(); } });

        findViewById(R.id.cam_torch_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(camera != null) {
                    // The torch is toggled only after binding has produced a camera, and the icon
                    // follows the new flag.
                    torchOn = !torchOn;
                    camera.getCameraControl().enableTorch(torchOn);
                    if(torchOn) ((ImageView) findViewById(R.id.cam_torch_btn)).setImageResource(R.drawable.ic_bulb_on);
                    else ((ImageView) findViewById(R.id.cam_torch_btn)).setImageResource(R.drawable.ic_bulb_off);
                }
            }
        });

        findViewById(R.id.cam_zoom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(camera != null) {
                    // Zoom cycles through doubling: 1 to 2, 2 to 4, 4 to 8 (4 still passes the <=
                    // test), then 8 back to 1.
                    if(zoomRatio <= 4f) zoomRatio *= 2f;
                    else zoomRatio = 1f;
                    camera.getCameraControl().setZoomRatio(zoomRatio);
                }
            }
        });

        ///////////////////////////////////////////////////////////////////////////////////////////
        //// OrientationEventListener
        ///////////////////////////////////////////////////////////////////////////////////////////

        orientationListener = new CustomOrientationEventListener(getBaseContext()) {
            @Override
            public void onSimpleOrientationChanged(int simpleOrientation) {
                log("customOrientationEventListener->onSimpleOrientationChanged(): "+simpleOrientation);

                // Simple orientation codes: 1 = portrait, 2, 3, 4 = the other three positions
                int angle = 0;
                // Any code other than 1 to 4 leaves the angle at 0.
                if (simpleOrientation == 2) {
                    angle = -90;
                } else if (simpleOrientation == 1) {
                    angle = 0;
                } else if (simpleOrientation == 4) {
                    angle = 90;
                } else if (simpleOrientation == 3) {
                    angle = 180;
                }

                // The screen stays locked to portrait (see onResume), so only these controls and
                // the text view are turned over 500 ms to follow how the device is held.
                int[] viewIds = new int[]{R.id.take_photo_btn, R.id.cam_torch_btn, R.id.cam_zoom_btn, R.id.wait_ico};
                for(int i=0; i<viewIds.length; i++) {
                    findViewById(viewIds[i]).animate().rotation(angle).setDuration(500).start();
                }
                findViewById(R.id.out_text_tv).animate().rotation(angle).setDuration(500).start();
            }
        };

        getOutputDirectory();
        executor = Executors.newSingleThreadExecutor();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// Photo Processing
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void onCameraProviderFuture(final ListenableFuture<ProcessCameraProvider> cameraProviderFuture){
        // Runs from the future's listener, so get() returns without waiting; on failure nothing is
        // bound, imageCapture stays null and the shutter does nothing.
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            bindUseCases(cameraProvider);
        } catch (ExecutionException | InterruptedException ignored){
        }
    }

    private void handleScanResult(
            final Text result, final float scaleX, final float scaleY, final boolean dialog){

        // Text is flattened block by block and line by line into one string while each element is
        // drawn on the overlay.
        List<Text.TextBlock> blocks = result.getTextBlocks();
        // On an empty list the old overlay stays and the file is left untouched; after a capture,
        // live scanning goes on.
        if(blocks.size() == 0) { if(dialog) resumeLiveScan(false); return; }

        // Old graphics are cleared only once there is at least one block to draw.
        graphicOverlay.clear();
        StringBuilder st = new StringBuilder();
        FileWriter writer = null;

        try {
            // The text goes to SCAN/text_scan.txt under the first external files directory;
            // FileWriter without append replaces any earlier content. If the file can't be opened,
            // the method returns with the overlay already cleared and nothing drawn.
            File[] mediaDir = ContextCompat.getExternalFilesDirs(this, null);
            File dir = new File(mediaDir[0]+"/SCAN");
            if(!dir.exists()) dir.mkdirs();
            File file = new File(dir, "text_scan.txt");
            writer = new FileWriter(file);
        } catch (Exception e) {
            return;
        }

        for (int i = 0; i < blocks.size(); i++) {

            List<Text.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                List<Text.Element> elements = lines.get(j).getElements();
                // A newline precedes every line except the first written, and each element is
                // prefixed with a space, so lines "Hello world" and "Bye" give " Hello world\n
                // Bye".
                if(!st.toString().isEmpty()) st.append("\n");

                for (int k = 0; k < elements.size(); k++) {

                    // Each coordinate is multiplied by the view scale and truncated to int before
                    // the graphic is built, for example a top of 200 with scaleY 0.5 becomes 100.
                    elements.get(k).getBoundingBox().top = (int)(elements.get(k).getBoundingBox().top * scaleY);
                    elements.get(k).getBoundingBox().bottom = (int)(elements.get(k).getBoundingBox().bottom * scaleY);
                    elements.get(k).getBoundingBox().left = (int)(elements.get(k).getBoundingBox().left * scaleX);
                    elements.get(k).getBoundingBox().right = (int)(elements.get(k).getBoundingBox().right * scaleX);

                    for(int l=0; l<elements.get(k).getCornerPoints().length; l++) {
                        elements.get(k).getCornerPoints()[l].x = (int)(elements.get(k).getCornerPoints()[l].x * scaleX);
                        elements.get(k).getCornerPoints()[l].y = (int)(elements.get(k).getCornerPoints()[l].y * scaleY);
                    }

                    TextGraphic graphic = new TextGraphic(graphicOverlay, elements.get(k));
                    // A graphic is added only for non-null text, but the text is appended either
                    // way.
                    if(elements.get(k).getText() != null) graphicOverlay.add(graphic);
                    st.append(" " + elements.get(k).getText());
                }
            }
        }

        // Only non-blank text is written. Only a capture (dialog true) opens the result screen;
        // a blank capture goes back to live scanning.
        if(st.toString().trim().length() > 0) {
            // Write and close failures are ignored; the screen still opens.
            try { writer.append(st.toString()); writer.flush(); writer.close(); } catch (Exception e){}

            if(dialog) {
                // The recognised text travels as "ct" along with the page id; request code 9038 is
                // matched in onActivityResult.
                Intent rez = new Intent(this, ActViewScanTextResult.class);
                rez.putExtra("st", 0);
                rez.putExtra("ct", st.toString());
                rez.putExtra("pi", pageId);
                rez.putExtra("edm", true);
                startActivityForResult(rez, 9038);
            }
        } else if(dialog) {
            resumeLiveScan(false);
        }
    }

    /**
     * After a capture that opens no result screen (no text, or a failure), hides the wait
     * indicator and binds live analysis again, which takePicture unbound. A failure is also
     * reported.
     */
    private void resumeLiveScan(final boolean failed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.wait_ll).setVisibility(View.GONE);
                if(failed) ThemeUtils.showMessage(ActTextScaner.this, getString(R.string.text_failed));
                try {
                    ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(ActTextScaner.this).get();
                    cameraProvider.bindToLifecycle(ActTextScaner.this, new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build(), imageAnalysis);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    private void processImage(final ImageProxy image, final InputImage inputImage, final boolean dialog) {

        // Clears any rotation on the preview so the overlay coordinates line up with it.
        previewView.setRotation(0);
        // Scale from the recognised image to the view, for example a view 1080 px wide over a
        // getHeight() of 1920 gives scaleX 0.5625.
        final float scaleX = (float) previewView.getWidth() / inputImage.getHeight();
        // Width is paired with the image height and height with the image width, matching a buffer
        // whose sides are turned a quarter against the portrait view; a view 1920 px high over a
        // getWidth() of 1080 gives scaleY about 1.78.
        final float scaleY = (float) previewView.getHeight() / inputImage.getWidth();
        log("previewView  w/h: "+previewView.getWidth()+"/"+previewView.getHeight());
        log("inputImage: w/h: "+inputImage.getWidth()+"/"+inputImage.getHeight());
        log("scaleX: "+scaleX+"  scaleY: "+scaleY);

        runTextRecognition(image, inputImage, scaleX, scaleY, dialog);
    }

    private void runTextRecognition(
            final ImageProxy image, final InputImage inputImage, final float scaleX, final float scaleY, final boolean dialog) {

        // A client is taken on every call. For live frames a failure just drops that frame; for a
        // capture it also brings live scanning back with a failure message.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                .process(inputImage)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override public void onSuccess(Text result) {

                        handleScanResult(result, scaleX, scaleY, dialog);
                        // Frames are closed once handled, because with STRATEGY_KEEP_ONLY_LATEST
                        // no new frame reaches the analyzer until the current one is closed.
                        image.close();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(Exception e) { log("scanner.process((): onFailure()");
                        e.printStackTrace();
                        findViewById(R.id.out_text_tv).setVisibility(View.GONE);
                        image.close();
                        if(dialog) resumeLiveScan(true);
                    }
                });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// CameraX
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void startCamera() {
        // The listener runs on the main executor, so bindUseCases and the view access in it happen
        // on the main thread.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(
                () -> onCameraProviderFuture(cameraProviderFuture),
                ContextCompat.getMainExecutor(this));
    }

    private void takePicture() {
        // Presses before binding has finished are ignored.
        if(imageCapture == null) return;

        try {
            ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(this).get();
            // Analysis is unbound so live frames can't redraw the overlay or rewrite the file
            // while the still is recognised; resumeLiveScan or the restart after the result screen
            // brings it back.
            cameraProvider.unbind(imageAnalysis);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // The wait indicator stays up until resumeLiveScan hides it or the activity restarts.
        new Handler().post(new Runnable() { @Override public void run() { findViewById(R.id.wait_ll).setVisibility(View.VISIBLE); } });

        imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback(){

            @Override
            @SuppressLint("UnsafeOptInUsageError")
            public void onCaptureSuccess(ImageProxy image) {
                super.onCaptureSuccess(image);

                int rotationDegrees = image.getImageInfo().getRotationDegrees();
                log("takePicture rotationDegrees: "+rotationDegrees+"  w/h: "+image.getWidth()+"/"+image.getHeight());
                log("takePicture w/h: "+image.getImage().getWidth()+"/"+image.getImage().getHeight());
                // The capture's rotation goes into the InputImage so recognition works on upright
                // text; dialog true marks this as a capture.
                processImage(image, InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees()), true);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                super.onError(exception);
                // A failed capture hides the wait indicator, reports the failure and rebinds
                // analysis.
                resumeLiveScan(true);
            }
        });

    }

    void bindUseCases(ProcessCameraProvider cameraProvider) {

        imageCapture = new ImageCapture.Builder().build();

        preview = new Preview.Builder().build();

        // Frames aim at 1920 by 1080, and the keep-only-latest strategy drops frames that arrive
        // while one is still being recognised.
        imageAnalysis = new ImageAnalysis.Builder().setTargetResolution(new Size(1920, 1080)).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        imageAnalysis.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
            @Override
            @SuppressLint("UnsafeOptInUsageError")
            public void analyze(ImageProxy image) {

                int rotationDegrees = image.getImageInfo().getRotationDegrees();
                log("imageAnalysis->analyze() rotationDegrees: "+rotationDegrees+"  w/h: "+image.getWidth()+"/"+image.getHeight());
                log("imageAnalysis->analyze() getImage() w/h: "+image.getImage().getWidth()+"/"+image.getImage().getHeight());
                processImage(image, InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees()), false);
            }
        });

        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // All three use cases share the lifecycle of this activity; the returned camera is kept
        // for the torch and zoom buttons.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, imageAnalysis, preview);

        // Each bind starts at zoom 1 and resets the stored ratio, so the next zoom press moves to
        // 2.
        zoomRatio = 1F;
        camera.getCameraControl().setZoomRatio(zoomRatio);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// Activitiy LifeCycle
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the result screen closes, whatever its result code, this activity reports
        // RESULT_OK, finishes and launches a fresh copy with the same pageId 300 ms later, so the
        // camera and analysis are bound again from scratch.
        if(requestCode == 9038) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK);
                    finish();
                    startActivity(new Intent(ActTextScaner.this, ActTextScaner.class).putExtra("pi", pageId));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }, 300);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The executor is shut down after the superclass call, so queued analysis or capture
        // callbacks are no longer accepted.
        executor.shutdown();
        orientationListener.disable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The orientation listener is off while paused and switched back on in onResume, so no
        // rotation animations run in the background.
        orientationListener.disable();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 10) {
            // Only the first result is read, since only the camera permission is requested; a
            // denial leaves the camera unstarted and shows a toast.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,
                        "Permission Canceled, Now your application cannot access CAMERA.", Toast.LENGTH_LONG).show();
            } else {
                startCamera();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Portrait is forced on every resume; device turns are followed by the orientation
        // listener rotating the controls instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        orientationListener.enable();
    }
}
