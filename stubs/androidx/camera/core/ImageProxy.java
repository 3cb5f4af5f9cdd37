// Stand-in for CameraX's ImageProxy (androidx.camera.core; the camera is a device). A frame is made from the
// image file that the Java system property "camera.image" names (PNG, JPEG, ...), or is a plain white
// 640x480 frame when none is named. getImage() gives it as an android.media.Image in YUV_420_888 (the luma of
// the picture, neutral chroma), upright (rotation 0).
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ImageProxy {
    public interface ImageInfo {
        int getRotationDegrees();
    }

    private final Runnable onClose;
    private final int width, height;
    private final Image.Plane[] planes;

    ImageProxy(Runnable onClose) {
        this.onClose = onClose;
        BufferedImage picture = picture();
        width = picture.getWidth();
        height = picture.getHeight();
        int[] rgb = picture.getRGB(0, 0, width, height, null, 0, width);
        byte[] y = new byte[width * height];
        for (int i = 0; i < y.length; i++) {
            int p = rgb[i];
            y[i] = (byte) ((299 * (p >> 16 & 255) + 587 * (p >> 8 & 255) + 114 * (p & 255)) / 1000);
        }
        int cw = (width + 1) / 2;
        byte[] chroma = new byte[cw * ((height + 1) / 2)];
        Arrays.fill(chroma, (byte) 128);
        planes = new Image.Plane[] {plane(y, width), plane(chroma, cw), plane(chroma, cw)};
    }

    /** The picture the camera sees: the file "camera.image" names, else a white frame. */
    static BufferedImage picture() {
        String path = System.getProperty("camera.image");
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        if (path == null) {
            int[] white = new int[640 * 480];
            Arrays.fill(white, 0xFFFFFF);
            picture.setRGB(0, 0, 640, 480, white, 0, 640);
            return picture;
        }
        try {
            BufferedImage read = ImageIO.read(new File(path));
            if (read == null) throw new IOException("not an image: " + path);
            picture = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
            picture.createGraphics().drawImage(read, 0, 0, java.awt.Color.WHITE, null);
            return picture;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Image.Plane plane(byte[] bytes, int rowStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
    }

    public ImageInfo getImageInfo() { return () -> 0; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public Image getImage() {
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    public void close() {
        if (onClose != null) onClose.run();
    }
}
