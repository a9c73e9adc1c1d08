/*
 * Stages of the account deletion flow that these screen helpers move through.
 */
package com.milerel.hiku.app.ui.screens

enum class DeleteStep { INFO, VERIFY_METHOD, EMAIL_CODE, THIRD_PARTY, DONE }
