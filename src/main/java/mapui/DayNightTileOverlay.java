package mapui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Draws the map tiles again over the map's own layer, through a colour filter for the chosen mode.
 */
public class DayNightTileOverlay extends TilesOverlay {

    public DayNightTileOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }

    /**
     * colorMode 1 plain day colours, 2 day with raised contrast, 3 night (inverted), 4 dimmed night,
     * 5 (print) plain colours whatever mode is stored. uiTheme and zoomLevel do not change the filter.
     */
    public void applyColorMode(int uiTheme, int colorMode, int zoomLevel) {
        ColorMatrix m = new ColorMatrix();
        if (colorMode == 2) {
            // contrast 1.3 around mid grey: c' = 1.3 c - 38
            m.set(new float[]{1.3f, 0, 0, 0, -38, 0, 1.3f, 0, 0, -38, 0, 0, 1.3f, 0, -38, 0, 0, 0, 1, 0});
        } else if (colorMode == 3 || colorMode == 4) {
            float k = colorMode == 3 ? 1f : 0.5f;
            // inverted, then scaled by k: c' = k (255 - c)
            m.set(new float[]{-k, 0, 0, 0, 255 * k, 0, -k, 0, 0, 255 * k, 0, 0, -k, 0, 255 * k, 0, 0, 0, 1, 0});
        }
        setColorFilter(colorMode == 1 || colorMode == 5 ? null : new ColorMatrixColorFilter(m));
    }
}
