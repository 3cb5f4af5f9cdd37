package mapui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * An ImageView that shows its bitmap turned clockwise by a bearing in degrees (0 = north up).
 */
public class RotatedArrowView extends ImageView {
    private final float bearing;

    public RotatedArrowView(Context context, float bearing) {
        super(context);
        this.bearing = bearing;
    }

    /**
     * The turned bitmap keeps the original size, so the marker does not grow with the angle.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        Bitmap rotated = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotated);
        canvas.rotate(bearing, bm.getWidth() / 2f, bm.getHeight() / 2f);
        canvas.drawBitmap(bm, 0, 0, null);
        super.setImageBitmap(rotated);
    }
}
