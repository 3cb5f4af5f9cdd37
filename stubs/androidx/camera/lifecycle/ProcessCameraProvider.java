// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle; the camera is a device). One
// provider, ready at once; binding use cases to a lifecycle owner starts them (see ImageAnalysis).
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) useCase.bind(owner);
        return new Camera();
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) useCase.bind(null);
    }
}
