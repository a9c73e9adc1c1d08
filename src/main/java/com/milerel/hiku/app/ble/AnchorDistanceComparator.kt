package com.milerel.hiku.app.ble

/**
 * Comparator that orders scan entries by absolute time-distance to a fixed anchor.
 * Entries without a usable timestamp are sorted as maximally far away.
 *
 * Behaviour:
 *   - anchorNanos <= 0 OR entry.timestampNanos <= 0 → that side falls back to Long.MAX_VALUE
 *   - else → abs(anchorNanos - entry.timestampNanos)
 *   - ascending: smallest distance wins
 */
internal class AnchorDistanceComparator(private val anchorNanos: Long) : Comparator<RecentScanDevice> {
    override fun compare(a: RecentScanDevice, b: RecentScanDevice): Int {
        // Both operands are positive here, so the subtraction cannot overflow: anchor 1_000, entry
        // 400 gives 600.
        val da = if (anchorNanos > 0 && a.timestampNanos > 0) kotlin.math.abs(anchorNanos - a.timestampNanos) else Long.MAX_VALUE
        val db = if (anchorNanos > 0 && b.timestampNanos > 0) kotlin.math.abs(anchorNanos - b.timestampNanos) else Long.MAX_VALUE
        // Entries that both fall back to Long.MAX_VALUE compare equal, so a wrapping tie-breaker
        // or the sort's stability decides their order.
        return da.compareTo(db)
    }
}
