package b.h.a.a.a;

import com.belbefen.apps.chrome.activities.GoogleAuthActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Receives the Photos token after sign-in and stores it with the account under the keys
 * GooglePhotosProvider reads, apart from the Drive ones.
 */
public class PhotosAuthTokenCallback extends DriveAuthTokenCallback {

    public PhotosAuthTokenCallback(GoogleAuthActivity activity, GoogleSignInAccount account) {
        // These keys must match the ones SignOutCompleteListener removes for Photos.
        super(activity, account, "GOOGLE_AUTH_TOKEN", "GOOGLE_PHOTOS_SELECTED_ACCOUNT");
    }
}
