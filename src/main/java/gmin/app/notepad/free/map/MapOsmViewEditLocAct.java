/*
 * Shows an osmdroid map for a location record tied to a note, lets the user set its point by
 * tapping the map, name and describe it, share or print it, and stores it through LocationDb.
 * onCreate reads the "pi", "li" and "md" extras, builds the map, wires the buttons and loads the
 * record, and onStart then centres and zooms the map. Most redraws funnel into refreshMarkers,
 * which rebuilds the marker overlay from editLat/editLon, the point being edited, and
 * targetLat/targetLon, the device position filled in by the GPS listener. updateDayNightMode
 * clears every overlay and reinstalls the colour overlay, markers and tap overlay, so it runs
 * after the map is set up and again on each zoom. Several flags are static and so outlive one
 * activity instance, which is why onCreate resets them.
 */
package gmin.app.notepad.free.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import mapui.DayNightTileOverlay;
import mapui.DefaultZoomLimits;
import mapui.RotatedArrowView;
import mapui.ZoomLimits;

import gmin.app.notepad.free.R;

import java.io.File;
import java.util.ArrayList;

import androidx.print.PrintHelper;

import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import app.backup2.ButtonDialogs;
import app.backup2.ConfirmDeleteDialog;
import app.backup2.DatabaseSetup;
import app.backup2.LocationDb;
import app.backup2.MapCacheDirs;
import app.backup2.NotepadDbHelper;
import app.backup2.PermissionHelper;
import app.backup2.SmsHelper;
import app.backup2.ThemeUtils;

import app.defaults.DefaultsHolder;

