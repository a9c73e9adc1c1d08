/*
 * Pairs an auth token string with its UserProfile.
 */
package com.milerel.hiku.app.network

data class AuthData(val token: String, val user: UserProfile)
