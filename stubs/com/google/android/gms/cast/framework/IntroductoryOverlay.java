package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

/**
 * Plain stand-in for the Cast framework's IntroductoryOverlay (the Cast SDK is not served): the
 * intro over the cast button is not drawn; removing it tells its dismiss listener.
 */
public class IntroductoryOverlay {
    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final OnOverlayDismissedListener listener;

    private IntroductoryOverlay(Builder builder) {
        listener = builder.listener;
    }

    /**
     * Draws nothing here; the Cast framework shows the overlay over its anchor.
     */
    public void show() {
    }

    public void remove() {
        if (listener != null) {
            listener.onOverlayDismissed();
        }
    }

    public static class Builder {
        private OnOverlayDismissedListener listener;

        public Builder(Activity activity, View anchor) {
        }

        public Builder(Activity activity, MenuItem anchor) {
        }

        public Builder setTitleText(String title) {
            return this;
        }

        public Builder setSingleTime() {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(this);
        }
    }
}
