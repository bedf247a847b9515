package com.google.android.gms.ads;

/**
 * Plain stand-in for the Mobile Ads SDK's AdRequest (ads are not rebuilt): a request for no ad.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
