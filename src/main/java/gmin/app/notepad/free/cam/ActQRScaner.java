/*
 * onCreate keeps the parent note id, starts a one-thread executor and, once camera permission is
 * held, startCamera waits for the camera provider on the main thread. onCameraProviderReady binds
 * a preview and a frame analyser for the back lens to this activity. Each frame is decoded on the
 * executor thread, and the first decoded text is posted to the main thread, which unbinds the
 * analyser and opens the result screen. When that screen returns, this one finishes with
 * RESULT_OK.
 */
package gmin.app.notepad.free.cam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import app.backup2.ThemeUtils;
import gmin.app.notepad.free.R;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera screen that looks for a QR or bar code in the preview frames. The first code found is
 * handed to ActViewScanTextResult as a code scan ("st" 1), which saves it as a text item of note
 * "pi".
 */
public class ActQRScaner extends AppCompatActivity {
    private final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA,};
    private ExecutorService cameraExecutor;
    private PreviewView previewView;
    /**
     * Made while the activity is built on the main thread, so runnables posted to it from the
     * analyser thread run on the main thread.
     */
    private Handler imgHandler = new Handler();
    /**
     * Stays -1 when the caller gives no "pi" extra; it is passed on unchanged.
     */
    private long parentNoteId = -1;
    /**
     * Reused for every frame; only the single executor thread calls it, so decodes never overlap.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    /**
     * If the provider future fails or is interrupted, the exception is dropped and nothing is
     * bound, so the screen shows no preview.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            final ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            final ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
            imageAnalysis.setAnalyzer(cameraExecutor, new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(ImageProxy imageProxy) {
                    final String text = decodeFrame(imageProxy);
                    // A frame with no code must be closed at once, or the analyser would get no
                    // further frame.
                    if (text == null) {
                        imageProxy.close();
                        return;
                    }
                    // The frame stays open until the analysis is unbound, so no further frame
                    // arrives and the code is handed on once.
                    imgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cameraProvider.unbind(imageAnalysis);
                            imageProxy.close();
                            Intent callEdit = new Intent(ActQRScaner.this, ActViewScanTextResult.class);
                            callEdit.putExtra("st", 1); // 1 - BARCODE_FROM_IMAGE
                            callEdit.putExtra("ct", text);
                            callEdit.putExtra("pi", parentNoteId);
                            callEdit.putExtra("edm", true);
                            // Request 9038 is matched in onActivityResult to end the scan.
                            startActivityForResult(callEdit, 9038);
                        }
                    });
                }
            });
            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();
            // Binding to this activity's lifecycle lets CameraX open and close the camera as the
            // activity starts and stops.
            cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
        } catch (ExecutionException | InterruptedException ignore) {
        }
    }

    /**
     * Reads the frame's luminance (the Y plane of a YUV_420_888 frame) and decodes it. Returns
     * the code's text, or null when the frame holds no readable code.
     */
    private String decodeFrame(ImageProxy imageProxy) {
        Image image = imageProxy.getImage();
        Image.Plane yPlane = image.getPlanes()[0];
        ByteBuffer buffer = yPlane.getBuffer();
        // Row stride is the data width and the image width is the crop, so padding at each row end
        // is skipped: a 640-pixel-wide frame with a 672-byte stride reads 640 of every 672 bytes.
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, yPlane.getRowStride(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            // A missing code, a failed checksum or a bad format all throw subclasses of
            // ReaderException, so all of them count as no code.
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Saved or not, the scan ends here and EditMeasActivity rebuilds its text rows.
        if (requestCode == 9038) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.qr_scaner_act);
        getSupportActionBar().hide();

        parentNoteId = getIntent().getLongExtra("pi", -1);
        previewView = findViewById(R.id.previewView);
        cameraExecutor = Executors.newSingleThreadExecutor();

        if (ContextCompat.checkSelfPermission(getApplicationContext(), REQUIRED_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // Request 10 comes back to onRequestPermissionsResult, which starts the camera only
            // when permission is granted.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 10);
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The provider is used on the main executor, since CameraX binds use cases on the main
        // thread.
        cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture), ContextCompat.getMainExecutor(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal or a cancelled request (empty results) leaves the activity open without a
        // camera.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraExecutor.shutdown();
    }
}
