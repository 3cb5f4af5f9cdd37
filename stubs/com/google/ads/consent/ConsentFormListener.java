// Stand-in for the Google ads consent library's ConsentFormListener. No form is ever loaded, so none of
// these is called.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}
    public void onConsentFormError(String errorDescription) {}
    public void onConsentFormLoaded() {}
    public void onConsentFormOpened() {}
}
