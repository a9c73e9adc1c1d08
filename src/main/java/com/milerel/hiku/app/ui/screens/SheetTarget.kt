/*
 * A sheet targets one of three fixed singletons or a card carrying a SharedMode.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.SharedMode

sealed class SheetTarget {
    object Popular : SheetTarget()
    object Creations : SheetTarget()
    object Favorites : SheetTarget()
    data class ModeCard(val mode: SharedMode) : SheetTarget()
}
