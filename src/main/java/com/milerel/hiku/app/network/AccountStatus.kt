/*
 * Carries an account status plus optional deletion time, remaining days and deadline.
 */
package com.milerel.hiku.app.network

data class AccountStatus(
    val status: String,
    val deletedAt: String?,
    val daysRemaining: Int?,
    val deadlineTs: Long?
)
