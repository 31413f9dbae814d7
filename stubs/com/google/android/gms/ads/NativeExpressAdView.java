// Stand-in for Google Mobile Ads' NativeExpressAdView (a view type only; never filled).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The SDK class also has setAdSize, setAdUnitId and loadAd; this stub has none.
 */
public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
