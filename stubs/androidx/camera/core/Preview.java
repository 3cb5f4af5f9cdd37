// Stand-in for CameraX's Preview (androidx.camera.core; the camera is a device). The preview shows nothing.
// Builder.g is the code's minified name for setTargetAspectRatio.
package androidx.camera.core;

public class Preview extends UseCase {
    public interface SurfaceProvider {}

    public void setSurfaceProvider(SurfaceProvider provider) {}

    public static class Builder {
        public Builder g(int aspectRatio) { return this; }
        public Preview build() { return new Preview(); }
    }
}
