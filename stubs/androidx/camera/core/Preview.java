// Stand-in for CameraX's Preview (androidx.camera.core; the camera is a device). The preview shows nothing.
package androidx.camera.core;

public class Preview extends UseCase {
    public interface SurfaceProvider {}

    public void setSurfaceProvider(SurfaceProvider provider) {}

    public static class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) { return this; }
        public Preview build() { return new Preview(); }
    }
}
