/*
 * A no-argument callback that reports its fixed card index to onSelect.
 */
package com.milerel.hiku.app.ui.screens

private class MusicSubModeStripCardClick(
    private val onSelect: (Int) -> Unit,
    private val idx: Int,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(idx)
    }
}
