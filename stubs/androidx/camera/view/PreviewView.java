// Stand-in for CameraX's PreviewView (androidx.camera.view; the camera is a device): an empty FrameLayout
// that is its own surface provider and shows no preview.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout implements Preview.SurfaceProvider {
    public enum ScaleType { FIT_CENTER }

    public PreviewView(Context context, AttributeSet attrs) { super(context, attrs); }

    public Preview.SurfaceProvider getSurfaceProvider() { return this; }

    public void setScaleType(ScaleType scaleType) {}
}
