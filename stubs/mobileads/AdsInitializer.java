// Stand-in for Google Mobile Ads' MobileAds.initialize(Context, OnInitializationCompleteListener). Ads are a
// service that is not rebuilt: nothing is initialised and the listener is never called.
package mobileads;

import android.content.Context;

public class AdsInitializer {
    public interface Listener { void onInitializationComplete(Object status); }

    public static void initialize(Context context, Listener listener) {}
}
