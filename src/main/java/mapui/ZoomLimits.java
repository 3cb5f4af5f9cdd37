package mapui;

public interface ZoomLimits {

    Integer getMinZoomLevel();

    Integer getMaxZoomLevel();

    /** First argument of DayNightTileOverlay.applyColorMode. */
    int getUiTheme();
}
