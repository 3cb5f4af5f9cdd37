// Stand-in for CameraX's ImageCaptureException (androidx.camera.core; the camera is a device).
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(Throwable cause) { super(cause); }
}
