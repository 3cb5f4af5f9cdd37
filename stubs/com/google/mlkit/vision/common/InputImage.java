// Stand-in for ML Kit's InputImage (fromMediaImage; getWidth and getHeight are of the image as given). It
// keeps the luma (Y plane) of a YUV_420_888 frame, turned upright by the rotation given, which is what the
// text recognizer (TextRecognizer, which hands it on to Tesseract) reads.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    /** The upright grey pixels, one byte each, row by row, and their size. */
    public final byte[] grey;
    public final int width, height;
    private final int givenWidth, givenHeight;

    private InputImage(byte[] grey, int width, int height, int givenWidth, int givenHeight) {
        this.grey = grey;
        this.width = width;
        this.height = height;
        this.givenWidth = givenWidth;
        this.givenHeight = givenHeight;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer y = plane.getBuffer();
        int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
        int turns = (rotationDegrees / 90 % 4 + 4) % 4;
        int uw = turns % 2 == 0 ? w : h, uh = turns % 2 == 0 ? h : w;
        byte[] grey = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // clockwise turns: (col,row) goes to (h-1-row,col), (w-1-col,h-1-row) or (row,w-1-col)
                int x = turns == 0 ? col : turns == 1 ? h - 1 - row : turns == 2 ? w - 1 - col : row;
                int yy = turns == 0 ? row : turns == 1 ? col : turns == 2 ? h - 1 - row : w - 1 - col;
                grey[yy * uw + x] = y.get(y.position() + row * rowStride + col * pixelStride);
            }
        }
        return new InputImage(grey, uw, uh, w, h);
    }

    public int getHeight() { return givenHeight; }
    public int getWidth() { return givenWidth; }
}
