package gmin.app.notepad.free.map;

import android.app.Activity;
import android.location.Location;

public class DistanceCalc {

    /** Metres between the two points. */
    public static float measureDistance(Activity activity, Location from, Location to) {
        return from.distanceTo(to);
    }

    /**
     * {value, unit}: unit 0 gives m below 1 km and km above; any other unit gives ft below 0.1 mi
     * and mi above.
     */
    public static String[] formatDistance(float metres, int unit) {
        if (unit == 0) {
            return metres < 1000 ? new String[]{"" + Math.round(metres), "m"} : new String[]{String.format("%.2f", metres / 1000), "km"};
        }
        float miles = metres / 1609.344f;
        return miles < 0.1f ? new String[]{"" + Math.round(metres / 0.3048f), "ft"} : new String[]{String.format("%.2f", miles), "mi"};
    }
}
