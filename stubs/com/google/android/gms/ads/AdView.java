// Stand-in for Google Mobile Ads' banner AdView: an empty FrameLayout that never fills
// (loadAd reports onAdFailedToLoad(NO_FILL) on the main thread).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements AdRequest.AdListenerHolder {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // Unlike the SDK, no IllegalStateException for an unset ad size or ad unit ID.
        AdRequest.failLater(this);
    }

    @Override
    public AdListener listener() {
        return adListener;
    }
}
