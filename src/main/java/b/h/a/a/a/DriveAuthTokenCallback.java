package b.h.a.a.a;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.activities.GoogleAuthActivity;
import com.belbefen.apps.chrome.utils.Logger;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

/**
 * Receives the Drive token that the account manager grants after sign-in: stores it with the
 * account under the keys GdriveProvider reads, has the screen reload a second later and closes
 * the sign-in screen.
 */
public class DriveAuthTokenCallback implements AccountManagerCallback<Bundle> {

    private final GoogleAuthActivity activity;
    private final GoogleSignInAccount account;
    private final String tokenKey;
    private final String accountKey;

    public DriveAuthTokenCallback(GoogleAuthActivity activity, GoogleSignInAccount account) {
        // These keys must match the ones SignOutCompleteListener removes for Drive.
        this(activity, account, "GOOGLE_DIVE_AUTH_TOKEN", "SELECTED_ACCOUNT");
    }

    /**
     * Package-private so that PhotosAuthTokenCallback can store the same result under its own
     * keys.
     */
    DriveAuthTokenCallback(GoogleAuthActivity activity, GoogleSignInAccount account,
                           String tokenKey, String accountKey) {
        this.activity = activity;
        this.account = account;
        this.tokenKey = tokenKey;
        this.accountKey = accountKey;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            // A bundle without a token gives null, and putString with null removes that key.
            String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString(tokenKey, token).putString(accountKey, account.getEmail()).apply();
            // This runs on the main thread a second later, after finish has been called on the
            // screen.
            new Handler(Looper.getMainLooper()).postDelayed(() -> activity.getContentResolver()
                    .notifyChange(GoogleAuthActivity.getDataUri(activity), null), 1000);
            activity.finish();
        } catch (IOException e) {
            // The screen stays open with the message, so the user can back out
            Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // A cancel or an authenticator error is logged and closes the screen, unlike a network
            // error.
            Logger.logException(e);
            activity.finish();
        }
    }
}
