package b.h.a.a.a;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.activities.GoogleAuthActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * After a sign-out, forgets the account of the source that asked for it, Drive or else Photos,
 * with its token, and closes the sign-in screen, whatever the outcome of the sign-out call.
 */
public class SignOutCompleteListener implements OnCompleteListener<Void> {

    private final GoogleAuthActivity activity;

    public SignOutCompleteListener(GoogleAuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // A null data URI becomes the text "null" and falls to the Photos branch.
        if (String.valueOf(GoogleAuthActivity.getDataUri(activity))
                .startsWith("content://" + activity.getPackageName() + ".providers.gdrive")) {
            // These keys must match those the token callbacks store.
            editor.remove("SELECTED_ACCOUNT").remove("GOOGLE_DIVE_AUTH_TOKEN");
        } else {
            editor.remove("GOOGLE_PHOTOS_SELECTED_ACCOUNT").remove("GOOGLE_AUTH_TOKEN");
        }
        editor.apply();
        activity.finish();
    }
}
