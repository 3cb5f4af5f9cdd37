// Stand-in for CameraX's ImageCapture (androidx.camera.core; the camera is a device). A capture is the
// picture that ImageProxy makes (the file the system property "camera.image" names, or a blank frame):
// written as a JPEG file, or handed over as an ImageProxy. Aspect ratio and capture mode change nothing.
package androidx.camera.core;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

public class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    public static class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) { return this; }
        public Builder setCaptureMode(int captureMode) { return this; }
        public ImageCapture build() { return new ImageCapture(); }
    }

    public static class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) { this.file = file; }

        public static class Builder {
            private final File file;

            public Builder(File file) { this.file = file; }
            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public static class OutputFileResults {}

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);
        void onError(ImageCaptureException exception);
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {}
        public void onError(ImageCaptureException exception) {}
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        executor.execute(() -> {
            try {
                ImageIO.write(ImageProxy.picture(), "jpg", options.file);
            } catch (IOException | RuntimeException e) {
                callback.onError(new ImageCaptureException(e));
                return;
            }
            callback.onImageSaved(new OutputFileResults());
        });
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        executor.execute(() -> callback.onCaptureSuccess(new ImageProxy(null)));
    }
}
