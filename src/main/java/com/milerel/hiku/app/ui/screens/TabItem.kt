/*
 * Pairs a tab's label key with the resource id of its icon.
 */
package com.milerel.hiku.app.ui.screens

internal data class TabItem(val labelKey: String, val iconResId: Int)
