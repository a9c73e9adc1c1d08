package com.milerel.hiku.app.ui.components

/**
 * Compact mesh accumulator that keeps the data in one primitive FloatArray behind a simple append API.
 */
internal class FloatArrayBuilder(initialCapacity: Int = 32_768) {
    private var values = FloatArray(initialCapacity)

    var size = 0
        private set

    fun add(vararg next: Float) {
        ensureCapacity(size + next.size)
        next.copyInto(values, size)
        size += next.size
    }

    /**
     * Returns a copy trimmed to size; later adds do not change it.
     */
    fun toArray(): FloatArray = values.copyOf(size)

    private fun ensureCapacity(required: Int) {
        if (required <= values.size) return
        // Grows to at least double, so appends are amortized: 32768 becomes 65536.
        values = values.copyOf(maxOf(required, values.size * 2))
    }
}
