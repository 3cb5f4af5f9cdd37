// Stand-in for the Google ads consent library's ConsentForm and its Builder, under both spellings the code
// uses (Builder: h = withListener, j = withPersonalizedAdsOption, i = withNonPersonalizedAdsOption,
// g = build; form: n = load, o = show, m = isShowing). It shows no form: load and show do nothing.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
    public static class Builder {
        public Builder(Context context, URL privacyUrl) {}
        public Builder withListener(ConsentFormListener listener) { return this; }
        public Builder h(ConsentFormListener listener) { return withListener(listener); }
        public Builder i() { return this; }
        public Builder j() { return this; }
        public ConsentForm g() { return new ConsentForm(); }
    }

    public boolean m() { return false; }
    public void n() {}
    public void o() {}
}
