/*
 * Drives the map screen through the app's own flows with Robolectric: a note is opened from the
 * notes list, a button or row in it starts the map, and openMap builds the map activity from that
 * started intent. Tile downloads are switched off after create and before start, so each map runs
 * offline. Every map controller goes into maps so the @After method can take it down. The helpers
 * tap, menu and dialogButton advance the paused main looper after clicking, so work the screen
 * posts has run before a test asserts. Results are read back from views, the database, shared
 * preferences, settings and Robolectric shadows.
 */
package gmin.app.notepad.free.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import app.backup2.ColorRecord;
import app.backup2.DatabaseSetup;
import app.backup2.LocationDb;
import app.backup2.NotepadDbHelper;
import gmin.app.notepad.free.AppConfigActivity;
import gmin.app.notepad.free.AppStart;
import gmin.app.notepad.free.EditMeasActivity;
import gmin.app.notepad.free.R;
import java.time.Duration;
import java.util.ArrayList;
import mapui.DayNightTileOverlay;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs of the map screen: add/open/edit/delete a location, follow the GPS position, share it, screenshot/colours/brightness. */
@RunWith(RobolectricTestRunner.class)
public class MapOsmViewEditLocActTest {
    /**
     * Every map opened by openMap is added here; closeMaps walks the whole list, so a test may
     * open several maps.
     */
    final ArrayList<ActivityController<MapOsmViewEditLocAct>> maps = new ArrayList<>();

