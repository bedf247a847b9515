package com.veltavo.activities

import android.Manifest
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.veltavo.R
import com.veltavo.kbrowser.ThemableBrowserActivity
import databinding.ActivityLayoutBinding
import logging.ErrorLogger
import prefs.PrefsStore
import text.StringUtils
import java.io.IOException

class GoogleAuthActivity : ThemableBrowserActivity(),
    GoogleApiClient.OnConnectionFailedListener {

    companion object {
        /**
         * Used both as the permission request code and for the recovery intent; the two come back
         * through different callbacks, so they do not collide.
         */
        const val AUTH_REQUEST_CODE = 100

        private fun handleDriveAuthFuture(
            account: GoogleSignInAccount,
            activity: GoogleAuthActivity,
            future: AccountManagerFuture<Bundle>
        ) {
            try {
                // Reading future.result blocks until the token request completes, and it throws if
                // the request failed or was cancelled; the catch blocks below sort those failures.
                val token = future.result.getString(AccountManager.KEY_AUTHTOKEN)
                PrefsStore.putString("GOOGLE_DIVE_AUTH_TOKEN", token)
                PrefsStore.putString("SELECTED_ACCOUNT", account.email)
                // The change notification runs about one second later, after finish() has already
                // been called, so it relies on this activity object still holding dataUri.
                Handler(Looper.getMainLooper()).postDelayed({ notifyDriveChanged(activity) }, 1000)
                activity.finish()
            } catch (userAuthEx: UserRecoverableAuthIOException) {
                // The recovery screen's result returns to onActivityResult under
                // AUTH_REQUEST_CODE.
                activity.startActivityForResult(userAuthEx.intent, AUTH_REQUEST_CODE)
            } catch (e: IOException) {
                // On an IOException the activity shows a toast and stays open; it does not finish.
                Toast.makeText(activity, activity.getText(R.string.connection_error), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                activity.finish()
            }
        }

        private fun notifyDriveChanged(activity: GoogleAuthActivity) {
            activity.contentResolver.notifyChange(activity.dataUri!!, null)
        }

        private fun handlePhotosAuthFuture(
            account: GoogleSignInAccount,
            activity: GoogleAuthActivity,
            future: AccountManagerFuture<Bundle>
        ) {
            try {
                val token = future.result.getString(AccountManager.KEY_AUTHTOKEN)
                PrefsStore.putString("GOOGLE_AUTH_TOKEN", token)
                PrefsStore.putString("GOOGLE_PHOTOS_SELECTED_ACCOUNT", account.email)
                Handler(Looper.getMainLooper()).postDelayed({ notifyPhotosChanged(activity) }, 1000)
                activity.finish()
            } catch (userAuthEx: UserRecoverableAuthIOException) {
                activity.startActivityForResult(userAuthEx.intent, AUTH_REQUEST_CODE)
            } catch (e: IOException) {
                Toast.makeText(activity, activity.getText(R.string.connection_error), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                activity.finish()
            }
        }

        private fun notifyPhotosChanged(activity: GoogleAuthActivity) {
            activity.contentResolver.notifyChange(activity.dataUri!!, null)
        }

        /**
         * The task result is not inspected, so the stored keys are cleared and the activity closes
         * whether or not sign-out succeeded.
         */
        private fun handleSignOutComplete(activity: GoogleAuthActivity, task: Task<Void>) {
            // The gdrive provider prefix decides which account key and token are cleared; any other
            // URI is treated as Photos.
            if (StringUtils.startsWith(
                    activity.dataUri.toString(),
                    "content://${activity.packageName}.providers.gdrive"
                )
            ) {
                PrefsStore.getPreferences().edit().remove("SELECTED_ACCOUNT").remove("GOOGLE_DIVE_AUTH_TOKEN").apply()
            } else {
                // Each key is removed in its own edit, so the two keys are applied as separate
                // commits.
                PrefsStore.getPreferences().edit().remove("GOOGLE_PHOTOS_SELECTED_ACCOUNT").apply()
                PrefsStore.getPreferences().edit().remove("GOOGLE_AUTH_TOKEN").apply()
            }
            activity.finish()
        }
    }

    private var dataUri: Uri? = null
    /**
     * Keeps the sign-in result apart from AUTH_REQUEST_CODE in onActivityResult.
     */
    private val signInRequestCode = 9999

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivityLayoutBinding.inflate(layoutInflater).root)

        // dataUri is read from the intent on every creation; sign-in starts only on the first.
        dataUri = intent.getParcelableExtra<Uri?>("DEFAULT_DATA")
        // After a recreation such as a rotation, savedInstanceState is non-null, so the flow is
        // not restarted; results still pending arrive at the new instance.
        if (savedInstanceState == null) {
            requestAccountsPermission()
        }
    }

    private fun requestAccountsPermission() {
        // Below API 23, permissions are granted at install time, so the flow goes straight to
        // sign-in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.GET_ACCOUNTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.GET_ACCOUNTS),
                AUTH_REQUEST_CODE
            )
        } else {
            startSignIn()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var permissionGranted = false

        // The request code is not checked, and only the first permission and result are examined.
        // An empty array, which happens when the request is interrupted, counts as denied and
        // closes the activity.
        if (permissions.isNotEmpty() && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            Manifest.permission.GET_ACCOUNTS == permissions[0]
        ) {
            permissionGranted = true
        }

        if (permissionGranted) {
            startSignIn()
        } else {
            finish()
        }
    }

    private fun fetchAuthToken(account: GoogleSignInAccount) {
        if (StringUtils.startsWith(
                dataUri.toString(),
                "content://${this@GoogleAuthActivity.packageName}.providers.gdrive"
            )
        ) {
            // The credential is used only to reach its AccountManager; the token itself comes from
            // the getAuthToken call below.
            GoogleAccountCredential.usingOAuth2(
                this@GoogleAuthActivity,
                listOf("https://www.googleapis.com/auth/drive")
            ).apply {
                setSelectedAccountName(account.email)
                // Because an activity is passed, AccountManager can show its own consent screen if
                // one is needed. The null handler means the callback runs on the main thread.
                googleAccountManager.accountManager.getAuthToken(
                    account.account,
                    "oauth2:https://www.googleapis.com/auth/drive",
                    null,
                    this@GoogleAuthActivity,
                    { future -> handleDriveAuthFuture(account, this@GoogleAuthActivity, future) },
                    null
                )
            }
        } else {
            GoogleAccountCredential.usingOAuth2(
                this@GoogleAuthActivity,
                listOf("https://www.googleapis.com/auth/photoslibrary.readonly")
            ).apply {
                setSelectedAccountName(account.email)
                googleAccountManager.accountManager.getAuthToken(
                    account.account,
                    "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly",
                    null,
                    this@GoogleAuthActivity,
                    { future -> handlePhotosAuthFuture(account, this@GoogleAuthActivity, future) },
                    null
                )
            }
        }
    }

    private fun startSignIn() {
        // A missing URI would leave no way to choose Drive or Photos, so the activity closes
        // before any sign-in client is built.
        val data = dataUri ?: run {
            finish()
            return
        }

        val googleSignInOptions = if (StringUtils.startsWith(
                data.toString(),
                "content://$packageName.providers.gdrive"
            )
        ) {
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope("https://www.googleapis.com/auth/drive"))
                .build()
        } else {
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope("https://www.googleapis.com/auth/photoslibrary.readonly"))
                .build()
        }

        val client = GoogleSignIn.getClient(this, googleSignInOptions)

        // When the extra is absent, the default is true, so login is the default path.
        if (intent.getBooleanExtra("REQUIRES_LOGIN", true)) {
            startActivityForResult(client.signInIntent, signInRequestCode)
        } else {
            // No login wanted: sign out and clear the stored account
            GoogleSignIn.getClient(this, googleSignInOptions).signOut()
                .addOnCompleteListener { task -> handleSignOutComplete(this, task) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == RESULT_OK) {
            if (requestCode == signInRequestCode) {

                // The task is read synchronously because the sign-in activity has already
                // finished.
                val getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(intent)
                // A failed account lookup closes the activity.
                if (getAccountTask.isSuccessful) {
                    // The !! is safe here because it is only reached after isSuccessful is true.
                    fetchAuthToken(getAccountTask.result!!)
                } else {
                    finish()
                }
            } else if (requestCode == AUTH_REQUEST_CODE) {
                // This result comes only from the recovery screen. The activity notifies observers
                // and closes without requesting or storing a token on this path.
                contentResolver.notifyChange(dataUri!!, null)
                finish()
            }
        } else {
            // Any result other than RESULT_OK closes the activity, whatever the request code. This
            // includes a cancelled sign-in or recovery.
            finish()
        }
    }

    /**
     * Any connection failure reported to this listener ends the flow without storing anything.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        finish()
    }
}
