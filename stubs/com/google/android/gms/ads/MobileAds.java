// Stand-in for Google Mobile Ads' MobileAds.initialize(Context, OnInitializationCompleteListener). Ads are a
// service that is not rebuilt: nothing is initialised and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {}
}
