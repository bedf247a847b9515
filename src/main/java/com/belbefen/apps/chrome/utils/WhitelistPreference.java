/*
 * Preference whose row blinks every time it is bound while it is flagged whitelisted.
 */
package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class WhitelistPreference extends Preference {


    public boolean whitelisted;


    public WhitelistPreference(Context context) {
        super(context);
    }

    public WhitelistPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WhitelistPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WhitelistPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only stores the flag; the blink starts at the row's next bind.
     */
    public void setWhitelisted(boolean whitelisted) {
        this.whitelisted = whitelisted;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if(whitelisted) {
            blinkView(holder.itemView);
        }
    }

    private void blinkView(View view){
        // Six 500 ms passes, the first plus five reversed repeats, alternating fade-out and
        // fade-in: three seconds in all, ending on a fade-in to full opacity.
        AlphaAnimation anim = new AlphaAnimation(1.0f,0f);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(5);
        anim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(anim);
    }
}
