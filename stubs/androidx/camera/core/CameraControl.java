// Stand-in for CameraX's CameraControl (androidx.camera.core; the camera is a device). Zoom and torch are
// accepted and change nothing in the frames. g and k are the code's minified names for setZoomRatio and
// enableTorch.
package androidx.camera.core;

public class CameraControl {
    public void g(float ratio) {}
    public void k(boolean torch) {}
    public void setZoomRatio(float ratio) {}
    public void enableTorch(boolean torch) {}
}
