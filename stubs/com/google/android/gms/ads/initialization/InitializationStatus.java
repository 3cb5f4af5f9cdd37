// Stand-in for Google Mobile Ads' InitializationStatus, what the initialisation listener is given.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
