// Stand-in for CameraX's Camera (androidx.camera.core; the camera is a device). a() is the code's minified
// name for getCameraControl().
package androidx.camera.core;

public class Camera {
    private final CameraControl control = new CameraControl();

    public CameraControl a() { return control; }
    public CameraControl getCameraControl() { return control; }
}
