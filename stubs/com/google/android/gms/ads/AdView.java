// Stand-in for Google Mobile Ads' AdView (play-services-ads), with loadAd, destroy, pause and resume. Ads
// are a service that is not rebuilt: it is an empty layout that loads and shows nothing. As an empty
// container it takes no room with wrap_content.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void destroy() {}
    public void loadAd(AdRequest request) {}
    public void pause() {}
    public void resume() {}
}
