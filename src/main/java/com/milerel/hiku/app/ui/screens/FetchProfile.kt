/*
 * Returns the user profile by calling ApiService.getProfile.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.UserProfile

private suspend fun fetchProfile(): UserProfile {
    return ApiService.getProfile()
}
