/*
 * Builds ad views and places them on screen. Each create method sets a size and a unit id, taken
 * from resources or passed in, and starts loading with one shared request. It then hands the view
 * back hidden. The attach methods move an existing ad view into a given container; they first
 * detach it from any earlier parent, so one ad can be reused in another layout.
 */
package com.brisatix.weather.forecast.network.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.weatherwidget.meteowether.R;

public class AdHelper {

    /**
     * Built once and reused by every loadAd call below, so all loads send the same request with no
     * extra options.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();

    public static InterstitialAd createInterstitialAd(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitial_gift));
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    public static AdView createBannerAd(Context context, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(context.getResources().getString(R.string.banner_ads));
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        // The view is returned hidden, and nothing here makes it visible again, so showing it is
        // left to the caller.
        adView.setVisibility(View.GONE);
        return adView;
    }

    public static void attachAd(ViewGroup adLayout, AdView ad) {
        if (ad != null) {
            try {
                // Detaching clears every child of the old parent, not only this ad. The catch
                // below drops any error, so a failed attach is silent.
                if (ad.getParent() != null) {
                    ((ViewGroup) ad.getParent()).removeAllViews();
                }
                adLayout.setVisibility(View.VISIBLE);
                adLayout.removeAllViews();
                adLayout.addView(ad);
            } catch (Exception e) {
            }
        }
    }

    public static void attachNativeAd(ViewGroup adLayout, NativeExpressAdView ad) {
        if (ad != null) {
            try {
                if (ad.getParent() != null) {
                    ((ViewGroup) ad.getParent()).removeAllViews();
                }
                adLayout.setVisibility(View.VISIBLE);
                adLayout.removeAllViews();
                adLayout.addView(ad);
            } catch (Exception e) {
            }
        }
    }

    public static AdView createMediumBannerAd(Context context, AdListener listener) {
        return createMediumRectangleAd(context.getApplicationContext(), context.getString(R.string.medium_banner_exit_app), listener);
    }

    public static AdView createMediumRectangleAd(Context context, String adUnitID, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitID);
        adView.loadAd(adRequest);
        // Unlike createBannerAd, the listener is set after loading has started, and it is skipped
        // when null.
        if (listener != null) {
            adView.setAdListener(listener);
        }
        adView.setVisibility(View.GONE);
        return adView;
    }
}
