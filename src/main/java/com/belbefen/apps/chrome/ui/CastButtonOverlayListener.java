package com.belbefen.apps.chrome.ui;

import com.belbefen.apps.chrome.activities.BaseActivity;
import com.google.android.gms.cast.framework.IntroductoryOverlay;

/**
 * Forgets the cast intro shown over the cast button once it is dismissed.
 */
public class CastButtonOverlayListener implements IntroductoryOverlay.OnOverlayDismissedListener {
    private final BaseActivity activity;

    public CastButtonOverlayListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOverlayDismissed() {
        // A dismissed overlay is not kept; the screen's intro slot goes back to null.
        BaseActivity.setIntroOverlay(activity, null);
    }
}
