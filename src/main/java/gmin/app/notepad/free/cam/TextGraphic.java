/*
 * Draws one ML Kit text element as an overlay graphic: a white 4-pixel outline around its bounding
 * box, with its text in white inside.
 */
package gmin.app.notepad.free.cam;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.mlkit.vision.text.Text;

/**
 * One recognised text element over the preview: its box outlined, and its text written in the box.
 */
public class TextGraphic extends GraphicOverlay.Graphic {
    private final Text.Element element;
    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint();

    public TextGraphic(GraphicOverlay overlay, Text.Element element) {
        super(overlay);
        this.element = element;
        boxPaint.setColor(Color.WHITE);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4f);
        textPaint.setColor(Color.WHITE);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = element.getBoundingBox();
        canvas.drawRect(box, boxPaint);
        // Text size is 80% of the box height and the baseline sits 20% above the bottom, so a
        // 50-pixel box gets 40-pixel text on a baseline 10 pixels up.
        textPaint.setTextSize(box.height() * 0.8f);
        canvas.drawText(element.getText(), box.left, box.bottom - box.height() * 0.2f, textPaint);
    }
}
