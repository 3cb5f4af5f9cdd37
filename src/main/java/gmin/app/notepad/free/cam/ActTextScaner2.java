/*
 * Runs a back-camera screen that reads text with ML Kit, both live and from a captured photo. Once
 * camera permission is held, bindUseCases binds preview, photo capture and frame analysis to the
 * activity. Each analysed frame goes through processFrame, which works out preview-to-image scale
 * factors, then through recognizeText, and handleScanResult draws the recognized words on the
 * overlay and writes the joined text to a file. The photo button unbinds analysis, captures one
 * image and sends it down the same path with edm true, which opens ActViewScanTextResult. When
 * that screen returns, the activity restarts itself for the same parent note; when a capture finds
 * no text or recognition fails, resumeLiveScan binds analysis again instead.
 */
package gmin.app.notepad.free.cam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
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

import app.backup2.ThemeUtils;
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

public class ActTextScaner2 extends AppCompatActivity {
    /**
     * Only the camera is requested, so onRequestPermissionsResult can check grantResults[0] alone
     * and still cover every entry.
     */
    private final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA,};
    /**
     * Single thread shared by the analyzer and the takePicture callback, so live frames and a
     * captured photo are handled one at a time; it is created at the end of onCreate and shut down
     * in onDestroy.
     */
    private ExecutorService cameraExecutor;

    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;

    /**
     * Set by bindUseCases and null until the camera is bound; the torch and zoom buttons do
     * nothing while it is null.
     */
    private Camera camera = null;
    /**
     * Current zoom, which the zoom button cycles through 1, 2, 4 and 8; it is reset to 1 each time
     * the use cases are bound.
     */
    private float zoomRatio = 1.0f;
    /**
     * Torch state last requested by the button, flipped on each tap and used to choose the bulb
     * icon.
     */
    private boolean torchOn = false;


    private Preview preview = null;
    /**
     * Null until bindUseCases runs, for example while permission is still pending; takePhoto
     * returns at once in that case.
     */
    private ImageCapture imageCapture = null;
    /**
     * Live-analysis use case, unbound by takePhoto for the length of a capture and bound again by
     * resumeLiveScan.
     */
    private ImageAnalysis imageAnalysis = null;

    /**
     * Created with the no-argument constructor while the activity is being constructed on the main
     * thread, so its posts run on the main thread; UI work from camera-thread callbacks goes
     * through it.
     */
    private Handler imgHandler = new Handler();
    /**
     * Taken from the "pi" extra and -1 if absent; it is passed on to the result screen and to the
     * restarted scanner.
     */
    private long parentNoteId = -1;
    private long noteId;

    /**
     * Maps the Surface.ROTATION_* constants to degrees; onCreate uses it to pick the landscape
     * layout.
     */
    private static final SparseIntArray rotationDegrees = new SparseIntArray();

    static {
        rotationDegrees.append(Surface.ROTATION_0, 0);
        rotationDegrees.append(Surface.ROTATION_90, 90);
        rotationDegrees.append(Surface.ROTATION_180, 180);
        rotationDegrees.append(Surface.ROTATION_270, 270);
    }

    public ActTextScaner2() {
        noteId = System.currentTimeMillis();
    }

    private void log(String text) {
    }

    /**
     * Checks each listed permission against the application context and returns false at the first
     * one that is not granted.
     */
    private boolean hasCameraPermission() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first entry of getExternalFilesDirs, which is the app's files directory on
     * primary external storage.
     */
    private File getOutputDirectory() {
        File[] mediaDir = ContextCompat.getExternalFilesDirs(this.getApplicationContext(), null);
        return mediaDir[0];
    }

    /**
     * Runs on the main thread after the provider future completes, so get() returns without
     * blocking; an interrupted or failed future is ignored, and then no camera is bound.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            bindUseCases(cameraProvider);
        } catch (ExecutionException | InterruptedException ignore) {
        }
    }

    /**
     * Rebuilds the overlay and the joined text from one recognition result. scaleWidth and
     * scaleHeight are the preview-to-image scale factors from processFrame. When edm is true, the
     * text is also handed to the result screen.
     */
    private void handleScanResult(Text scanResult, float scaleWidth, float scaleHeight, boolean edm) {
        List<Text.TextBlock> items = scanResult.getTextBlocks();

        // A live frame with no text returns here before the overlay is cleared, so the overlay
        // keeps what was last drawn; a captured photo goes back to live scanning instead.
        if (items.size() == 0) {
            // No text-found, cancel & quit
            if (edm) {
                resumeLiveScan(false);
            }
            return;
        }
        graphicOverlay.clear();
        StringBuilder sb = new StringBuilder();
        File storage;
        FileWriter writer;
        // The file SCAN/text_scan.txt under the external files directory is opened without append,
        // so every call that reaches this point truncates it and live frames keep replacing it
        // with the latest text. If opening fails, the method returns with the overlay already
        // cleared and nothing drawn.
        try {
            File[] mediaDir = ContextCompat.getExternalFilesDirs(this, null);
            storage = mediaDir[0];
            File mediaStorage = new File(storage + "/SCAN");
            if (!mediaStorage.exists()) {
                mediaStorage.mkdirs();
            }
            File file = new File(mediaStorage, "text_scan.txt");
            writer = new FileWriter(file);
        } catch (Exception e) {
            return;
        }
        // Joins the text so that every line after the first starts on a new line and every word
        // gets a leading space; for example, a block with the lines "Hello world" and "Bye" gives
        // " Hello world\n Bye".
        for (int y = 0; y < items.size(); y++) {

            List<Text.Line> lines = items.get(y).getLines();
            for (int i = 0; i < lines.size(); i++) {
                List<Text.Element> words = lines.get(i).getElements();
                if (!sb.toString().isEmpty()) {
                    sb.append("\n");
                }
                for (int j = 0; j < words.size(); j++) {

                    // Multiplies the word's box edges by the scale factors before the word is
                    // wrapped in a TextGraphic. With scaleWidth 0.5625, left 400 becomes 225; the
                    // int cast drops any fraction.
                    words.get(j).getBoundingBox().top = (int) (words.get(j).getBoundingBox().top * scaleHeight);
                    words.get(j).getBoundingBox().bottom = (int) (words.get(j).getBoundingBox().bottom * scaleHeight);
                    words.get(j).getBoundingBox().left = (int) (words.get(j).getBoundingBox().left * scaleWidth);
                    words.get(j).getBoundingBox().right = (int) (words.get(j).getBoundingBox().right * scaleWidth);

                    // Corner points get the same scaling, with x multiplied by scaleWidth and y by
                    // scaleHeight.
                    for (int x = 0; x < words.get(j).getCornerPoints().length; x++) {
                        words.get(j).getCornerPoints()[x].x = (int) (words.get(j).getCornerPoints()[x].x * scaleWidth);
                        words.get(j).getCornerPoints()[x].y = (int) (words.get(j).getCornerPoints()[x].y * scaleHeight);
                    }

                    // Only words with non-null text are added to the overlay, and each add posts a
                    // redraw.
                    TextGraphic textGraphic = new TextGraphic(graphicOverlay, words.get(j));
                    if (words.get(j).getText() != null) {
                        graphicOverlay.add(textGraphic);
                    }
                    sb.append(" " + words.get(j).getText());
                }
            }
        }
        // A whitespace-only result neither writes the file nor opens the edit screen; after a
        // captured photo, live scanning goes on.
        if (sb.toString().trim().length() > 0) {
            // Write errors are swallowed here, and the text still goes to the edit screen below.
            try {
                writer.append(sb.toString());
                writer.flush();
                writer.close();
            } catch (Exception e) {
                //
            }
            if (true == edm) {
                // Request code 9038 is matched in onActivityResult, which restarts this scanner
                // once the edit screen returns.
                Intent callEdit = new Intent(this, ActViewScanTextResult.class);
                callEdit.putExtra("st", 0); // 0 - TEXT_FROM_IMAGE
                // "ct" carries the joined text, leading space included, and the result screen puts
                // it into its content field.
                callEdit.putExtra("ct", sb.toString());
                callEdit.putExtra("pi", parentNoteId);
                callEdit.putExtra("edm", true);
                startActivityForResult(callEdit, 9038);
            }
        } else if (edm) {
            resumeLiveScan(false);
        }
    }

    /**
     * After a captured photo that opens no edit screen (no text, or a failure), hides the wait
     * panel and binds live analysis again, which takePhoto unbound. A failure is also reported.
     */
    private void resumeLiveScan(final boolean failed) {
        // Posted because onError arrives on cameraExecutor, while the views must be changed on the
        // main thread.
        imgHandler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.wait_ll).setVisibility(View.GONE);
                if (failed) {
                    ThemeUtils.showMessage(ActTextScaner2.this, getString(R.string.text_failed));
                }
                try {
                    // Only imageAnalysis is bound again; takePhoto never unbinds preview or
                    // imageCapture, so they stay active.
                    ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(ActTextScaner2.this).get();
                    cameraProvider.bindToLifecycle(ActTextScaner2.this, new CameraSelector.Builder()
                            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                            .build(), imageAnalysis);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * At 0 or 180 degrees the two image dimensions are paired with the opposite preview sides.
     * Example: preview 1080x1920, getHeight() 1920, getWidth() 1080, rotation 90 gives scaleWidth
     * 0.5625 and scaleHeight about 1.78.
     */
    private void processFrame(ImageProxy imageProxy, InputImage image, boolean edm, int rotation) {

        // These first values suit 90 and 270 degrees, where the image's width runs along the
        // preview's height.
        float scaleWidth = ((float) previewView.getWidth()) / image.getHeight();
        float scaleHeight = ((float) previewView.getHeight()) / image.getWidth();

        if (rotation == 0 || rotation == 180) {
            scaleWidth = ((float) previewView.getWidth()) / image.getWidth();
            scaleHeight = ((float) previewView.getHeight()) / image.getHeight();
        }

        recognizeText(imageProxy, image, scaleWidth, scaleHeight, edm);
    }

    /**
     * Recognition runs asynchronously, so the frame stays open until it ends. Frames are closed
     * once handled, so the analyzer can deliver the next live one.
     */
    private void recognizeText(ImageProxy imageProxy, InputImage image, float scaleWidth, float scaleHeight, boolean edm) {
        // A recognizer client with the default Latin-script options is requested for every frame.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text scanResult) {
                        // The frame is closed only after handleScanResult returns, so the analyzer
                        // gets no new frame while the overlay and the file are being updated.
                        handleScanResult(scanResult, scaleWidth, scaleHeight, edm);
                        imageProxy.close();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        log("scanner.process((): onFailure()");
                        e.printStackTrace();
                        // On failure the text view is hidden; for a capture, resumeLiveScan also
                        // shows the failure message.
                        TextView result_tv = findViewById(R.id.out_text_tv);
                        result_tv.setVisibility(View.GONE);
                        imageProxy.close();
                        if (edm) {
                            resumeLiveScan(true);
                        }
                    }
                });
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener goes through the main executor, which posts it, so it runs after onCreate
        // has created cameraExecutor, even when the future is already done.
        cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture), ContextCompat.getMainExecutor(this));
    }

    private void takePhoto() {
        if (imageCapture == null) {
            return;
        }
        // Take picture then call OCR then Edit screen
        try {
            ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(this).get();
            // Stopping analysis keeps live frames from clearing the overlay and rewriting the scan
            // file while the photo is processed; resumeLiveScan binds it again.
            cameraProvider.unbind(imageAnalysis);
        } catch (Exception e) {
            e.printStackTrace();
        }

        imgHandler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.wait_ll).setVisibility(View.VISIBLE);
            }
        });

        // This callback runs on cameraExecutor, the same single thread the analyzer uses.
        imageCapture.takePicture(cameraExecutor, new ImageCapture.OnImageCapturedCallback() {
            @SuppressLint("UnsafeOptInUsageError")
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                super.onCaptureSuccess(image);

                int rotationDegrees = image.getImageInfo().getRotationDegrees();
                log("takePicture rotationDegrees: " + rotationDegrees + "  w/h: " + image.getWidth() + "/" + image.getHeight());
                log("takePicture w/h: " + image.getImage().getWidth() + "/" + image.getImage().getHeight());

                // edm true routes the result to the edit screen.
                processFrame(image, InputImage.fromMediaImage(image.getImage(), rotationDegrees), true, rotationDegrees);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                super.onError(exception);
                // A capture error hides the wait panel, reports the failure and restarts live
                // analysis.
                resumeLiveScan(true);
            }
        });
    }

    void bindUseCases(ProcessCameraProvider cameraProvider) {
        // Builds the back-camera preview, capture and analysis use cases and binds all three to
        // this activity's lifecycle, so CameraX starts and stops them with it.
        preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Default capture settings; the captured image is delivered in memory to takePhoto's
        // callback rather than saved as a file.
        imageCapture = new ImageCapture.Builder().build();

        // Getting the text on real-time screen

        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(1920, 1080))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // With STRATEGY_KEEP_ONLY_LATEST, frames that arrive before the previous one is closed are
        // dropped, except the newest, so recognition work does not queue up.
        imageAnalysis.setAnalyzer(cameraExecutor, new ImageAnalysis.Analyzer() {
            @SuppressLint("UnsafeOptInUsageError")
            @Override
            public void analyze(ImageProxy imageProxy) {

                int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                processFrame(imageProxy, InputImage.fromMediaImage(imageProxy.getImage(), rotationDegrees), false, rotationDegrees);
            }
        });

        // The returned camera is the handle that the torch and zoom buttons use.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, imageAnalysis, preview);
        // Every bind starts at 1x, so the zoom cycle starts over as well.
        zoomRatio = 1.0f;
        camera.getCameraControl().setZoomRatio(zoomRatio);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts to any result code from the edit screen: after 300 ms it closes this scanner with
        // RESULT_OK and opens a new one for the same parent note, with a fade transition.
        if (requestCode == 9038) {
            final int delay = 300;
            imgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    setResult(RESULT_OK);
                    finish();
                    startActivity(new Intent (ActTextScaner2.this, ActTextScaner2.class).putExtra("pi", parentNoteId));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, delay);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the layout inflates with it.
        ThemeUtils.applyTheme(this);

        // Display rotation picks the layout: in landscape, 90 degrees uses camera_layout_h_r and
        // any other value uses camera_layout_h_l, while portrait uses camera_layout.
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        final int degrees = rotationDegrees.get(rotation);
        int layoutID;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutID = 90 == degrees ? R.layout.camera_layout_h_r : R.layout.camera_layout_h_l;
        } else {
            layoutID = R.layout.camera_layout;
        }
        this.setContentView(layoutID);
        this.getSupportActionBar().hide();

        // Without an intent nothing below runs, so no views are looked up, no camera starts and no
        // executor is created.
        if (null == getIntent()) {
            return;
        }

        if (getIntent().hasExtra("pi")) {
            parentNoteId = getIntent().getLongExtra("pi", -1);
        }

        previewView = findViewById(R.id.previewView);
        graphicOverlay = findViewById(R.id.graphic_overlay);

        // This screen hides the live text view and the cam_as_btn button, and puts an OCR icon on
        // the capture button.
        findViewById(R.id.out_text_tv).setVisibility(View.GONE);
        findViewById(R.id.cam_as_btn).setVisibility(View.GONE);
        ImageView cam_tp_img = findViewById(R.id.take_photo_btn);
        cam_tp_img.setImageResource(R.drawable.ic_ocr);

        if (hasCameraPermission()) {
            startCamera();
        } else {
            // Request code 10 is matched in onRequestPermissionsResult, which reports a refusal
            // and starts the camera on a grant.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 10);
        }

        // Set up the Take Photo button
        findViewById(R.id.take_photo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        findViewById(R.id.cam_torch_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != camera) {
                    torchOn = !torchOn;
                    camera.getCameraControl().enableTorch(torchOn);
                    if (true == torchOn) {
                        ((ImageView) findViewById(R.id.cam_torch_btn)).setImageResource(R.drawable.ic_bulb_on);
                    } else {
                        ((ImageView) findViewById(R.id.cam_torch_btn)).setImageResource(R.drawable.ic_bulb_off);
                    }
                }
            }
        });

        findViewById(R.id.cam_zoom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != camera) {
                    // Zoom cycles through 1, 2, 4, 8 and back to 1: at 4 the test 4 <= 4 still
                    // doubles it to 8, and 8 then resets to 1.
                    if (zoomRatio <= 4.0f) {
                        zoomRatio *= 2;
                    } else {
                        zoomRatio = 1.0f;
                    }
                    camera.getCameraControl().setZoomRatio(zoomRatio);
                }
            }
        });

        getOutputDirectory();

        cameraExecutor = Executors.newSingleThreadExecutor();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish but accepts no new ones.
        cameraExecutor.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // Code 10 is the request made in onCreate; an empty grantResults, as from a cancelled
        // request, counts as a refusal.
        if (requestCode == 10) {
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
    }
}
