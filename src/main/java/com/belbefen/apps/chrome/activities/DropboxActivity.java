package com.belbefen.apps.chrome.activities;

import android.net.Uri;

import com.belbefen.apps.chrome.R;
import com.dropbox.core.android.Auth;

/**
 * Signs in to Dropbox through the Dropbox SDK. When the SDK comes back with a token, the source
 * that asked (DEFAULT_DATA) is told to reload, and DropboxProvider keeps the token as DROPBOX_TOKEN.
 */
public class DropboxActivity extends AbstractBaseActivity {

    public boolean authStarted;

    @Override
    public void onResume() {
        super.onResume();
        // The first resume starts the sign-in; the next resume is the return from the SDK's
        // screen.
        if (!authStarted) {
            authStarted = true;
            Auth.startOAuth2Authentication(this, getString(R.string.dropbox_app_key));
            return;
        }
        Uri dataUri = getIntent().getParcelableExtra("DEFAULT_DATA");
        // Without a token, for example after a cancelled sign-in, the screen just closes.
        if (Auth.getOAuth2Token() != null && dataUri != null) {
            getContentResolver().notifyChange(dataUri, null);
        }
        finish();
    }

    @Override
    public void initContent() {

    }
}
