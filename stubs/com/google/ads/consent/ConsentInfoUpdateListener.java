// Stand-in for the Google ads consent library's ConsentInfoUpdateListener, under both spellings the code
// uses (b = onConsentInfoUpdated, a = onFailedToUpdateConsentInfo).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    default void onConsentInfoUpdated(ConsentStatus consentStatus) {}
    default void onFailedToUpdateConsentInfo(String errorDescription) {}
    default void b(ConsentStatus consentStatus) {}
    default void a(String errorDescription) {}
}
