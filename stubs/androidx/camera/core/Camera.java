// Stand-in for CameraX's Camera (androidx.camera.core; the camera is a device).
package androidx.camera.core;

public class Camera {
    private final CameraControl control = new CameraControl();

    public CameraControl getCameraControl() { return control; }
}
