// Stand-in for ML Kit's Text (getTextBlocks) with TextBlock (getLines), Line (getElements) and Element
// (getBoundingBox, getCornerPoints, getText). TextRecognizer fills it from Tesseract's words; boxes are in
// pixels of the upright image.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() { return elements; }
    }

    public static class Element {
        private final String text;
        private final Rect box;
        private final Point[] corners;

        Element(String text, Rect box) {
            this.text = text;
            this.box = box;
            corners = new Point[] {new Point(box.left, box.top), new Point(box.right, box.top),
                    new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        }

        public Rect getBoundingBox() { return box; }
        public Point[] getCornerPoints() { return corners; }
        public String getText() { return text; }
    }
}
