package imageloader;

public interface ImageLoadListener {

    void onLoadComplete();

    void onLoadFailed();
}
