package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

/** Proof for the delete: an email code, or a re-authenticated sign-in method. */
internal data class VerifyBody(val code: String? = null, val method: String? = null)

internal class DeleteInit(val success: Boolean, val verifyMethods: List<String>?, val email: String?)

internal class AuthApiResponse<T>(val body: T)

/** The account-deletion calls of DeleteAccountScreen over ApiService. */
internal object DeleteAccountApi {
    /** The methods the account can prove itself with, from its profile. */
    suspend fun initDeleteAccount(): AuthApiResponse<DeleteInit> {
        val profile = ApiService.getProfile()
        return AuthApiResponse(DeleteInit(true, profile.authMethods?.toList(), profile.email))
    }

    suspend fun sendDeleteCode() = ApiService.sendDeleteCode()

    suspend fun confirmDeleteAccount(body: VerifyBody) =
        ApiService.deleteAccount(if (body.code != null) mapOf("code" to body.code) else mapOf("apple_id_token" to "reauth"))
}

internal val AppState.authApi: DeleteAccountApi get() = DeleteAccountApi
