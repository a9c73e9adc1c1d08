/*
 * Shared do-nothing callback for account settings actions without arguments.
 */
package com.milerel.hiku.app.ui.screens

internal val AccountSettingsNoOp: () -> Unit = {}
