package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Loads an image file (a file: URL) into an ImageView. The file is read on every load; nothing is
 * cached.
 */
public class ImageLoader {
    private String url;

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    /** Decoding keeps BitmapFactory's defaults: full size, ARGB_8888. */
    public ImageLoader useDefaults() {
        return this;
    }

    public ImageLoader setCachePolicy(CachePolicy memoryPolicy, CachePolicy storePolicy) {
        return this;
    }

    /**
     * A file that is missing or not an image leaves the view as it was and reports onLoadFailed.
     */
    public void into(ImageView view, ImageLoadListener listener) {
        Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(url).getPath());
        if (bitmap == null) {
            listener.onLoadFailed();
            return;
        }
        view.setImageBitmap(bitmap);
        listener.onLoadComplete();
    }
}
