// Stand-in for CameraX's CameraControl (androidx.camera.core; the camera is a device). Zoom and torch are
// accepted and change nothing in the frames.
package androidx.camera.core;

public class CameraControl {
    public void setZoomRatio(float ratio) {}
    public void enableTorch(boolean torch) {}
}