@SuppressWarnings("deprecation")
@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class MapOsmViewEditLocAct extends Activity {
    // Alias for the activity, used inside the anonymous listeners and callbacks below, where this
    // would mean the inner object.
    Activity host = this;
    // Static, so it keeps its value for the whole process; onCreate sets it false, demo mode in
    // onStart sets it true, and onStart passes it to setGpsTracking while tracking is off.
    private static boolean trackingOn = false;
    // Static; onCreate clears it so that the first onStart of each new activity adds the tap
    // overlay and picks the starting zoom, and later onStart calls skip that step.
    private static boolean mapInitialized = false;
    // One listener shared through a static field: setGpsTracking creates it on the first enable
    // and sets it back to null after removeUpdates, so each later enable builds a fresh one.
    private static LocationListener locationListener = null;
    // Mode shown now: MODE_EDIT, MODE_BROWSE, or whatever "md" held (-1 when absent); the tap
    // overlay ignores taps while it is MODE_BROWSE.
    private static int currentMode;
    // From the "pi" extra, -1 if absent; written into the record only when a new location is
    // inserted.
    private static long parentNoteId;
    // From the "li" extra; -1 means a new record, which is inserted on save and gets no delete
    // button, while any other value is loaded, updated or deleted by that id.
    private static long locationId;

    // Main-thread handler: location fixes post their redraw through it, the colour dialog is
    // delayed with it, and it is handed to PermissionHelper.
    final Handler uiHandler = new Handler();
    // Only getUiTheme is read from it, in updateDayNightMode; onCreate sets it before initMap
    // because initMap ends by calling updateDayNightMode.
    ZoomLimits colorModeProvider = null;
    // Loaded in onCreate before setEditMode(launchMode) runs, since the edit branch starts it on
    // the edit-mode icon.
    Animation blinkAnim;

    @SuppressWarnings("unused")
    private static final GeoPoint mapInitPos = new GeoPoint(53.12799835205078, 18.013999938964844);
    @SuppressWarnings("unused")
    private static final GeoPoint mapInitPos2= new GeoPoint(52.517398834228516, 13.405400276184082);
    // Static, created once by updateTileOverlay and reused after that; updateDayNightMode builds
    // its own local overlay of the same name and does not touch this field.
    static  DayNightTileOverlay colorOverlay = null;
    // Set when the "scs" extra is 1; fixed coordinates then replace GPS data, markers are drawn
    // without a fix, and the edit icon does not blink.
    private boolean demoMode = false;

    /**
    * @param entered true (if fullscreen UI) or false (to restore normal UI)
    **/
    private void setFullscreenUi(boolean entered) {
        // Hides the zoom, location and top-right buttons and the footer, and gives the header
        // fixed colours, so the view captured for printing holds little but the map; tiles switch
        // to colour mode 5 through applyTileMode.
        if (entered) {
            findViewById(R.id.act_rl).setBackgroundResource(R.drawable.bg_act_th_lightblue);
            findViewById(R.id.zoom_btns_ll).setVisibility(View.GONE);
            findViewById(R.id.my_location_ll).setVisibility(View.GONE);
            findViewById(R.id.top_right_btns_ll).setVisibility(View.GONE);
            findViewById(R.id.hdr_label).setBackgroundColor(0xFCFCFC);
            ((TextView)findViewById(R.id.hdr_label)).setTextColor(0xFF000000);

            findViewById(R.id.footer_layout).setVisibility(View.GONE);

            applyTileMode(true);
        } else {
            // Restores the themed background and header colours from theme attributes.
            findViewById(R.id.act_rl).setBackgroundResource(ThemeUtils.getAttrResourceId(host, R.attr.actBackground));
            findViewById(R.id.zoom_btns_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.my_location_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.top_right_btns_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.hdr_label).setBackgroundColor(ThemeUtils.getAttrColor(host, R.attr.actHdrAndStatusBarBgColor));
            ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getAttrColor(host, R.attr.textWhiteColor));

            // The footer returns only in edit mode, since setEditMode keeps it hidden while
            // browsing.
            if (edm) findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);

            // Tiles go back to the colour mode saved in shared preferences.
            applyTileMode(false);
        }
}

    // setEditMode
    // -----------------------------------------------
    private static final int MODE_EDIT = 1;
    // launchMode holds the "md" extra for the life of the activity, while currentMode changes as
    // the user enters and leaves editing.
    private static final int MODE_BROWSE = 2;
    private static int launchMode;
    // Boolean twin of currentMode: true after the edit branch of setEditMode, false after the
    // browse branch; the tap overlay and setFullscreenUi read it, and onCreate sets it false
    // before the first setEditMode.
    private static boolean edm;  // is edit  mode
    // Any value other than MODE_BROWSE, including -1 when "md" is missing, takes the edit branch.
    // Browse hides the footer, the edit icon and the dialog OK button and disables both text
    // fields; edit shows and enables them. Either way the description dialog closes and the
    // markers are redrawn so the overlay matches the new state.
    private void setEditMode(int editMode) {
        currentMode = editMode;
        if (editMode == MODE_BROWSE) {
             findViewById(R.id.footer_layout).setVisibility(View.GONE);
             findViewById(R.id.in_edit_mode_ico_ll).setVisibility(View.GONE);
             findViewById(R.id.in_edit_mode_ico).setVisibility(View.GONE);
             // Demo mode skips the blink so the icon stays still; outside demo mode this stops the
             // blink that the edit branch started.
             if (!demoMode) findViewById(R.id.in_edit_mode_ico).clearAnimation();
              findViewById(R.id.dlg_ok_btn).setVisibility(View.GONE);
              findViewById(R.id.dlg_fotter_btns_gap).setVisibility(View.GONE);

              findViewById(R.id.name_etv).setEnabled(false);
              findViewById(R.id.descr_etv).setEnabled(false);
              edm = false;
         } else {
             findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
             findViewById(R.id.in_edit_mode_ico_ll).setVisibility(View.VISIBLE);
             findViewById(R.id.in_edit_mode_ico).setVisibility(View.VISIBLE);
             if (!demoMode) findViewById(R.id.in_edit_mode_ico).startAnimation(blinkAnim);
              findViewById(R.id.dlg_ok_btn).setVisibility(View.VISIBLE);
              findViewById(R.id.dlg_fotter_btns_gap).setVisibility(View.VISIBLE);

              findViewById(R.id.name_etv).setEnabled(true);
              findViewById(R.id.descr_etv).setEnabled(true);
              edm = true;
         }
         findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.GONE);
         // The redraw needs the map; refreshMarkers also returns early without it.
         MapView mv = findViewById(R.id.map);
         if (mv != null) {
             Location cloc = new Location("GPS");
             cloc.setLatitude(targetLat);
             cloc.setLatitude(targetLon);

             refreshMarkers(cloc, 0);
         }

    } // end setEditMode()
    // -----------------------------------------------

     private void addLocationOverlay(MapView mapView, Context ctx) {
         // Installs an invisible gesture overlay: draw does nothing, scrolls pause auto-centring,
         // and in edit mode a single tap moves the edited point to where the finger landed. It is
         // called from updateDayNightMode after each overlay rebuild and once more on the first
         // onStart.
         ResourceProxyImpl resourceProxy;
         resourceProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());

         // Removes the previous instance first, so repeated calls leave a single tap overlay on
         // the map.
         mapView.getOverlays().remove(locationOverlay);
         locationOverlay = null;

         locationOverlay =
             new Overlay(resourceProxy) {
                @Override
                public void draw(Canvas canvas, MapView mapView, boolean shadow) {}
                @Override
                public boolean onScroll(final MotionEvent downEvent, final MotionEvent moveEvent, float distanceX, float distanceY, MapView mapView) {
                     super.onScroll(downEvent, moveEvent, distanceX, distanceY, mapView);

                     // Sets the time ten seconds ahead: a scroll at time t keeps refreshMarkers
                     // from animating to the device position until t + 10000 ms.
                     lastScrollTime = System.currentTimeMillis() + 1000*10;
                     // Returning false leaves the scroll unconsumed, so the map still pans.
                     return false;
                }
               @Override
               public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                    super.onSingleTapConfirmed(e,mapView);
                    // Any tap hides the brightness panel, even while browsing.
                    findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

                    // Taps move the point only in edit mode; in browse mode the map just pans and
                    // zooms.
                    if (currentMode == MODE_BROWSE) return false;

                    if (!edm) return false;

                    int x = (int) e.getX();
                    int y = (int) e.getY();
                    // Converts the tap's screen pixels to latitude and longitude through the
                    // current map projection.
                    GeoPoint gp = (GeoPoint) mapView.getProjection().fromPixels(x, y);

                    Location loc=new Location("gps");
                    loc.setLatitude(gp.getLatitude());
                    loc.setLongitude(gp.getLongitude());

                    // These become the coordinates that saveLocation writes and the position of
                    // the pin in refreshMarkers.
                    editLat  = gp.getLatitude();
                    editLon = gp.getLongitude();

                    ((TextView)findViewById(R.id.gps_data_tv)).setText(String.format("%.6f, %.6f", editLat, editLon));

                    // Stored as "lat,lng" text; buildLocationValues parses it back to centre the
                    // map when no point is being edited.
                    DatabaseSetup.setConfigValue(host, host.getString(R.string.appCfg_lastKnownLocation), gp.getLatitude() + "," + gp.getLongitude());

                    // Re-paint and re-center map
                    Location cloc = new Location("GPS");
                    // Redraws with the device position, so the pin jumps to the tap and the
                    // distance arrow, when shown, is recomputed against the new point.
                    cloc.setLatitude(targetLat);
                    cloc.setLongitude(targetLon);
                    refreshMarkers(cloc, 0 );

                    // Returning false lets the tap go on to other overlays.
                    return false;
               }
         };

         mapView.getOverlays().add(locationOverlay);
    } // addLocationOverlay

     // Creates the shared colour overlay on first use and adds it to the given map, then applies
     // the colour mode saved in shared preferences (default 1), with the UI theme fixed at 1 and
     // the map's current zoom.
     private static void updateTileOverlay(MapView mapView, Context ctx) {
         // NOTE: colorOverlay is static, we create it only once
         if (colorOverlay == null) {
                 colorOverlay = new DayNightTileOverlay(mapView.getTileProvider(), ctx);
                 mapView.getOverlays().add( colorOverlay );
         }
         SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), MODE_PRIVATE);
         int uiTheme = 1;  colorOverlay.applyColorMode(uiTheme, prefs.getInt(ctx.getString(R.string.appShPref_mapColorModeID),  1), mapView.getZoomLevel());

         mapView.invalidate();
     } // end updateTileOverlay

     // Returns true when it opened the system screen for granting write access to settings, and
     // callers then stop; returns false when writing is already allowed or the device runs below
     // API 23, where the check is skipped.
     private boolean ensureWriteSettings(Context ctx) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             if (!Settings.System.canWrite(getApplicationContext())) {
                 // Ask user permission to modify settings ...
                 Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS , Uri.parse("package:" + getPackageName()));
                 startActivity(i);
                 return true;
             }
         }
         return false;
     }

     // The returned ContentValues hold the last known location or a fixed default one
     private ContentValues buildLocationValues() {
          // Both keys start at -1 and are overwritten below on every path, so the caller always
          // gets numbers.
          ContentValues cv = new ContentValues();

          cv.put("lat", -1.0);
          cv.put("lng", -1.0);

         // latitude and longitude of the last known location:
         String lastKnownLocation = DatabaseSetup.getConfigValue(host, host.getString(R.string.appCfg_lastKnownLocation));
         double nlatd = -1;
         double nlong = -1;
         // Splits at the first comma and parses each half on its own, so "52.5,13.4" gives 52.5
         // and 13.4, and a bad half leaves only that value at -1.
         if (lastKnownLocation != null && !lastKnownLocation.isEmpty() && lastKnownLocation.contains(",")) {
             try {
                 String latt = lastKnownLocation.substring(0, lastKnownLocation.indexOf(","));
                 nlatd = Double.parseDouble(latt);
             } catch (Exception e3) { }
             try {
                 String lngg = lastKnownLocation.substring(lastKnownLocation.indexOf(",") + 1);
                 nlong = Double.parseDouble(lngg);
             } catch (Exception e) { }
         }
         // If still have nothing...
         if (nlatd == -1 && nlong == -1) {
             cv.put("lat", 52.51582);
             cv.put("lng", 13.45779);
         } else {
             cv.put("lat", nlatd);
             cv.put("lng", nlong);
         }
         return cv;
     }

     // Points the tile cache at app storage, picks the MAPNIK source, turns on multi-touch with
     // the built-in zoom buttons off, installs the colour overlay, sets zoom 4 within the
     // DefaultZoomLimits range and hooks zoom events. It ends with updateDayNightMode, which needs
     // colorModeProvider and the layout already in place.
     private void initMap(Activity act) {
             try {
              // osmdroid sends this value as the user agent of its tile requests; a failure to set
              // it is ignored.
              OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.notepad.free");
             } catch (Exception eex) {}

          // When external storage is not chosen, the tile cache goes to the "tiles" folder under
          // the app's cache directory and offline maps to that directory; failures while creating
          // folders or setting paths are ignored.
          boolean b = (new DefaultsHolder()).useExternalStorage(getApplicationContext());
          if (!b) {
           File cacheDir = new File(MapCacheDirs.getCacheDirPath(host));
           try { cacheDir.mkdir(); } catch (Exception eee) {}

           File cacheDir2 = new File(cacheDir.getPath() + "/tiles");
           try { cacheDir2.mkdirs();  } catch (Exception eee) {}

           try {
            OpenStreetMapTileProviderConstants.setCachePath(cacheDir.getPath() + "/tiles");
           } catch (Exception eex) {}
           try {
            OpenStreetMapTileProviderConstants.setOfflineMapsPath(cacheDir.getPath());
           } catch (Exception eex) {}
          }
             final MapView mapView = act.findViewById(R.id.map);

              mapView.setTileSource(TileSourceFactory.MAPNIK);
              mapView.setBuiltInZoomControls(false);
              mapView.setMultiTouchControls(true);

              // Runs before the first setZoom; updateDayNightMode at the end of this method clears
              // the overlays and installs its own colour overlay.
              updateTileOverlay(mapView, act.getApplicationContext());
              int zoom = 4;
              mapView.getController().setZoom(zoom);

              // Limits come from DefaultZoomLimits, so pinch zoom and the zoom buttons stay within
              // its range.
              ZoomLimits zoomLimits = new DefaultZoomLimits();
              mapView.setMinZoomLevel(zoomLimits.getMinZoomLevel());
              mapView.setMaxZoomLevel(zoomLimits.getMaxZoomLevel());

              // Each zoom rebuilds the overlays, because the colour mode is applied with the zoom
              // level as an argument.
              mapView.setMapListener(new MapAdapter() {
                @Override
                public boolean onZoom(final ZoomEvent z) {
                    updateDayNightMode();
                    return super.onZoom(z);
                }
              });

              updateDayNightMode();
     } // end initMap

    // Hold the device's latest GPS position, written by the location listener; -1 for both means
    // no fix, and setGpsTracking resets them when tracking stops.
    private double targetLat = -1;
    private double targetLon = -1;
    // Heading of the last fix that carried one.
    float bearing;

    //  Overlays
    // -----------------------------------------------
    private ItemizedIconOverlay<OverlayItem> itemOverlay;
    // Coordinates of the location being edited; the pair -1, -1 means no point yet, which hides
    // the pin and blocks saving and sharing.
    double editLat = -1;
    double editLon = -1;
    // Reused list, cleared on each refreshMarkers call; the device marker goes in first, then the
    // pin is inserted at index 0 and the distance arrow at 1, leaving pin, arrow, device.
    private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
    // The gesture overlay from addLocationOverlay, kept so that the next call can remove it.
    private Overlay locationOverlay = null;
    // Unit code from app config, passed to DistanceCalc.formatDistance; stays 0 if the config
    // value does not parse.
    int distanceUnit = 0;

    // Validates and writes the form. An empty name opens the description dialog instead of saving,
    // and a missing point shows a message; otherwise the name, description and point are inserted
    // or updated. A screen launched in browse mode returns to browsing, and any other launch mode
    // finishes with RESULT_OK.
    private void saveLocation() {
        ContentValues cv = new ContentValues();
        String locName = ((EditText) findViewById(R.id.name_etv)).getText().toString();
        if (locName == null) locName = "";
        cv.put(host.getString(R.string.tc_poi_name), locName);
        // The name check comes before the point check, so with both missing the dialog opens and
        // no message is shown.
        if (locName.isEmpty()) {
            findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.VISIBLE);
            return;
        }
        if (editLat == -1 && editLon == -1) {
            ThemeUtils.showMessage(host, getString(R.string.text_fix_formData));
            return;
        }

        String descr = ((EditText) findViewById(R.id.descr_etv)).getText().toString();
        if (descr == null) descr = "";
        cv.put(host.getString(R.string.tc_poi_desc), descr);

        cv.put(host.getString(R.string.tc_poi_gpsLat), editLat);
        cv.put(host.getString(R.string.tc_poi_gpsLon), editLon);

        // New records get the parent note id; updates leave the stored parent as it is.
        if (locationId == -1) {
           cv.put(host.getString(R.string.tc_poi_parent_noteId), parentNoteId);
           LocationDb.insertLocation(cv, host, dbHelper);
        } else {
            LocationDb.updateLocation(locationId, cv, host, dbHelper);
        }
        if (launchMode == MODE_BROWSE) {
            setEditMode(MODE_BROWSE);
        } else {
            host.setResult(Activity.RESULT_OK);
            host.finish();
        }
    } // end saveLocation()

    // Opened in onCreate, closed in onDestroy, and passed to every LocationDb call.
    private NotepadDbHelper dbHelper;

    // Runs once, at the end of onCreate, so the stored values go into the screen once; a tapped
    // point and typing survive the restarts that come back from other screens. A record that no
    // longer exists closes the activity.
    private void loadLocationData() {
        // A new record (-1) leaves the form empty and the coordinates at the -1 that onCreate set.
        if (locationId == -1) {
        } else {
            ContentValues note = LocationDb.getLocation(locationId, this, dbHelper);
            if (note == null || note.size() == 0) {
                finish();  return;
            }

            // Overwrites the values onCreate read from the same record, then shows them unless
            // both are -1.
            editLat  = note.getAsDouble(getString(R.string.tc_poi_gpsLat));
            editLon = note.getAsDouble(getString(R.string.tc_poi_gpsLon));
            if (editLat != -1 || editLon != -1) {
                ((TextView) findViewById(R.id.gps_data_tv)).setText(String.format("%.6f, %.6f", editLat, editLon));
            }

           ((TextView)findViewById(R.id.hdr_label)).setText(getString(R.string.text_LocationC) + "  " + note.getAsString(getString(R.string.tc_poi_name)));
           ((EditText) findViewById(R.id.name_etv)).setText(note.getAsString(getString(R.string.tc_poi_name)));
           ((EditText) findViewById(R.id.descr_etv)).setText(note.getAsString(getString(R.string.tc_poi_desc)));
        } // end if ... else
    }

    // Rebuilds the marker overlay from the fields: it drops the old overlay, then adds the device
    // arrow, the pin for the edited point and, when both are known, an arrow pointing from the
    // device to the pin together with the distance panel. The location argument only decides
    // whether markers are drawn; positions come from targetLat/targetLon and editLat/editLon.
    private void refreshMarkers(final Location location, final float heading ) {
        MapView mapView = findViewById(R.id.map);
        if (mapView == null) return;

        Location targetLoc =  new Location("gps");
        GeoPoint center = null;

        // Clearing the old overlay and the list first keeps markers from piling up across redraws.
        if (itemOverlay != null) itemOverlay.removeAllItems();
        if (itemOverlay != null) mapView.getOverlays().remove(itemOverlay);
        overlayItems.clear();

        // The device marker needs demo mode, or tracking on with a stored fix; the map follows it
        // unless lastScrollTime lies in the future.
        if (demoMode  || (location != null && locationEnabled && currentLocation != null)) {
            center = new GeoPoint(targetLat, targetLon);
            // Follow the location only if the user has not scrolled the map recently
            if (System.currentTimeMillis() > lastScrollTime) mapView.getController().animateTo(center);

            // Current user location
            OverlayItem item = new OverlayItem("a", "n", center);

            // Demo mode replaces the stored fix with fixed coordinates, so an arrow is drawn
            // without GPS.
            if (demoMode || currentLocation != null) {
                if (demoMode) {
                    currentLocation = new Location("GPS");
                    currentLocation.setLatitude(52.409523010253906);
                    currentLocation.setLongitude(12.945831298828125);
                }
                item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

                int markerSizeId;
                RotatedArrowView arrowView;
                // Arrow image rotated to the current bearing
                arrowView = new RotatedArrowView(host, currentLocation.getBearing());
                // mapScale 1, 2 or anything else picks the small, medium or large marker
                // dimension, so markers grow with the scaled map view.
                if (mapScale == 1) markerSizeId = R.dimen.currLocMarker_size;
                else if (mapScale == 2) markerSizeId = R.dimen.currLocMarker_size_m;
                else markerSizeId = R.dimen.currLocMarker_size_l;
                int currLoc_cx = host.getResources().getDimensionPixelSize(markerSizeId);
                int currLoc_cy = host.getResources().getDimensionPixelSize(markerSizeId);
                Bitmap sm = Bitmap.createScaledBitmap(ThemeUtils.getBitmap(host, R.drawable.map_ic_nav_arrow_r), currLoc_cx, currLoc_cy, true);
                arrowView.setImageBitmap(sm);
                item.setMarker(arrowView.getDrawable());
                item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

                overlayItems.add(item);
            }
        }
        // Location being edited
        int indexToAddTarget = -1;
        int indexToAddTargetDistanceIconAfterTarget = 0;
        // A pin is drawn when either coordinate differs from -1.
        if (editLat != -1 || editLon != -1) {
            targetLoc.setLatitude(editLat);
            targetLoc.setLongitude(editLon);
            GeoPoint targetTopLeftPos = new GeoPoint(editLat, editLon);
            final OverlayItem targetItem = new OverlayItem("t", "t", targetTopLeftPos);
            Drawable marker = null;
            // A bottom-centre hotspot puts the tip of the pin on the point, while the arrows use
            // their centre.
            targetItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

            int markerSizeId;
            int cx = 0;
            int cy = 0;
            // The pin is 70% as wide as it is tall: a 40 px dimension gives a 28 by 40 px bitmap
            // after the int cast.
            if (mapScale == 1) {
                markerSizeId = R.dimen.targetMarker_size;
                cx = (int) (host.getResources().getDimensionPixelSize(markerSizeId) * 0.7f);
                cy = (int) (host.getResources().getDimensionPixelSize(markerSizeId));
            } else if (mapScale == 2) {
                markerSizeId = R.dimen.targetMarker_size_m;
                cx = (int) (host.getResources().getDimensionPixelSize(markerSizeId) * 0.7f);
                cy = (int) (host.getResources().getDimensionPixelSize(markerSizeId));
            } else {
                markerSizeId = R.dimen.targetMarker_size_l;
                cx = (int) (host.getResources().getDimensionPixelSize(markerSizeId) * 0.7f);
                cy = (int) (host.getResources().getDimensionPixelSize(markerSizeId));
            }
            Bitmap b1 = ThemeUtils.getBitmap(host, R.drawable.map_ic_marker3_r);
            Bitmap sm = Bitmap.createScaledBitmap(b1, cx, cy, true);
            marker = new BitmapDrawable((host.getResources()), sm);
            targetItem.setMarker(marker);
            // Inserted at index 0, ahead of the device marker added earlier.
            overlayItems.add(0, targetItem);
            indexToAddTarget = 0;
        }

        // The distance panel and arrow need no "ee" extra, tracking on, targetMode 1, a stored
        // fix, a location argument and an edited point; otherwise the panel is hidden.
        if (!getIntent().hasExtra("ee") && locationEnabled && targetMode == 1 && currentLocation != null && location != null && (editLat != -1 || editLon != -1)) {
            findViewById(R.id.targetDistanceInfo_ll).setVisibility(View.VISIBLE);
            int markerSizeId;
            RotatedArrowView arrowView;
            Location cLoc = new Location("gps");
            cLoc.setLatitude(targetLat);
            cLoc.setLongitude(targetLon);

            // Distance from the device position to the pin, formatted in the chosen unit; the text
            // is set only when exactly two parts come back, the number and the unit.
            String[] distanceString = DistanceCalc.formatDistance(DistanceCalc.measureDistance(host, cLoc, targetLoc), distanceUnit);
            if (distanceString != null && distanceString.length == 2) {
                ((TextView) findViewById(R.id.targetDistance_tv)).setText(distanceString[0]);
                ((TextView) findViewById(R.id.distanceUnit_tv)).setText(distanceString[1]);
            }

            // center is non-null here, because this branch requires locationEnabled, a fix and a
            // non-null location, and that same condition assigned center above.
            OverlayItem item = new OverlayItem("t", "n", center);
            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

            // Arrow image rotated towards the edited location
            arrowView = new RotatedArrowView(host, cLoc.bearingTo(targetLoc));

            if (mapScale == 1) markerSizeId = R.dimen.cLoc2TargetMarker_size;
            else if (mapScale == 2) markerSizeId = R.dimen.cLoc2TargetMarker_size_m;
            else markerSizeId = R.dimen.cLoc2TargetMarker_size_l;

            int currLoc_cx = host.getResources().getDimensionPixelSize(markerSizeId);
            int currLoc_cy = host.getResources().getDimensionPixelSize(markerSizeId);
            Bitmap sm = Bitmap.createScaledBitmap(ThemeUtils.getBitmap(host, R.drawable.map_ic_nav_arrow_target), currLoc_cx, currLoc_cy, true);
            arrowView.setImageBitmap(sm);
            item.setMarker(arrowView.getDrawable());

            // Index 1, right after the pin at 0, which pushes the device marker to the end.
            indexToAddTargetDistanceIconAfterTarget = indexToAddTarget + 1;
            overlayItems.add(indexToAddTargetDistanceIconAfterTarget, item);

        } else {
            findViewById(R.id.targetDistanceInfo_ll).setVisibility(View.GONE);
        }

        // Every caller in this class passes a Location, so a fresh overlay is built here on each
        // call.
        if (location != null || (editLat != -1 || editLon != -1)) {

            ResourceProxyImpl resourceProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());
            itemOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems,
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        // Taps and long presses on markers are reported as handled and do nothing
                        // else.
                        @Override
                        public boolean onItemSingleTapUp(final int i, final OverlayItem item) {
                            return true; // We 'handled' this event.
                        }
                        @Override
                        public boolean onItemLongPress(final int i, final OverlayItem item) {
                            return true;
                        }
                    }, resourceProxy);
        }
        if (itemOverlay != null) {
            mapView.getOverlays().add(itemOverlay);
            // Demo mode pins the zoom at 14 on each redraw.
            if (demoMode) mapView.getController().setZoom(14);
        }

        // Forces a repaint with the new overlay.
        mapView.invalidate();
    } // -- END: refreshMarkers


    // -----------------------------------------------
    private void updateBrightnessUi() {
         // Reads the system brightness mode, treating a missing value as manual.
         int sb = Settings.System.getInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
         if (sb == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            ((TextView)findViewById(R.id.br_auto_lbl)).setText("Auto");
            ((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
        } else {
            // Manual mode shows the 0 to 255 brightness as a percentage with integer division: 128
            // gives 12800 / 255 = 50%.
            int br = Settings.System.getInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
            ((TextView)findViewById(R.id.br_auto_lbl)).setText((br * 100 / 255) + "%");
            ((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(0);
        }
    }

    // Updates the colour-mode icon and control backgrounds from the stored mode, then rebuilds the
    // map overlays in order: colour overlay first so tiles sit beneath, then markers, then the tap
    // overlay. Stored modes 3 and 4 are night modes; any other value keeps day colours, and a
    // value outside 1 to 4 leaves the icon as it was.
    private void updateDayNightMode() {
        boolean isNightMode = false;
        String appPackageName = host.getPackageName();
        SharedPreferences prefs = host.getSharedPreferences(appPackageName, MODE_PRIVATE);
        int stKey = prefs.getInt(host.getString(R.string.appShPref_mapColorModeID), 1);

        switch (stKey) {
            case 1:
                ((ImageView) findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_1);
                break;
            case 2:
                ((ImageView) findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_2);
                break;
            case 3:
                ((ImageView) findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night);
                isNightMode = true;
                break;
            case 4:
                ((ImageView) findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night2);
                isNightMode = true;
                break;
        }
        int bgc;
        // Night mode puts translucent white behind the controls and day mode translucent black,
        // both given as ARGB.
        if (isNightMode) {
            bgc = 0x32FFFFFF;
            findViewById(R.id.targetDistanceInfo_ll).setBackgroundColor(bgc);
        } else {
            bgc = 0x52000000;
            findViewById(R.id.targetDistanceInfo_ll).setBackgroundColor(bgc);
        }
        findViewById(R.id.my_location_ll).setBackgroundColor(bgc);
        findViewById(R.id.menu_btn_ll).setBackgroundColor(bgc);
        findViewById(R.id.zoom_minus_iv).setBackgroundColor(bgc);
        findViewById(R.id.zoom_plus_iv).setBackgroundColor(bgc);

        MapView mapView = findViewById(R.id.map);
        if (mapView == null) return;
        // Clearing removes the markers and the tap overlay too, which is why both are rebuilt
        // below.
        mapView.getOverlays().clear();
        DayNightTileOverlay colorOverlay = new DayNightTileOverlay(mapView.getTileProvider(), host);
        colorOverlay.applyColorMode(colorModeProvider.getUiTheme(),

            prefs.getInt(getString(R.string.appShPref_mapColorModeID), 1), ((MapView) findViewById(R.id.map)).getZoomLevel());

        mapView.getOverlays().add(colorOverlay);

        Location cloc = new Location("gps");
        cloc.setLatitude(targetLat);
        cloc.setLongitude(targetLon);
        refreshMarkers(cloc, 0 );

        addLocationOverlay(mapView, host);
    } // end updateDayNightMode

    // Re-applies a colour mode to every colour overlay on the map: mode 5 for printing, or the
    // stored mode (default 1) when printFullUi is false.
    private void applyTileMode(boolean printFullUi) {
        final MapView mapView = findViewById(R.id.map);

        for (final Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof DayNightTileOverlay) {
                int uiTheme = 1;
                int colorMode;
                if (printFullUi) colorMode = 5;
                else {
                    colorMode = getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt(getString(R.string.appShPref_mapColorModeID), 1);
                }

                ((DayNightTileOverlay) overlay).applyColorMode(uiTheme, colorMode, mapView.getZoomLevel());
            }
        }
    } // end applyTileMode

    ///////////////////////////////////////////////////////
    /// GET LOCATION
    ///////////////////////////////////////////////////////
    private boolean locationEnabled = false;
    // Copy of the last GPS fix; null until one arrives and again after tracking stops.
    private Location currentLocation = null;

    // Checked by refreshMarkers before showing the distance panel; nothing in this class changes
    // it from 1.
    private int targetMode = 1;

    // Order matters here: colorModeProvider must exist before initMap, blinkAnim before
    // setEditMode, and the record's point must be read before onStart centres the map.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(host);

        setContentView(R.layout.maposm_set_loc_act);
        findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
        // Demo mode comes from the "scs" extra equal to 1.
        if (getIntent() != null && getIntent().getIntExtra("scs", 0) == 1) demoMode = true;

         colorModeProvider = new DefaultZoomLimits();

         // Cleared before initMap, whose first redraw reads them, and cleared again after the
         // config read.
         targetLat = -1;
         targetLon = -1;
         editLat = -1;
         editLon = -1;
         initMap(this);
         blinkAnim =
             AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_text);

        // Opened before any LocationDb call below.
        dbHelper = new NotepadDbHelper(this.getApplicationContext());

        parentNoteId = getIntent().getLongExtra("pi", -1);

        locationId = getIntent().getLongExtra("li", -1);
        // launchMode keeps the mode the caller asked for; cancel and save compare against it
        // later.
        launchMode = getIntent().getIntExtra("md", -1);

        currentMode = launchMode;
        trackingOn = false;

        // A missing or non-numeric config value leaves distanceUnit at 0.
        try {
            distanceUnit = Integer.parseInt(DatabaseSetup.getConfigValue(host, getString(R.string.appCfg_distanceUnit)));
        } catch (Exception e2) { }

        targetLat = -1;
        targetLon = -1;
        editLat = -1;
        editLon = -1;

        // editLat ....
        if (locationId != -1) {
            // Reads the point now so onStart can centre on it; a missing record finishes the
            // activity with RESULT_OK.
            ContentValues note = LocationDb.getLocation(locationId, host, dbHelper);

            if (note == null || note.size() == 0) { setResult(Activity.RESULT_OK);
              finish(); return;
            }
            editLat  = note.getAsDouble(getString(R.string.tc_poi_gpsLat));
            editLon = note.getAsDouble(getString(R.string.tc_poi_gpsLon));
        }

        // The flag flips before setGpsTracking runs, so the listener and refreshMarkers see the
        // new state. When a permission request is pending, setGpsTracking returns early and
        // onRequestPermissionsResult repeats the call.
        findViewById(R.id.my_location_ll).setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(final View v) {
            if (locationEnabled) {
                locationEnabled = false; setGpsTracking(false);
            } else {
                locationEnabled = true;  setGpsTracking(true);
            }
        }});
        try { distanceUnit =
             Integer.parseInt(DatabaseSetup.getConfigValue(host, getString(R.string.appCfg_distanceUnit))); } catch (Exception ee) {}

        edm = false;

        // Reset because the field is static and may still be true from an earlier instance.
        mapInitialized = false;

        bindClickListeners();

        // The menu button toggles the options panel, as the menu key does in onCreateOptionsMenu.
        findViewById(R.id.menu_btn_ll).setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {
                if (findViewById(R.id.map_opts_ll).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.map_opts_ll).setVisibility(View.VISIBLE);
                }
             }});

         // The zoom buttons move one level out or in, within the limits set in initMap.
         findViewById(R.id.zoom_minus_iv).setOnClickListener(new View.OnClickListener() { @Override
         public void onClick(final View v) {
                 MapView mv = findViewById(R.id.map);
                 if (mv == null) return;
                    mv.getController().zoomOut();
            }});

         findViewById(R.id.zoom_plus_iv).setOnClickListener(new View.OnClickListener() {@Override
         public void onClick(final View v) {
                  MapView mv = findViewById(R.id.map);
                  if (mv == null) return;
                         mv.getController().zoomIn();
         }});

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocation();
            }});
        // Cancelling an edit opened from browse mode only returns to browsing; otherwise the
        // activity finishes with RESULT_CANCELED.
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {
            if (currentMode == MODE_EDIT && launchMode == MODE_BROWSE) {
                setEditMode(MODE_BROWSE); return;
            }
            setResult(Activity.RESULT_CANCELED); finish();
        }});

        // Only an existing record can be deleted; deleteCallback handles the confirmation.
        if (locationId != -1) {
            findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(final View v) {
                  ConfirmDeleteDialog.showConfirmDelete(v, "?", deleteCallback, false);
              }});
        } else {
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
        }

        findViewById(R.id.dlg_ok_btn).setOnClickListener(null);
        // The dialog OK button only closes the dialog and shows the trimmed name in the header;
        // nothing is stored until the main OK button.
        findViewById(R.id.dlg_ok_btn).setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(final View v) {
                ThemeUtils.hideKeyboard(host, (EditText) findViewById(R.id.descr_etv));
                findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.GONE);
                String newName = ((EditText) findViewById(R.id.name_etv)).getText().toString();
                if (newName == null) newName = "";
             ((TextView)findViewById(R.id.hdr_label)).setText(getString(R.string.text_LocationC) + "  " + newName.trim());
        }});

        findViewById(R.id.dlg_cancel_btn).setOnClickListener(null);
        findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(final View v) {
                ThemeUtils.hideKeyboard(host, (EditText) findViewById(R.id.descr_etv));
                findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.GONE);
        }});

        // Toggles system auto brightness; without write access it opens the settings screen and
        // stops.
        findViewById(R.id.br_auto_cb).setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(View v) {
                if (ensureWriteSettings(getApplicationContext())) return;
                int sb = Settings.System.getInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                if (sb == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                else Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                updateBrightnessUi();
            }});

        findViewById(R.id.br_plus_btn).setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(final View v) {
            if (ensureWriteSettings(getApplicationContext())) return;
            // Worked steps: 50 becomes 55, 100 becomes 115, 200 becomes 225, and 230 becomes 255,
            // because results above 240 clamp to 255. At 70 or less the step is 5, with no clamp.
            int br = Settings.System.getInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
            // Step size grows with the current brightness
            if (br > 70) {  if (br > 150) { br = br + 25; } else { br = br + 15; }
               if (br > 240) br = 255;
            } else { br += 5; }
            Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, br);
            // Switch to manual mode so the chosen value applies
            Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            updateBrightnessUi();
        }});
        findViewById(R.id.br_minus_btn).setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(final View v) {
            if (ensureWriteSettings(getApplicationContext())) return;
            // Worked steps: 200 becomes 175, 100 becomes 85, 70 becomes 65, and 5 becomes 0 and is
            // then raised to the floor of 2.
            int br = Settings.System.getInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
            // Step size grows with the current brightness
            if (br > 70) {  if (br > 150) { br = br - 25; } else { br = br - 15; }
            } else { br = br -5; if (br < 2) br = 2; }
            Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, br);
            // Switch to manual mode so the chosen value applies
            Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            updateBrightnessUi();
        }});
        // Loads the form before setEditMode, whose redraw then shows the loaded point.
        loadLocationData();
        setEditMode(launchMode);
    } // end onCreate

     // The menu key toggles the options panel instead of opening a menu; with the "ee" extra it
     // does nothing. Returning false keeps the system menu hidden.
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
        findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

        if (getIntent().hasExtra("ee")) {
            return false;
        }
        if (findViewById(R.id.map_opts_ll).getVisibility() == View.VISIBLE) {
            findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
        } else {
            findViewById(R.id.map_opts_ll).setVisibility(View.VISIBLE);
        }
         return false; // true makes menu visible
     }

     // Stops GPS updates and closes the database when the activity goes away.
     @Override
     protected void onDestroy() {
        super.onDestroy();
        setGpsTracking(false);

        if (dbHelper != null) dbHelper.close();
   } // end onDestroy

    // Back first closes the description dialog, then the brightness panel; the default handling
    // runs only when neither is open.
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById(R.id.edit_desr_dlg_ll).getVisibility() == View.VISIBLE) {
                findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.GONE);
                return true;
            }
            if (findViewById(R.id.brightness_dlg).getVisibility() == View.VISIBLE) {
                findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                return true;
            }
        } // end if
         return super.onKeyDown(keyCode, event);
     }

     @Override
     protected void onPause() {
        super.onPause();
     }

     // PermissionHelper interprets the result; a value of 0 makes the setGpsTracking(true) call
     // that was waiting on the request run again.
     @Override
    public void onRequestPermissionsResult(final int requestCode,
              final String[] permissions, final int[] grantResults) {
            final int res = PermissionHelper.handlePermissionResult(this,
             uiHandler, requestCode, permissions, grantResults);
            if (res == 0) setGpsTracking(true);
    }

     // Puts the controls back after printing switched to the print layout.
     @Override
     protected void onResume() {
        super.onResume();
        setFullscreenUi(false);
     }

     // Centres the map on the edited point, or else on the last known location or fallback from
     // buildLocationValues. On the first start it adds the tap overlay and zooms to 4 when there
     // is no point and no fix, or to 12 otherwise. Demo mode then injects fixed points and centres
     // on them at zoom 15.
     @SuppressWarnings("ConstantConditions")
    @Override
     public void onStart() {
        super.onStart();

         MapView mapView =
                 findViewById(R.id.map);
         if (mapView == null) return;
         GeoPoint center = null;
         if (editLat != -1 || editLon != -1) center = new GeoPoint(editLat, editLon);
          else {
            ContentValues b = buildLocationValues();
            center = new GeoPoint(b.getAsDouble("lat"), b.getAsDouble("lng"));
         }
          mapView.getController().setCenter(center);

         if (!mapInitialized) {
             addLocationOverlay(mapView,this.getApplicationContext());
             mapInitialized = true;
             if ((editLat == -1 && editLon == -1)  && (targetLat == -1 && targetLon == -1)) {
                mapView.getController().setZoom(4);
              } else {
               mapView.getController().setZoom(12);
             }
         }

         // Reapplies the tracking flag; it is false after onCreate unless demo mode has set it.
         // Tracking turned on with the location button keeps running across the return.
         if (!locationEnabled) setGpsTracking(trackingOn);
         if (demoMode) {
             editLat = 52.860139;
             editLon = 13.673558;
             targetLat = 52.845834;
             targetLon = 13.689866;
             trackingOn = true;
             ((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
             Location cloc = new Location("GPS");
             cloc.setLatitude(targetLat);
             cloc.setLatitude(targetLon);
             refreshMarkers(cloc, 15 );

             center = new GeoPoint(52.848581, 13.6833);
             mapView.getController().setCenter(center);
                mapView.getController().setZoom(15);
         }
    } // end onStart()

     @Override
     protected void onStop() { super.onStop(); }

     // Time in ms until which refreshMarkers won't recentre the map; 0 allows recentring at once.
     long lastScrollTime = 0;
     // Used as the map view's scale and to pick marker sizes.
     float mapScale = 1; // 1->X, 2->2X, 3->3X

     // Wires the options-panel buttons: description dialog, colour mode, zoom presets, map scale,
     // edit, print and share. Most of them close the options panel when pressed.
     private void bindClickListeners() {
         // -----------------------------------------------
         findViewById(R.id.show_descr_btn).setOnClickListener(new View.OnClickListener() { @Override  public void onClick(View v) {
             findViewById(R.id.map_opts_ll).setVisibility(View.GONE);

             // Toggles the description dialog, hiding the keyboard when closing it.
             if (findViewById(R.id.edit_desr_dlg_ll).getVisibility() == View.GONE) {
                 findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.VISIBLE);
             } else {
                 ThemeUtils.hideKeyboard(host, (EditText) findViewById(R.id.descr_etv));
                 findViewById(R.id.edit_desr_dlg_ll).setVisibility(View.GONE);
             }
         }});

         // Waits 200 ms after closing the options panel before showing the colour dialog. The four
         // mode buttons store modes 1 to 4, commit and rebuild the overlays; the brightness button
         // opens its panel without saving anything.
         findViewById(R.id.day_night_mode_btn).setOnClickListener(new View.OnClickListener() {@Override
        public void  onClick(View v) {
             findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
             uiHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
              ButtonDialogs.showButtonDialog(host, new Handler.Callback() {
              @Override
                   public boolean handleMessage(Message msg1) {
                 SharedPreferences prefs = host.getSharedPreferences(host.getPackageName(), MODE_PRIVATE);
                 SharedPreferences.Editor editor = prefs.edit();
                      switch (msg1.arg1) {
                       case R.id.d1_btn:
                             editor.putInt(getString(R.string.appShPref_mapColorModeID), 1);
                       break;
                       case R.id.d2_btn:
                             editor.putInt(getString(R.string.appShPref_mapColorModeID), 2);
                       break;
                       case R.id.n1_btn:
                             editor.putInt(getString(R.string.appShPref_mapColorModeID), 3);
                        break;
                        case R.id.n2_btn:
                             editor.putInt(getString(R.string.appShPref_mapColorModeID), 4);
                        break;
                       case R.id.set_bright_btn:
                          if (ensureWriteSettings(getApplicationContext())) return false;
                             updateBrightnessUi();
                             findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
                        return false;
                       default:
                        return false;
                    } // end switch
                     // commit writes synchronously, so updateDayNightMode reads the new mode at
                     // once.
                     editor.commit();
                     updateDayNightMode();
                  return false;
               }}, R.layout.map_color_mode_dlg, new int[]{R.id.d1_btn, R.id.d2_btn, R.id.n1_btn, R.id.n2_btn, R.id.set_bright_btn},
                 getString(R.string.lbl_day_night), Gravity.CENTER);
              }
            }, 200);
        }});
         // -----------------------------------------------
         findViewById(R.id.zoom_l_btn).setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(final View v) {
                // Preset zooms: 13, 15 and 18 for the three buttons.
                MapView mv = findViewById(R.id.map);
                if (mv == null) return;
                mv.getController().setZoom(13);
                findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
            }});
         findViewById(R.id.zoom_m_btn).setOnClickListener(new View.OnClickListener() { @Override
         public void onClick(final View v) {
                 MapView mv = findViewById(R.id.map);
                 if (mv == null) return;
                 mv.getController().setZoom(15);
                 findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
         }});
         findViewById(R.id.zoom_h_btn).setOnClickListener(new View.OnClickListener() { @Override
         public void onClick(final View v) {
                  MapView mv = findViewById(R.id.map);
                  if (mv == null) return;
                   mv.getController().setZoom(18);
                  findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
         }});
        // -----------------------------------------------
         findViewById(R.id.map_x2_btn).setOnClickListener(new View.OnClickListener() {@Override  public void onClick(final View v) {
             MapView mapView = findViewById(R.id.map);
                if (mapView == null) return;
                findViewById(R.id.map_opts_ll).setVisibility(View.GONE);

                 // Cycles the view scale 1, 2, 3, 1. This enlarges the whole MapView, not the tile
                 // zoom; markers are redrawn only when a point exists, and then take the size set
                 // for the new scale.
                 if (mapScale == 1) mapScale = 2;
                  else if (mapScale == 2) mapScale = 3;
                  else mapScale = 1;

                mapView.setScaleX(mapScale);
                mapView.setScaleY(mapScale);

                 if (editLat != -1 || editLon != -1) {
                     Location loc = new Location("gps");
                     loc.setLatitude(editLat);
                     loc.setLongitude(editLon);
                     refreshMarkers(loc, 0 );
                }
         }});
         // -----------------------------------------------
         findViewById(R.id.edit_loc_btn).setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(final View v) {
                // Switches to edit mode from browse.
                findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
                setEditMode(MODE_EDIT);
            }});
         allowImageSaving();
        // -----------------------------------------------
        findViewById(R.id.share_loc_btn).setOnClickListener(new View.OnClickListener() {@Override  public void onClick(final View v) {
                // Sharing needs a point. Coordinates use six decimals, with commas swapped for
                // dots, since some locales write the decimal separator as a comma.
                if (editLat == -1 && editLon == -1) return;
                final String latt = String.format("%.6f", editLat).replace(",", ".");
                final String lngg = String.format("%.6f", editLon).replace(",", ".");

                ThemeUtils.showShareDialog(host, getString(R.string.text_SendLocationC), new Handler.Callback() { @Override
                public boolean handleMessage(Message msg) {

                        // Both map links are built from prefixes in resources, with zoom 14.
                        String url = getString(R.string.text_mapUrlPrefix_google) + latt + "," + lngg + "/@" + latt + "," + lngg + ",14z";
                        String url2 = getString(R.string.text_mapUrlPrefix_osm) + latt + "&mlon=" + lngg + "#map=14/" +   latt + "/" +   lngg;

                 if (msg == null) return false;
                 StringBuffer sb = new StringBuffer();

                 String locName = ((EditText) findViewById(R.id.name_etv)).getText().toString();
                 if (locName == null) locName = "";
                 String desr = ((EditText) findViewById(R.id.descr_etv)).getText().toString();
                 if (desr == null) desr = "";

                 // SMS text starts with the label and the name; both channels get the two links,
                 // the description if present and the app name.
                 if (msg.arg1 == R.id.sms_btn) {
                     sb.append(getString(R.string.text_LocationC));
                     if (!locName.isEmpty()) sb.append("  " + Uri.parse(locName));
                     sb.append("\n");
                 }
                 sb.append("\n" + getString(R.string.text_OnGoogle_mapC) + "  " + Uri.parse(url));
                 sb.append("\n\n" +  getString(R.string.text_OnOSM_mapC) + "  " + Uri.parse(url2));
                 if (!desr.isEmpty()) sb.append("\n\n" + Uri.parse(desr));

                 sb.append("\n\n" + getString(R.string.app_name));

                 // Email goes through a chooser with no recipients, and only when some app can
                 // handle it.
                 if (msg.arg1 == R.id.email_btn) {
                     Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                     emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});
                     String subject = locName.isEmpty() ? getString(R.string.text_LocationC) : getString(R.string.text_LocationC) + "  " + Uri.parse(locName);
                     emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                     String emailBody = sb.toString();

                     emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
                     emailIntent.setType("message/rfc822");
                     if (emailIntent.resolveActivity(getPackageManager()) != null) {
                         startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));
                     }
                 } // if (msg.arg1 == id.email_btn)
                 if (msg.arg1 == R.id.sms_btn) {
                     SmsHelper.sendSmsIntent(host, "", sb.toString(), true);
                 }
                 return false;
             }});
                findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
         }});
        // -----------------------------------------------
    } // end bindClickListeners

     // Sets up the print button: it needs Android 4.4 (KitKat) or later, switches to the print
     // layout, draws the root view into a bitmap of its size and prints it scaled to fit. onResume
     // restores the normal layout.
     private void allowImageSaving() {
              ((ImageView) findViewById(R.id.prt_map_btn)).setImageResource(R.drawable.ic_prt);
              findViewById(R.id.prt_map_btn).setOnClickListener(new View.OnClickListener() { @Override  public void onClick(final View v) {
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                      ThemeUtils.showMessage(host, getString(R.string.text_Os44orLaterRequired) + " " + android.os.Build.VERSION.RELEASE);
                      return;
                 }
                 findViewById(R.id.map_opts_ll).setVisibility(View.GONE);

                 setFullscreenUi(true);

                 View v1 = findViewById(R.id.act_rl);
                 Bitmap bmp = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
                 Canvas cv = new Canvas(bmp);
                 v1.draw(cv);
                 PrintHelper ss = new PrintHelper(host);
                 ss.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                 ss.printBitmap(getString(R.string.text_theMapC).replace(":", ""), bmp);
            }});
     } // end allowImageSaving


    // Acts only on the confirm dialog's OK button; deletes the record and returns its id in the
    // "del" extra with RESULT_OK.
    Handler.Callback deleteCallback = new Handler.Callback() { @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) return false;

            if (locationId !=  -1) {
                 LocationDb.deleteLocation(locationId, host, dbHelper);
                 Intent intent = new Intent();
                 intent.putExtra("del", locationId);
                 setResult(Activity.RESULT_OK, intent); finish();
            }

            return false;
         }
    };

    // ---------------------------------------------------
     @SuppressLint("MissingPermission")
     private void setGpsTracking(boolean active) {
         // With active true, a pending permission request ends the call here;
         // onRequestPermissionsResult calls again with the answer.
         if (active) {
             if (true == PermissionHelper.requestPermissions(this, uiHandler, 2)) return;
         }
         LocationManager locationManager =
             (LocationManager) host.getApplicationContext() .getSystemService(Context.LOCATION_SERVICE);
        MapView mapView = findViewById(R.id.map);
        if (mapView == null) return;

        // The listener stores each fix as the device position, saves it as the last known location
        // and posts a redraw to the main thread.
        if (locationListener == null) {
          locationListener =
          new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Fixes that arrive while tracking is off are ignored, except in demo mode.
                if (locationEnabled == false && !demoMode) return;

                // currentLocation is filled with set, so it stays a separate object from the
                // listener's argument.
                targetLat = location.getLatitude();
                targetLon  = location.getLongitude();
                if (currentLocation == null) currentLocation = new Location("gps");
                currentLocation.set(location);
                // Stored in the same "lat,lng" form the tap handler uses.
                DatabaseSetup.setConfigValue(host, host.getString(R.string.appCfg_lastKnownLocation), location.getLatitude() + "," + location.getLongitude());

                uiHandler.post(new Runnable() { @Override
                public void run() {
                    // Demo mode replaces the fix with fixed values, bearing and speed included,
                    // before drawing.
                    if (demoMode) {
                        location.setLatitude(52.409523010253906);
                        location.setLongitude(12.945831298828125);
                        location.setBearing(348);
                        location.setSpeed(12);

                        targetLat = location.getLatitude();
                        targetLon = location.getLongitude();

                        currentLocation.set(location);
                    }
                    if (location == null) { return;
                    }
                    // Positions of (-1, -1) or (0, 0) are skipped as no-fix values.
                    if (location.getLatitude() == -1 && location.getLongitude() == -1) return;
                    if (location.getLatitude() == 0 && location.getLongitude() == 0) return;
                    float heading = -1;
                    // heading stays -1 when the fix has no bearing, while bearing keeps the last
                    // real one.
                    if (location.hasBearing()) {
                                  heading = location.getBearing();
                                  bearing = heading;
                    }
                    refreshMarkers( location, heading );
                }});
            }
            @Override
            public void onProviderDisabled(String provider) { }
            @Override
            public void onProviderEnabled(String arg0) {}
            @Override
            public void onStatusChanged(String arg0, int arg1, Bundle arg2) { }
         };
        }
        if (active == true) {
            try {
                // If GPS is off, the location settings screen opens after 800 ms; errors while
                // checking the provider are ignored.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    new Handler().postDelayed(new Runnable() { @Override
                    public void run() {
                        host.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }}, 800);
                }
            } catch (Exception e1) { }
            try {
                // Asks for GPS fixes at most every 4000 ms, with no minimum distance; a
                // SecurityException is caught and ignored.
                locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 4000, 0, locationListener);
            } catch (SecurityException se) { }
            ((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
            Location cloc = new Location("GPS");

            cloc.setLatitude(targetLat);
            cloc.setLatitude(targetLon);
            refreshMarkers(cloc, 0 );
        } else {
            // Stopping removes the updates and drops the listener, so the next start builds a new
            // one.
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener); locationListener = null;
            }
            // Clearing the device position removes the current-location marker and the distance
            // arrow on the redraw below, and keeps them away until the next fix.
            targetLat = -1;
            targetLon = -1;
            currentLocation = null;
            ((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
            Location cloc = new Location("GPS");
            cloc.setLatitude(targetLat);
            cloc.setLatitude(targetLon);
            refreshMarkers(cloc, 0 );
        }

    }

} // end MapOsmViewEditLocAct
