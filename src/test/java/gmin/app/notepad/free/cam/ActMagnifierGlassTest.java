/*
 * Tests the camera screens under Robolectric. One test opens the magnifier from the notes list's
 * menu, then checks that the torch icon toggles and that zoom steps through its cycle. The other
 * tests answer the runtime camera permission request directly through onRequestPermissionsResult.
 * One answers with a denial on the magnifier; the other grants the permission for each of four
 * camera activities in turn. Results are read from the drawable resource an image view was built
 * from, from a private field read by reflection, and from the latest toast.
 */
package gmin.app.notepad.free.cam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import gmin.app.notepad.free.AppStart;
import gmin.app.notepad.free.R;

/** The magnifier from the notes list's menu: preview, zoom and torch through the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActMagnifierGlassTest {

    @Test
    public void magnifierZoomsAndLights() throws Exception {
        Activity list = AppStart.start();
        list.findViewById(R.id.menu_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.magnifier_btn).performClick();
        // Idling lets the menu click's posted work record the magnifier's start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(list).getNextStartedActivity();
        // The magnifier is built from the intent the list used, then idled again so its setup work
        // runs.
        ActMagnifierGlass glass = Robolectric.buildActivity(ActMagnifierGlass.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView torch = glass.findViewById(R.id.cam_torch_btn);
        torch.performClick();
        // getCreatedFromResId tells which drawable resource the torch view now shows, so two taps
        // should give on and then off.
        assertEquals(R.drawable.ic_bulb_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
        torch.performClick();
        assertEquals(R.drawable.ic_bulb_off, shadowOf(torch.getDrawable()).getCreatedFromResId());
        StringBuilder zooms = new StringBuilder();
        for (int n = 0; n < 4; n++) {
            // zoomRatio is read by reflection before each tap; four reads show 2 doubling to 4 and
            // 8, then wrapping back to 2.
            zooms.append(ReflectionHelpers.<Float>getField(glass, "zoomRatio")).append(' ');
            glass.findViewById(R.id.cam_zoom_btn).performClick();
        }
        assertEquals("2.0 4.0 8.0 2.0 ", zooms.toString());
    }

    /** The harmless mistake: the camera refused; the screen says what that means. */
    @Test
    public void cameraRefusedIsExplained() {
        ActMagnifierGlass glass = Robolectric.buildActivity(ActMagnifierGlass.class).setup().get();
        // The screen asks for the permission during setup; reusing its request code and
        // permissions lets the answer match that request.
        ShadowActivity.PermissionsRequest asked = shadowOf(glass).getLastRequestedPermission();
        glass.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Canceled, Now your application cannot access CAMERA.", ShadowToast.getTextOfLatestToast());
    }

    /** First start without the camera permission: the user allows it in the dialog, and each camera screen's camera starts. */
    @Test
    public void cameraAllowedStarts() {
        // The same grant-then-torch check runs once per camera screen class.
        for (Class<? extends Activity> cls : Arrays.asList(ActMagnifierGlass.class, ActPhotoCam.class, ActTextScaner.class, ActTextScaner2.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
            ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            // The permission is granted on the application before the result is delivered, so the
            // screen's own permission checks pass as well.
            shadowOf(c.get().getApplication()).grantPermissions(asked.requestedPermissions);
            c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            shadowOf(Looper.getMainLooper()).idle();
            ImageView torch = c.get().findViewById(R.id.cam_torch_btn);
            torch.performClick();
            // The class name is the assertion message, so a failure names the screen that did not
            // light its torch.
            assertEquals(cls.getSimpleName(), R.drawable.ic_bulb_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
            c.pause().stop().destroy();
            // Denying the permission again makes the next class in the loop start without it and
            // ask once more.
            shadowOf(c.get().getApplication()).denyPermissions(asked.requestedPermissions);
        }
    }
}
