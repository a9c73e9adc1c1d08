/*
 * Wraps Google sign-in. init builds a client that requests an ID token and email. getSignInIntent
 * returns null until init has run. getIdTokenFromResult reads the token from the intent that comes
 * back.
 */
package com.milerel.hiku.app

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import java.util.Locale

object GoogleSignInHelper {

    const val CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
    const val RC_SIGN_IN = 9001

    /**
     * Shared across calls and replaced on each init, so the client built for the most recent
     * activity is the one used.
     */
    private var client: GoogleSignInClient? = null

    fun init(activity: Activity) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(CLIENT_ID)
            .requestEmail()
            .build()
        client = GoogleSignIn.getClient(activity, gso)
    }

    fun getSignInIntent(): Intent? = client?.signInIntent

    fun getIdTokenFromResult(data: Intent?): String? {
        return try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // Reading result throws if the sign-in task failed, and the catch below turns that, or
            // any other exception, into null.
            val account = task.result
            account?.idToken
        } catch (_: Exception) {
            null
        }
    }

    fun isGoogleAvailable(): Boolean {
        // Decided only from the default locale's country code, so a device whose region is set to
        // CN gets false.
        val country = Locale.getDefault().country
        return country != "CN"
    }
}
