/*
 * Signs the user into a Google account and fetches an OAuth token for Drive, or for the read-only
 * Photos library, depending on whether the DEFAULT_DATA URI contains the gdrive provider
 * authority. On a fresh start, onCreate asks for GET_ACCOUNTS where runtime permissions apply.
 * startSignIn then either opens the sign-in screen or signs out. A successful sign-in reaches
 * requestAuthToken, whose callback receives the account; failure, cancellation or a connection
 * error finishes the activity.
 */
package com.belbefen.apps.chrome.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import b.h.a.a.a.DriveAuthTokenCallback;
import b.h.a.a.a.PhotosAuthTokenCallback;
import b.h.a.a.a.SignOutCompleteListener;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collections;

public class GoogleAuthActivity extends AbstractBaseActivity
        implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Used as the permission request code and also as an activity result code that notifies
     * observers of dataUri before closing.
     */
    public static final int REQUEST_GET_ACCOUNTS = 100;
    public final int signInRequestCode = 9999;
    public GoogleApiClient apiClient;
    public Uri dataUri;

    public static Uri getDataUri(GoogleAuthActivity googleAuthActivity) {
        return googleAuthActivity.dataUri;
    }

    private void requestAccountsPermission() {
        // Below Android 6, or when the permission is already granted, sign-in starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.GET_ACCOUNTS }, REQUEST_GET_ACCOUNTS);
        } else {
            startSignIn();
        }
    }

    private void startSignIn() {
        // dataUri comes from setupExtras; without it there is nothing to authorise, so the
        // activity closes.
        if (dataUri == null) {
            finish();
            return;
        }
        GoogleSignInOptions gso;
        if (dataUri.toString()
                .contains("content://com.belbefen.apps.chrome.providers.gdrive")) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                    .build();
        } else {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/photoslibrary.readonly"))
                    .build();
        }
        // Built only once and auto-managed with this activity, so connection failures arrive in
        // onConnectionFailed.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        // REQUIRES_LOGIN defaults to true; false signs out with the same options instead of
        // showing the account picker.
        if (getIntent().getBooleanExtra("REQUIRES_LOGIN", true)) {
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), signInRequestCode);
        } else {
            GoogleSignIn.getClient(this, gso).signOut()
                    .addOnCompleteListener(new SignOutCompleteListener(this));
        }
    }

    @Override
    public void setupExtras() {
        dataUri = getIntent().getParcelableExtra("DEFAULT_DATA");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case signInRequestCode:
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    // A failed sign-in requests no token and closes the activity.
                    if (result != null && result.isSuccess()) {
                        requestAuthToken(result.getSignInAccount());
                    } else {
                        finish();
                    }
                    break;
                case REQUEST_GET_ACCOUNTS:
                    getContentResolver().notifyChange(dataUri, null);
                    finish();
                    break;
            }
        } else {
            finish();
        }
    }

    private void requestAuthToken(GoogleSignInAccount signInAccount) {
        GoogleAccountCredential selectedAccountCredential;
        // Uses the same URI test as startSignIn, so the token scope matches the scope requested at
        // sign-in.
        if (dataUri.toString()
                .contains("content://com.belbefen.apps.chrome.providers.gdrive")) {
            selectedAccountCredential = GoogleAccountCredential.usingOAuth2(this,
                    Collections.singleton("https://www.googleapis.com/auth/drive"));
            selectedAccountCredential.setSelectedAccountName(signInAccount.getEmail());
            // AccountManager needs the scope prefixed with oauth2:. Passing this activity lets it
            // show any consent screen, and the null handler delivers the callback on the main
            // thread.
            selectedAccountCredential.getGoogleAccountManager().getAccountManager().getAuthToken(
                    signInAccount.getAccount(),
                    "oauth2:https://www.googleapis.com/auth/drive",
                    null, this, new DriveAuthTokenCallback(this, signInAccount), null);
        } else {
            selectedAccountCredential = GoogleAccountCredential.usingOAuth2(this,
                    Collections.singleton("https://www.googleapis.com/auth/photoslibrary.readonly"));
            selectedAccountCredential.setSelectedAccountName(signInAccount.getEmail());
            selectedAccountCredential.getGoogleAccountManager().getAccountManager().getAuthToken(
                    signInAccount.getAccount(),
                    "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly",
                    null, this, new PhotosAuthTokenCallback(this, signInAccount), null);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            requestAccountsPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Signs in only when the first result is a granted GET_ACCOUNTS. A denial, or the empty
        // arrays of a cancelled request, closes the activity.
        if (permissions.length > 0 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && Manifest.permission.GET_ACCOUNTS.equals(permissions[0])) {
            startSignIn();
        } else {
            finish();
        }
    }

    @Override
    public void initContent() {

    }
}
