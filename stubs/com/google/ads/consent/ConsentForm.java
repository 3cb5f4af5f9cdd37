// Stand-in for the Google ads consent library's ConsentForm and its Builder. It shows no form: load and show
// do nothing.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
    public static class Builder {
        public Builder(Context context, URL privacyUrl) {}
        public Builder withListener(ConsentFormListener listener) { return this; }
        public Builder withPersonalizedAdsOption() { return this; }
        public Builder withNonPersonalizedAdsOption() { return this; }
        public ConsentForm build() { return new ConsentForm(); }
    }

    public boolean isShowing() { return false; }
    public void load() {}
    public void show() {}
}
