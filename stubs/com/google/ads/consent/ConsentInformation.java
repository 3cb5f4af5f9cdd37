// Stand-in for the Google ads consent library's ConsentInformation. It answers the request at once: the
// status is UNKNOWN and the user is outside the EEA, so no consent form is needed.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    public static ConsentInformation getInstance(Context context) { return new ConsentInformation(); }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }
    public boolean isRequestLocationInEeaOrUnknown() { return false; }
}
