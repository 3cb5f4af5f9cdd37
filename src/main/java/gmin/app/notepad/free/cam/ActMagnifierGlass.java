/*
 * Turns the back camera into an on-screen magnifier: a live preview at 2x zoom, with buttons that
 * toggle the torch and cycle the zoom. onCreate checks the camera permission and then either calls
 * startCamera directly or requests the permission, in which case onRequestPermissionsResult calls
 * startCamera once it is granted. startCamera waits for the CameraX provider without blocking.
 * bindCamera then ties the preview to this activity's lifecycle and stores the Camera that both
 * button handlers need. The screen stays locked to portrait, and an orientation listener turns the
 * buttons to match how the device is held; it is enabled in onResume and disabled in onPause and
 * onDestroy.
 */
package gmin.app.notepad.free.cam;

import orientation.CustomOrientationEventListener;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.backup2.ThemeUtils;

import gmin.app.notepad.free.R;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActMagnifierGlass extends AppCompatActivity {
    private ExecutorService executor;
    private CustomOrientationEventListener orientationListener;

    private void log(String x) {
    }

    private final String[] requiredPermissions     = new String[]{ Manifest.permission.CAMERA };
    /**
     * Stops at the first permission not granted; with only CAMERA in the list this is a single
     * check.
     */
    private boolean hasCameraPermission() {
        for (String perm : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stays null until bindCamera succeeds, so the torch and zoom buttons do nothing before
     * binding or if binding fails.
     */
    private Camera camera = null;
    /**
     * Current zoom factor; bindCamera resets it to 2 so the field matches the ratio applied on
     * each new binding.
     */
    private float zoomRatio = 2f;
    private boolean torchOn = false;
    private PreviewView previewView;
    private Preview preview = null;

    private static final SparseIntArray degreesByRotation = new SparseIntArray();
    static {
        degreesByRotation.append(Surface.ROTATION_0, 0);
        degreesByRotation.append(Surface.ROTATION_90, 90);
        degreesByRotation.append(Surface.ROTATION_180, 180);
        degreesByRotation.append(Surface.ROTATION_270, 270);
    }

     /**
      * Runs on the main executor after the future has completed, so get() returns without waiting;
      * a failed provider lookup is swallowed and leaves camera null.
      */
     private void onProviderFuture(ListenableFuture<ProcessCameraProvider> future) {
        try {
            ProcessCameraProvider cameraProvider = future.get();
            bindCamera(cameraProvider);
        } catch (ExecutionException | InterruptedException e) {
        }
    }

    private void startCamera() {
        // The provider arrives asynchronously, and the listener runs on the main thread, where
        // CameraX expects lifecycle binding.
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> onProviderFuture(future), ContextCompat.getMainExecutor(this));
    }

    void bindCamera(@NonNull ProcessCameraProvider cameraProvider) {
        preview = new Preview.Builder()
            .build();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Binding to this activity lets CameraX open and close the camera with its lifecycle; the
        // returned Camera gives access to zoom and torch control.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview);
        zoomRatio = 2;
        camera.getCameraControl().setZoomRatio(zoomRatio);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refusal is explained with a long toast; a grant starts the camera.
        if (requestCode == 10) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission Canceled, Now your application cannot access CAMERA.", Toast.LENGTH_LONG).show();
            } else {
                startCamera();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.act_magnifier_glass);
        getSupportActionBar().hide();

        previewView = findViewById(R.id.previewView);

        // Request code 10 is the one onRequestPermissionsResult checks before starting the camera.
        if (hasCameraPermission()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, 10);
        }
        findViewById(R.id.cam_torch_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (camera!=null) {
                    // The flag is flipped before enableTorch and the icon follows the new state,
                    // so the button shows what was just requested.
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
                    // Doubles while the ratio is at most 4 and otherwise wraps: 2 goes to 4, 4 to
                    // 8, and 8, being above 4, back to 2.
                    if (zoomRatio <= 4) zoomRatio *= 2; else zoomRatio = 2;
                    camera.getCameraControl().setZoomRatio(zoomRatio);
                }
            }
        });
        orientationListener = new CustomOrientationEventListener(getBaseContext()) {
            @Override public void onSimpleOrientationChanged(int simpleOrientation) {
                log("customOrientationEventListener->onSimpleOrientationChanged(): "+simpleOrientation);
                // simple orientation codes 1..4 select the rotation of the buttons
                int deg = 0;
                // Angles are absolute, so repeated events for the same orientation animate to the
                // same angle instead of adding up.
                switch (simpleOrientation) {
                    case 1:
                        deg = 0;
                        break;
                    case 2:
                        deg = -90;
                        break;
                    case 3:
                        deg = 180;
                        break;
                    case 4:
                        deg = 90;
                        break;
                }
                int[] rotate_viewIds = new int[]{ R.id.cam_torch_btn, R.id.cam_zoom_btn, };
                for (int viewId : rotate_viewIds) {
                    // Each button turns in place over 500 ms while the layout itself stays
                    // portrait.
                    findViewById(viewId).animate().rotation(deg).setDuration(500).start();
                }
            }
        };

        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        // Orientation events stop reaching the views while the activity is paused.
        orientationListener.disable();
    }
}
