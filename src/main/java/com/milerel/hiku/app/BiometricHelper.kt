/*
 * Exposes the system biometric prompt as one suspend call. authenticate walks the context chain to
 * find the hosting FragmentActivity, checks that a weak biometric can be used, and then suspends
 * until the prompt's callback gives a result. Success resumes with true. Any error, including
 * cancel, resumes with false. A missing activity or an unusable biometric returns false without
 * showing the prompt.
 */
package com.milerel.hiku.app

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** The system biometric prompt; true once the user is recognised. */
object BiometricHelper {
    suspend fun authenticate(context: Context): Boolean {
        // Inside a sheet the context is the sheet window's wrapper around the activity.
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<FragmentActivity>().firstOrNull() ?: return false
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, ends
        // here with false.
        if (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) return false
        // Only the two callbacks below resume the call. A failed match goes to
        // onAuthenticationFailed, which is not overridden, so the prompt stays open for another
        // try.
        return suspendCancellableCoroutine { cont ->
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(context), object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { if (cont.isActive) cont.resume(true) }
                // Lockout, the negative button and user cancellation all arrive as errors. The
                // isActive check keeps an already resumed or cancelled continuation from being
                // resumed again.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { if (cont.isActive) cont.resume(false) }
            })
            // The allowed authenticators match the class checked before the prompt is built.
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder().setTitle(t("log_in")).setNegativeButtonText(t("cancel"))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).build()
            )
        }
    }
}
