/*
 * Holds a user's identity, avatar and role flags; flags and auth methods default to null.
 */
package com.milerel.hiku.app.network

data class UserProfile(
    val id: Int,
    val email: String?,
    val nickname: String?,
    val isAdmin: Boolean? = null,
    val isShipping: Boolean? = null,
    val isTest: Boolean? = null,
    val avatarUrl: String?,
    val authMethods: List<String>? = null
)
