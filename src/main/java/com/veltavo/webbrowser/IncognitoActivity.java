package com.veltavo.webbrowser;

import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veltavo.webbrowser.browser.activity.BrowserActivity;

import i.Single;

/**
 * The browser in incognito: no history is recorded, no cookies are kept, and its web storage goes
 * when it closes.
 */
public class IncognitoActivity extends BrowserActivity {
    @Override
    public boolean isIncognito() {
        return true;
    }

    @Override
    public void updateHistory(@Nullable String title, @NonNull String url) {
        // incognito pages are not recorded
    }

    @Override
    public void closeActivity() {
        closeBrowser();
    }

    @NonNull
    @Override
    public Single<Void> updateCookiePreference() {
        // Turns cookies off on the CookieManager, which all of the app's WebViews share; the value
        // carries nothing.
        return new Single<>(() -> {
            CookieManager.getInstance().setAcceptCookie(false);
            return null;
        });
    }
}
