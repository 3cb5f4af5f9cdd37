package orientation;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reduces the device angle to four codes and reports only changes: 1 upright, 2 left side up
 * (90 degrees), 3 upside down, 4 right side up (270 degrees).
 */
public abstract class CustomOrientationEventListener extends OrientationEventListener {
    private int lastOrientation = 0;

    public CustomOrientationEventListener(Context context) {
        super(context);
    }

    public abstract void onSimpleOrientationChanged(int simpleOrientation);

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) return;
        // Each code covers 90 degrees centred on its angle, e.g. 46..135 gives 2.
        int simpleOrientation = ((orientation + 45) / 90) % 4 + 1;
        if (simpleOrientation != lastOrientation) {
            lastOrientation = simpleOrientation;
            onSimpleOrientationChanged(simpleOrientation);
        }
    }
}
