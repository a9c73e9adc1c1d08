/*
 * Returns its hidden argument unchanged and makes no suspending call.
 */
package com.milerel.hiku.app.ui.screens

private suspend fun modeListSheetToggle(hidden: Boolean): Boolean = hidden