    /** Destroyed maps stop their tile threads. */
    @After
    public void closeMaps() {
        // The controller calls go pause, stop, destroy, the order Android's lifecycle runs them
        // in.
        for (ActivityController<MapOsmViewEditLocAct> c : maps) c.pause().stop().destroy();
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals text.
     * contentEquals compares by content, so styled text also matches. It returns null when nothing
     * matches, and the callers then fail with a NullPointerException.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Moves the main looper's clock ahead by ms and runs every task that falls due in that time;
     * idle(0) runs only the tasks already due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The note "First task" as its row in the notes list opens it. */
    static ActivityController<EditMeasActivity> openNote() throws Exception {
        // AppStart.start returns the notes list activity this click is made on.
        Activity list = AppStart.start();
        withText(list.findViewById(R.id.meas_sellist), "First task").performClick();
        // The row click only records an intent; getNextStartedActivity takes it, and setup brings
        // the note editor up to resumed.
        return Robolectric.buildActivity(EditMeasActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /** The map screen the activity has just started, with no tile downloads. */
    ActivityController<MapOsmViewEditLocAct> openMap(Activity from) {
        // getNextStartedActivity consumes the recorded intent, so each call handles one start; the
        // assert fails if the last screen started anything other than the map.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(MapOsmViewEditLocAct.class.getName(), i.getComponent().getClassName());
        // Only create runs here, so the map view exists but has not started yet, and downloads can
        // still be turned off before it does.
        ActivityController<MapOsmViewEditLocAct> c = Robolectric.buildActivity(MapOsmViewEditLocAct.class, i).create();
        ((MapView) c.get().findViewById(R.id.map)).setUseDataConnection(false);
        maps.add(c);
        // The rest of the lifecycle, up to visible, runs after the offline switch, so the map
        // never runs with downloads on.
        return c.start().postCreate(null).resume().visible();
    }

    /** The seeded location "Test location" of the note, opened from its row. */
    ActivityController<MapOsmViewEditLocAct> openSeededLocation() throws Exception {
        Activity note = openNote().get();
        ((View) withText(note.findViewById(R.id.loc_rows_ll), "Test location").getParent()).performClick();
        return openMap(note);
    }

    /**
     * Sends a down and an up 50 ms apart at one pixel, then idles past the double-tap timeout.
     * Only after that wait can the map treat the touch as a single tap and not the first half of a
     * double tap. Returns the geo point under that pixel, read from the map's projection, which is
     * the point the screen should have taken.
     */
    static GeoPoint tap(Activity map, int x, int y) {
        MapView mv = map.findViewById(R.id.map);
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
        return (GeoPoint) mv.getProjection().fromPixels(x, y);
    }

    /**
     * Opens the menu, clicks one of its buttons, then idles 250 ms so the screen's posted work has
     * run.
     */
    static void menu(Activity map, int button) {
        map.findViewById(R.id.menu_btn_ll).performClick();
        map.findViewById(button).performClick();
        idle(250);
    }

    /**
     * Clicks a button in the most recently shown dialog, then runs the tasks already due.
     */
    static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(0);
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Loads the location rows stored under 1, the same value the tests pass as "pi".
     */
    static ArrayList<ColorRecord> rows(Context c) { return LocationDb.loadRows(1, c, new NotepadDbHelper(c)); }

    /** Title and snippet of each marker on the map. */
    static String items(Activity map) {
        // Each item of each ItemizedIconOverlay adds its title and snippet followed by a space, so
        // two markers titled t and a with snippets t and n give "tt an ".
        String items = "";
        for (Overlay o : ((MapView) map.findViewById(R.id.map)).getOverlays())
            if (o instanceof ItemizedIconOverlay) for (int i = 0; i < ((ItemizedIconOverlay<?>) o).size(); i++)
                items += ((ItemizedIconOverlay<?>) o).getItem(i).getTitle() + ((ItemizedIconOverlay<?>) o).getItem(i).getSnippet() + " ";
        return items;
    }

    @Test
    public void addOpenEditAndDeleteALocationOfANote() throws Exception {
        ActivityController<EditMeasActivity> noteC = openNote();
        EditMeasActivity note = noteC.get();
        note.findViewById(R.id.add_item_btn).performClick();
        dialogButton(R.id.add_loc_btn);
        // The note's add dialog has just started the map for a new location.
        MapOsmViewEditLocAct map = openMap(note).get();
        GeoPoint p = tap(map, 200, 150);
        // Tapping sets the point, and the screen shows it as latitude and longitude with six
        // decimals each.
        assertEquals(String.format("%.6f, %.6f", p.getLatitude(), p.getLongitude()), text(map, R.id.gps_data_tv));
        ((EditText) map.findViewById(R.id.name_etv)).setText("Harbour");
        map.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // Pausing and resuming the note makes it reload its rows; the new location is listed after
        // the seeded one.
        noteC.pause().resume();
        assertEquals("Test location\nHarbour\n", AppStart.texts(note.findViewById(R.id.loc_rows_ll)));
        // Index 1 is the new row, since index 0 is the seeded "Test location".
        ColorRecord row = rows(note).get(1);
        assertEquals(p.getLatitude(), row.getValues().getAsDouble("poi_gpsLat"), 1e-9);
        assertEquals(p.getLongitude(), row.getValues().getAsDouble("poi_gpsLon"), 1e-9);

        // open it again: centred on it, browse mode; edit its name and description
        ((View) withText(note.findViewById(R.id.loc_rows_ll), "Harbour").getParent()).performClick();
        ActivityController<MapOsmViewEditLocAct> mc = openMap(note);
        map = mc.get();
        // The centre is compared within 1e-3 degrees and not within 1e-9, because only the
        // centring is being checked, not the stored value.
        GeoPoint c = (GeoPoint) ((MapView) map.findViewById(R.id.map)).getMapCenter();
        assertEquals(p.getLatitude(), c.getLatitude(), 1e-3);
        assertEquals(p.getLongitude(), c.getLongitude(), 1e-3);
        // A hidden footer means the map opened in browse mode, not in edit mode.
        assertEquals(View.GONE, map.findViewById(R.id.footer_layout).getVisibility());
        menu(map, R.id.edit_loc_btn);
        ((EditText) map.findViewById(R.id.name_etv)).setText("Old harbour");
        ((EditText) map.findViewById(R.id.descr_etv)).setText("by the crane");
        mc.pause().stop().restart().resume(); // back from another screen: the typing stays
        map.findViewById(R.id.ok_btn).performClick();
        // Saving an edit that began in browse mode returns to browse mode; the screen stays open.
        assertEquals(View.GONE, map.findViewById(R.id.footer_layout).getVisibility());
        assertEquals("Old harbour", rows(note).get(1).getValues().getAsString("poi_name"));
        assertEquals("by the crane", rows(note).get(1).getValues().getAsString("poi_desc"));

        // delete it
        map.findViewById(R.id.delete_btn).performClick();
        dialogButton(R.id.ok_btn);
        // The screen's result carries the deleted row's id under "del", so the note can drop it.
        assertEquals(row.getId(), shadowOf(map).getResultIntent().getLongExtra("del", 0));
        assertTrue(map.isFinishing());
        noteC.pause().resume();
        assertEquals("Test location\n", AppStart.texts(note.findViewById(R.id.loc_rows_ll)));
    }

    @Test
    public void followingThePositionShowsDistanceAndArrowInTheSetUnit() throws Exception {
        AppStart.start();
        // One click on the config screen's units button switches it to miles.
        Activity cfg = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        cfg.findViewById(R.id.units_btn_iv).performClick();
        assertEquals("mi", text(cfg, R.id.units_btn_iv));
        MapOsmViewEditLocAct map = openSeededLocation().get();
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        map.findViewById(R.id.my_location_ll).performClick();
        // Robolectric shows no permission dialog, so the test grants whatever the screen asked for
        // and calls the result callback itself with the request code and two grants.
        String[] asked = shadowOf(map).getLastRequestedPermission().requestedPermissions;
        shadowOf(map.getApplication()).grantPermissions(asked);
        map.onRequestPermissionsResult(3892, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.0);
        // The shadow hands this fix to the screen's registered listener; idle(0) then runs the
        // work that follows.
        shadowOf(lm).simulateLocation(here);
        idle(0);

        assertEquals(View.VISIBLE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        // The seeded location sits at 52.409523, 12.945831 (see the sharing test). From 52.5, 13.0
        // that is about 10.06 km north-south and 3.67 km east-west, about 10.71 km in all, shown
        // as 6.66 mi in the set unit.
        assertEquals("6.66 mi", text(map, R.id.targetDistance_tv) + " " + text(map, R.id.distanceUnit_tv));
        // The last fix is saved in the config as "lat,lon".
        assertEquals("52.5,13.0", DatabaseSetup.getConfigValue(map, map.getString(R.string.appCfg_lastKnownLocation)));
        assertEquals("tt tn an ", items(map)); // target pin, arrow towards it, own position

        map.findViewById(R.id.my_location_ll).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        // Switching tracking off removes the screen's location listener as well as the distance
        // panel.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        map.findViewById(R.id.my_location_ll).performClick(); // on again, no fix yet: only the pin
        assertEquals("tt ", items(map));
        assertEquals(View.GONE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
    }

    @Test
    public void sharingByTextMessageOrEmailCarriesTheCoordinates() throws Exception {
        MapOsmViewEditLocAct map = openSeededLocation().get();
        PackageManager pm = map.getPackageManager();
        // Two apps are registered with the package manager so the text-message intent (SENDTO with
        // an smsto scheme) and the mail intent (SEND with message/rfc822) each resolve to a
        // handler.
        ComponentName sms = new ComponentName("sms.app", "sms.app.Compose"), mail = new ComponentName("mail.app", "mail.app.Send");
        shadowOf(pm).addActivityIfNotPresent(sms);
        shadowOf(pm).addActivityIfNotPresent(mail);
        IntentFilter f = new IntentFilter(Intent.ACTION_SENDTO);
        f.addDataScheme("smsto");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(sms, f);
        f = IntentFilter.create(Intent.ACTION_SEND, "message/rfc822");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(mail, f);
        // The OpenStreetMap link the screen builds: marker at the seeded point and zoom 14 in the
        // fragment.
        String link = "https://www.openstreetmap.org/?mlat=52.409523&mlon=12.945831#map=14/52.409523/12.945831";

        menu(map, R.id.share_loc_btn);
        dialogButton(R.id.sms_btn);
        Intent sent = shadowOf(map).getNextStartedActivity();
        assertEquals("smsto:", sent.getDataString());
        // The message body starts with the location's name.
        assertTrue(sent.getStringExtra("sms_body"), sent.getStringExtra("sms_body").startsWith("Location:  Test location\n"));
        assertTrue(sent.getStringExtra("sms_body").contains("https://www.google.com/maps/place/52.409523,12.945831/@52.409523,12.945831,14z"));
        assertTrue(sent.getStringExtra("sms_body").contains(link));

        menu(map, R.id.share_loc_btn);
        dialogButton(R.id.email_btn);
        // The started intent carries the mail intent inside its EXTRA_INTENT extra.
        Intent mailIntent = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Location:  Test location", mailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mailIntent.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void screenshotColourModeAndBrightness() throws Exception {
        ActivityController<MapOsmViewEditLocAct> c = openSeededLocation();
        MapOsmViewEditLocAct map = c.get();
        MapView mv = map.findViewById(R.id.map);

        menu(map, R.id.day_night_mode_btn);
        // The n1 choice stores colour mode 3 under "map_color_mode" in the preferences file named
        // after the package, and changes the menu button's icon.
        dialogButton(R.id.n1_btn);
        assertEquals(3, map.getSharedPreferences(map.getPackageName(), 0).getInt("map_color_mode", 0));
        assertEquals(R.drawable.ic_day_mode_night, shadowOf(((ImageView) map.findViewById(R.id.day_night_mode_btn)).getDrawable()).getCreatedFromResId());
        // The tile overlay is the first overlay; in this mode it keeps a colour filter.
        DayNightTileOverlay tiles = (DayNightTileOverlay) mv.getOverlays().get(0);
        assertNotNull(ReflectionHelpers.getField(tiles, "currentColorFilter"));

        // SCREEN_BRIGHTNESS runs from 0 to 255. From 100, one plus click gives 115, and 115 of 255
        // is about 45%, which is what the label shows.
        Settings.System.putInt(map.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        menu(map, R.id.day_night_mode_btn);
        dialogButton(R.id.set_bright_btn);
        assertEquals(View.VISIBLE, map.findViewById(R.id.brightness_dlg).getVisibility());
        map.findViewById(R.id.br_plus_btn).performClick();
        assertEquals(115, Settings.System.getInt(map.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals("45%", text(map, R.id.br_auto_lbl));

        menu(map, R.id.prt_map_btn);
        // Printing hides the zoom buttons and draws the tiles without the colour filter; resuming
        // the screen brings back both.
        assertEquals(View.GONE, map.findViewById(R.id.zoom_btns_ll).getVisibility());
        assertNull(ReflectionHelpers.getField(tiles, "currentColorFilter")); // printed in plain colours
        c.pause().resume();
        assertEquals(View.VISIBLE, map.findViewById(R.id.zoom_btns_ll).getVisibility());
        assertNotNull(ReflectionHelpers.getField(tiles, "currentColorFilter"));
    }

    @Test
    public void savingANewLocationWithoutAPointShowsAMessage() throws Exception {
        Activity note = openNote().get();
        note.findViewById(R.id.add_item_btn).performClick();
        dialogButton(R.id.add_loc_btn);
        MapOsmViewEditLocAct map = openMap(note).get();
        ((EditText) map.findViewById(R.id.name_etv)).setText("Harbour");
        map.findViewById(R.id.ok_btn).performClick();
        // Nothing was tapped, so there is no point. The screen shows a toast and stays open, and
        // only the seeded row is stored.
        assertEquals("Please tap the map to set the location", ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());
        assertEquals(1, rows(map).size());
    }

    @Test
    public void cancelAndSaveRulesOfTheEditor() throws Exception {
        Activity note = openNote().get();
        note.findViewById(R.id.add_item_btn).performClick();
        dialogButton(R.id.add_loc_btn);
        MapOsmViewEditLocAct map = openMap(note).get();
        tap(map, 100, 100);
        map.findViewById(R.id.ok_btn).performClick(); // no name: the name panel opens, nothing is saved
        // The name panel is shown.
        assertEquals(View.VISIBLE, map.findViewById(R.id.edit_desr_dlg_ll).getVisibility());
        map.findViewById(R.id.cancel_btn).performClick();
        // Cancelling a new location ends the screen with RESULT_CANCELED and stores nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        assertEquals(1, rows(map).size());

        ((View) withText(note.findViewById(R.id.loc_rows_ll), "Test location").getParent()).performClick();
        map = openMap(note).get();
        menu(map, R.id.edit_loc_btn);
        // Edit from the menu shows the footer, so the screen is in edit mode.
        assertEquals(View.VISIBLE, map.findViewById(R.id.footer_layout).getVisibility());
        map.findViewById(R.id.cancel_btn).performClick(); // an edit begun while browsing goes back to browsing
        assertEquals(View.GONE, map.findViewById(R.id.footer_layout).getVisibility());
        assertFalse(map.isFinishing());
    }

    @Test
    public void aLocationThatIsGoneClosesTheScreen() throws Exception {
        Activity list = AppStart.start();
        // No location with id 99 exists under "pi" 1, so the map closes itself as soon as it
        // opens.
        list.startActivity(new Intent(list, MapOsmViewEditLocAct.class).putExtra("pi", 1L).putExtra("li", 99L).putExtra("md", 2));
        MapOsmViewEditLocAct map = openMap(list).get();
        assertTrue(map.isFinishing());
    }

    @Test
    public void trackingWithGpsOffOpensTheLocationSettings() throws Exception {
        ActivityController<MapOsmViewEditLocAct> c = openSeededLocation();
        MapOsmViewEditLocAct map = c.get();
        // Permissions are granted up front, so the click goes straight on to checking the GPS
        // provider, which is off.
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        map.findViewById(R.id.my_location_ll).performClick();
        idle(900);
        // After 900 ms the screen has opened the location source settings, and its listener is
        // still registered.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        c.pause().stop(); // GPS turned on in the settings, then back: tracking goes on
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        c.restart().resume();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void brightnessStepsAndTheWriteSettingsPermission() throws Exception {
        MapOsmViewEditLocAct map = openSeededLocation().get();
        menu(map, R.id.day_night_mode_btn);
        dialogButton(R.id.set_bright_btn);
        // Near the top, one plus click from 235 shows 100%. Near the bottom, one minus click from
        // 5 leaves 2, not a negative value.
        Settings.System.putInt(map.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 235);
        map.findViewById(R.id.br_plus_btn).performClick();
        assertEquals("100%", text(map, R.id.br_auto_lbl));
        Settings.System.putInt(map.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 5);
        map.findViewById(R.id.br_minus_btn).performClick();
        assertEquals(2, Settings.System.getInt(map.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        map.findViewById(R.id.br_auto_cb).performClick();
        // Ticking the auto box switches the label to "Auto".
        assertEquals("Auto", text(map, R.id.br_auto_lbl));

        AppOpsManager ops = (AppOpsManager) map.getSystemService(Context.APP_OPS_SERVICE);
        // Once write-settings access is refused, a plus click opens the manage-write-settings
        // screen instead, and the label keeps "Auto".
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), map.getPackageName(), AppOpsManager.MODE_ERRORED);
        map.findViewById(R.id.br_plus_btn).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
        assertEquals("Auto", text(map, R.id.br_auto_lbl));
    }
}
