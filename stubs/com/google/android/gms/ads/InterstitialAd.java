// Stand-in for Google Mobile Ads' InterstitialAd: never loads (onAdFailedToLoad(NO_FILL)),
// so isLoaded() stays false and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd implements AdRequest.AdListenerHolder {
    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // Unlike the SDK, no IllegalStateException when the ad unit ID is unset.
        AdRequest.failLater(this);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("InterstitialAd", "not loaded: " + adUnitId);
    }

    @Override
    public AdListener listener() {
        return adListener;
    }
}
