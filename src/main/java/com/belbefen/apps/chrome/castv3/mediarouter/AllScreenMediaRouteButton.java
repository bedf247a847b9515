/*
 * A MediaRouteButton that cannot be disabled and that reports a failed dialog launch as a false
 * result instead of letting the exception escape.
 */
package com.belbefen.apps.chrome.castv3.mediarouter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.mediarouter.app.MediaRouteButton;

public class AllScreenMediaRouteButton extends MediaRouteButton {
    public AllScreenMediaRouteButton(Context context) {
        super(context);
    }

    public AllScreenMediaRouteButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AllScreenMediaRouteButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // The button always stays enabled, whatever state is requested.
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(true);
    }

    @Override
    public boolean showDialog() {
        // showDialog returns whether a chooser or controller dialog was shown, so any exception
        // thrown while opening one is mapped to false.
        try {
            return super.showDialog();
        } catch (Exception e) {
            return false;
        }
    }
}
