// Stand-in for Google Mobile Ads' AdRequest and its Builder. Ads are a service that is not rebuilt: the request
// carries nothing anywhere.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) { return this; }
        public AdRequest build() { return new AdRequest(); }
    }
}
