package gmin.app.notepad.free.map;

import android.widget.ZoomButtonsController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host piece: Robolectric's own shadow skips the real constructor but not these two, which osmdroid calls. */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsControllerShadow {
    @Implementation protected void setZoomInEnabled(boolean enabled) { }
    @Implementation protected void setZoomOutEnabled(boolean enabled) { }
}
