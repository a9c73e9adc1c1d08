/*
 * Maps integer mode codes to page indices and decides whether audio should be restored or a mode
 * activated.
 */
package com.milerel.hiku.app.ui.screens

object ControlModeEntryRules {
    /**
     * For example, 150, 237 and negative codes return null.
     */
    fun pageForMode(mode: Int): Int? = when {
        mode in 200..236 -> 1
        mode == 239 || mode in 0..99 -> 0
        else -> null
    }

    /**
     * A null mode gives false.
     */
    fun restoreAudio(mode: Int?, playlistActive: Boolean): Boolean =
        mode in 200..236 && !playlistActive

    fun activateMode(activation: Int, visible: Boolean): Boolean =
        activation > 0 && visible
}
