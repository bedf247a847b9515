package localapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for Play services' Google sign-in screen, which cannot run here (Play services is
 * not installed): the answer that screen hands back to the sign-in intent when the user picks an
 * account, for the first Google account that Android's account manager holds, or a sign-in
 * failure when it holds none. It grants no token; the token comes from the account manager.
 */
public final class GoogleSignInStandIn {

    private GoogleSignInStandIn() {
    }

    public static Intent answer(Context context) throws JSONException {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            return new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        // Read by the library's own reader of a stored account
        JSONObject account = new JSONObject().put("email", accounts[0].name)
                .put("obfuscatedIdentifier", accounts[0].name).put("grantedScopes", new JSONArray())
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        // Grants no scope here, unlike the real screen, which grants the scopes the request asks
        // for.
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()));
    }
}
