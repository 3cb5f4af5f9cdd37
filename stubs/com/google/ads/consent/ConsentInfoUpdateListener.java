// Stand-in for the Google ads consent library's ConsentInfoUpdateListener.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    default void onConsentInfoUpdated(ConsentStatus consentStatus) {}
    default void onFailedToUpdateConsentInfo(String errorDescription) {}
}
