// Stand-in for Google Mobile Ads' AdRequest (minified t2.e_2) and its Builder (a_2: b addNetworkExtrasBundle,
// c build). Ads are a service that is not rebuilt: the request carries nothing anywhere.
package t2;

import android.os.Bundle;

public class e_2 {
    public static class a_2 {
        public a_2 b(Class<?> adapter, Bundle extras) { return this; }
        public e_2 c() { return new e_2(); }
    }
}
