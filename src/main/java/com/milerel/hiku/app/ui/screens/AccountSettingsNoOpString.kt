/*
 * Shared do-nothing callback for account settings actions taking a string.
 */
package com.milerel.hiku.app.ui.screens

internal val AccountSettingsNoOpString: (String) -> Unit = {}
