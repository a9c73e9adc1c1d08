/*
 * Orders SharedMode values by ascending modeIndex through compareValues.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.SharedMode

class ModeIndexComparator<T> : Comparator<SharedMode> {
    override fun compare(a: SharedMode, b: SharedMode): Int = compareValues(a.modeIndex, b.modeIndex)
}
