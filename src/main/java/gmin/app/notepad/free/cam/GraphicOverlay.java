/*
 * Keeps a set of Graphic items and draws each one over this view whenever it redraws. add and
 * clear change the set under one lock and then call postInvalidate, so they can be called off the
 * main thread. onDraw walks the set under the same lock.
 */
package gmin.app.notepad.free.cam;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class GraphicOverlay extends View {

    private final Object lock = new Object();
    private Set<Graphic> graphics = new HashSet<>();

    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public void invalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }



    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // HashSet order is unspecified, so overlapping graphics may be drawn in any order.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
