package com.milerel.hiku.app.ble

import kotlin.comparisons.compareValues

/** Orders pairs by descending span (`second - first`). */
class DescendingPairComparator<T> : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int {
        val ba = b.second - b.first
        val aa = a.second - a.first
        // Arguments are swapped so larger spans come first, e.g. (0,5) before (2,3).
        return compareValues(ba, aa)
    }
}
