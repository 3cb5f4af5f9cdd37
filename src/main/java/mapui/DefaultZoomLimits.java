package mapui;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * The zoom range of the MAPNIK tiles the map uses, and ui theme 1.
 */
public class DefaultZoomLimits implements ZoomLimits {

    @Override
    public Integer getMinZoomLevel() {
        return TileSourceFactory.MAPNIK.getMinimumZoomLevel();
    }

    @Override
    public Integer getMaxZoomLevel() {
        return TileSourceFactory.MAPNIK.getMaximumZoomLevel();
    }

    @Override
    public int getUiTheme() {
        return 1;
    }
}
