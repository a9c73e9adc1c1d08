/*
 * Exceptions thrown by request, so callers can branch on network, decoding, server or unauthorized
 * failures.
 */
package com.milerel.hiku.app.network

sealed class ApiError(message: String) : Exception(message) {
    class NetworkError(cause: Exception) : ApiError(cause.message ?: "Network error")
    class DecodingError(cause: Exception) : ApiError(cause.message ?: "Decode error")
    class ServerError(val msg: String) : ApiError(msg)
    object Unauthorized : ApiError("Unauthorized")
}
