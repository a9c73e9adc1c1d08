/*
 * Defines the three stages of registration: email, verification and profile.
 */
package com.milerel.hiku.app.ui.screens

private enum class RegisterStep { EMAIL, VERIFICATION, PROFILE }
