// Stand-in for CameraX's ImageAnalysis (androidx.camera.core; the camera is a device). While it is bound to
// a lifecycle owner that is not destroyed and has an analyzer, it hands the analyzer one frame (an
// ImageProxy, see there) at a time on the analyzer's executor, and the next one when that frame is closed
// (keep only latest). Frames have the size of their picture, whatever the target resolution.
package androidx.camera.core;

import android.util.Size;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static class Builder {
        public Builder setTargetResolution(Size size) { return this; }
        public Builder setBackpressureStrategy(int strategy) { return this; }
        public ImageAnalysis build() { return new ImageAnalysis(); }
    }

    private Executor executor;
    private Analyzer analyzer;
    private boolean frameOut;

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
        next();
    }

    @Override
    public synchronized void bind(LifecycleOwner owner) {
        super.bind(owner);
        next();
    }

    private synchronized void next() {
        if (frameOut || owner == null || analyzer == null
                || owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        frameOut = true;
        Analyzer a = analyzer;
        executor.execute(() -> a.analyze(new ImageProxy(this::closed)));
    }

    private synchronized void closed() {
        frameOut = false;
        next();
    }
}
