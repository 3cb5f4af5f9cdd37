// Stand-in for the Google ads consent library's ConsentFormListener, under both spellings the code uses
// (a = onConsentFormClosed, b = onConsentFormError, c = onConsentFormLoaded, d = onConsentFormOpened).
// No form is ever loaded, so none of these is called.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}
    public void onConsentFormError(String errorDescription) {}
    public void a(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}
    public void b(String errorDescription) {}
    public void c() {}
    public void d() {}
}
