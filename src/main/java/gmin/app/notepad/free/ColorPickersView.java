package gmin.app.notepad.free;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Three bars, one above the other: hue (the full colours), saturation (white to the hue colour) and
 * brightness (black to the saturated colour). A selection is ContentValues {"h": hue colour,
 * "s": saturated colour, "b": final colour}, each an ARGB Integer; "b" is the colour of the entry.
 */
public class ColorPickersView extends View {
    // hue in degrees, saturation and brightness 0..1
    private final float[] hsv = {0f, 1f, 1f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int touchedBar = 0;
    private Handler.Callback colorReadCallback;
    private Handler.Callback pickerSetupCallback;

    public ColorPickersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * colorRead gets every change as Message.obj; pickerSetup is called once the view has its size.
     */
    public void setCallbacks(Handler.Callback colorRead, Handler.Callback pickerSetup) {
        colorReadCallback = colorRead;
        pickerSetupCallback = pickerSetup;
    }

    public void setSelection(ContentValues cv) {
        float[] c = new float[3];
        Color.colorToHSV(cv.getAsInteger("h"), c);
        hsv[0] = c[0];
        Color.colorToHSV(cv.getAsInteger("s"), c);
        hsv[1] = c[1];
        Color.colorToHSV(cv.getAsInteger("b"), c);
        hsv[2] = c[2];
        invalidate();
    }

    public ContentValues getCurrentSelection() {
        ContentValues cv = new ContentValues();
        cv.put("h", Color.HSVToColor(new float[]{hsv[0], 1f, 1f}));
        cv.put("s", Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f}));
        cv.put("b", Color.HSVToColor(hsv));
        return cv;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        new Handler(pickerSetupCallback).sendEmptyMessage(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pad = getWidth() / 20;
        float barH = getHeight() / 3f;
        ContentValues cv = getCurrentSelection();
        int[][] colors = {{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED},
                {Color.WHITE, cv.getAsInteger("h")}, {Color.BLACK, cv.getAsInteger("s")}};
        float[] positions = {hsv[0] / 360f, hsv[1], hsv[2]};
        for (int i = 0; i < 3; i++) {
            float top = i * barH + pad / 2f;
            float bottom = (i + 1) * barH - pad / 2f;
            paint.setShader(new LinearGradient(pad, 0, getWidth() - pad, 0, colors[i], null, Shader.TileMode.CLAMP));
            canvas.drawRect(pad, top, getWidth() - pad, bottom, paint);
            paint.setShader(null);
            // the marker: a white bar edged in black at the selected position
            float x = pad + positions[i] * (getWidth() - 2 * pad);
            paint.setColor(Color.BLACK);
            canvas.drawRect(x - 4, top - pad / 4f, x + 4, bottom + pad / 4f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawRect(x - 2, top - pad / 4f + 2, x + 2, bottom + pad / 4f - 2, paint);
        }
    }

    /**
     * The bar touched first follows the finger until it is lifted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pad = getWidth() / 20;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchedBar = Math.min(2, (int) (event.getY() * 3 / getHeight()));
        }
        float f = Math.max(0f, Math.min(1f, (event.getX() - pad) / (getWidth() - 2 * pad)));
        hsv[touchedBar] = touchedBar == 0 ? Math.min(f * 360f, 359.9f) : f;
        invalidate();
        Message msg = Message.obtain();
        msg.obj = getCurrentSelection();
        colorReadCallback.handleMessage(msg);
        return true;
    }
}
