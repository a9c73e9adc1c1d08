package com.milerel.hiku.app.ble

/**
 * Comparator that wraps a primary comparator and breaks ties by stronger RSSI.
 */
internal class RssiTieBreakComparator(private val primary: Comparator<RecentScanDevice>) : Comparator<RecentScanDevice> {
    override fun compare(a: RecentScanDevice, b: RecentScanDevice): Int {
        val cmp = primary.compare(a, b)
        if (cmp != 0) return cmp
        // Arguments are swapped so the higher value sorts first: -40 dBm precedes -70 dBm.
        return b.rssi.compareTo(a.rssi)   // strongest signal wins
    }
}
