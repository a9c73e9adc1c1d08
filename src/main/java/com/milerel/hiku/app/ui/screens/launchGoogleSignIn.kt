/*
 * Starts Google sign-in only when the trigger flag is set, and consumes the flag first so each
 * request launches at most once. It builds options requesting an ID token and email. The client's
 * sign-in intent then goes to the caller's launcher, which receives the result.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

internal suspend fun launchGoogleSignIn(
    context: Context,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    triggerGoogleLogin: MutableState<Boolean>
) {
    if (!triggerGoogleLogin.value) return
    // The flag is cleared before the launch, so it stays false even if the launch throws.
    triggerGoogleLogin.value = false
    try {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().build()
        googleSignInLauncher.launch(GoogleSignIn.getClient(context, gso).signInIntent)
    } catch (e: Exception) {
        // Launch failures are ignored
    }
}
