// Stand-in for the Google ads consent library's ConsentInformation, under both spellings the code uses
// (e = getInstance, m = requestConsentInfoUpdate, h = isRequestLocationInEeaOrUnknown). It answers the
// request at once: the status is UNKNOWN and the user is outside the EEA, so no consent form is needed.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    public static ConsentInformation getInstance(Context context) { return new ConsentInformation(); }
    public static ConsentInformation e(Context context) { return getInstance(context); }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }
    public void m(String[] publisherIds, ConsentInfoUpdateListener listener) { listener.b(ConsentStatus.UNKNOWN); }

    public boolean h() { return false; }
}
