package com.milerel.hiku.app.ui

/**
 * Orders one-shot popups against the What's New dialog.
 *
 * While the gate is held or blocked, scheduled popups wait in a queue and run
 * once What's New reports that it won't show or has been dismissed. Popups
 * scheduled while nothing holds or blocks fire at once.
 */
object PopupGate {
    private var holding = false
    private var blocked = false
    private val queued = mutableListOf<() -> Unit>()

    /**
     * Run [action] now, or queue it while the gate is held or blocked.
     */
    fun schedule(action: () -> Unit) {
        // Queued actions keep their scheduling order and later run first in, first out.
        if (holding || blocked) queued += action else action()
    }

    /** Hold scheduled popups until What's New reports whether it shows. */
    fun hold() {
        holding = true
    }

    /** What's New is about to show: popups wait until it is dismissed. */
    fun whatsNewWillShow() {
        blocked = true
    }

    /** What's New won't show: release the hold and run queued popups unless blocked. */
    fun whatsNewWontShow() {
        holding = false
        // While blocked, this leaves the queue intact, so popups still wait for dismissal if
        // will-show came first.
        releaseWhenClear()
    }

    /** What's New was dismissed: clear both flags and run queued popups. */
    fun whatsNewDidDismiss() {
        blocked = false
        // Clearing holding here too means a dismiss with no earlier won't-show report still ends
        // queuing.
        holding = false
        releaseWhenClear()
    }

    /**
     * Run queued actions only once nothing blocks. The queue is copied and
     * cleared first, so the actions may schedule further popups.
     */
    private fun releaseWhenClear() {
        if (blocked) return
        val toRun = queued.toList()
        queued.clear()
        toRun.forEach { it() }
    }
}
