// Stand-in for ML Kit's Text (minified s5.a_2; a = getTextBlocks) with TextBlock d_2 (e = getLines), Line b_2
// (e = getElements) and Element a_3 (a = getBoundingBox, b = getCornerPoints, e = getText). s5.b_2 fills it
// from Tesseract's words; boxes are in pixels of the upright image.
package s5;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    final List<d_2> blocks = new ArrayList<>();

    public List<d_2> a() { return blocks; }

    public static class d_2 {
        final List<b_2> lines = new ArrayList<>();

        public List<b_2> e() { return lines; }
    }

    public static class b_2 {
        final List<a_3> elements = new ArrayList<>();

        public List<a_3> e() { return elements; }
    }

    public static class a_3 {
        private final String text;
        private final Rect box;
        private final Point[] corners;

        a_3(String text, Rect box) {
            this.text = text;
            this.box = box;
            corners = new Point[] {new Point(box.left, box.top), new Point(box.right, box.top),
                    new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        }

        public Rect a() { return box; }
        public Point[] b() { return corners; }
        public String e() { return text; }
    }
}
