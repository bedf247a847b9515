package com.google.android.gms.ads;

import android.content.Context;

/**
 * Plain stand-in for the Mobile Ads SDK's InterstitialAd: loads and shows nothing.
 */
public class InterstitialAd {
    /**
     * Loads nothing in this stub, unlike the SDK, which fetches an ad.
     */
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
    }
}
