/*
 * Manages one banner per screen. resume creates, adds and loads the banner the first time, then
 * resumes it. pause pauses it, and destroy removes it so the next resume starts over.
 */
package com.belbefen.apps.chrome.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The screens' banner manager: while resumed, a banner for the ad unit sits in the container;
 * destroy takes it out again.
 */
public class AdManager {
    public static final String DEFAULT_AD_UNIT = "banner";

    private final Activity activity;
    private final ViewGroup container;
    private final String adUnit;
    private final boolean bannerEnabled;
    /**
     * Null until the first enabled resume, and null again after destroy.
     */
    private AdView banner;

    private AdManager(Builder builder) {
        activity = builder.activity;
        container = builder.container;
        adUnit = builder.adUnit;
        bannerEnabled = builder.bannerEnabled;
    }

    public void resume() {
        // With the banner disabled or no container, nothing is created, and pause and destroy stay
        // no-ops because banner remains null.
        if (!bannerEnabled || container == null) {
            return;
        }
        // Only the first resume after build or destroy creates and loads an ad; later resumes just
        // resume the existing banner.
        if (banner == null) {
            banner = new AdView(activity);
            banner.setAdUnitId(adUnit);
            container.addView(banner);
            banner.loadAd(new AdRequest.Builder().build());
        }
        banner.resume();
    }

    public void pause() {
        if (banner != null) {
            banner.pause();
        }
    }

    public void destroy() {
        if (banner != null) {
            banner.destroy();
            // container is non-null here, because a banner is only created when a container was
            // set.
            container.removeView(banner);
            banner = null;
        }
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup container;
        private String adUnit;
        private boolean bannerEnabled;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContainer(ViewGroup container) {
            this.container = container;
            return this;
        }

        public Builder setAdUnit(String adUnit) {
            this.adUnit = adUnit;
            return this;
        }

        /** Interstitials are not shown by this manager; only the banner is. */
        public Builder setInterstitialEnabled(boolean interstitialEnabled) {
            return this;
        }

        public Builder setBannerEnabled(boolean bannerEnabled) {
            this.bannerEnabled = bannerEnabled;
            return this;
        }

        /**
         * Values left unset stay null or false. Without setBannerEnabled(true) and setContainer,
         * resume does nothing.
         */
        public AdManager build() {
            return new AdManager(this);
        }
    }
}
