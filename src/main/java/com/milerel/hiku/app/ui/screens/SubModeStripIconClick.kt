/*
 * Handles a strip icon tap by storing the effect id and raising the tap counter, then calls
 * onSelect with the item's index.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.device.EffectMeta

private class SubModeStripIconClick(
    private val effect: EffectMeta,
    private val onSelect: (Int) -> Unit,
    private val idx: Int,
    private val lastIconModeIdState: MutableState<Int>,
    private val iconTapRevisionState: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        setLastIconModeId(lastIconModeIdState, effect.id)
        // Rises on every tap, so tapping the same icon again still changes state.
        setIconTapRevision(iconTapRevisionState, getIconTapRevision(iconTapRevisionState) + 1)
        onSelect(idx)
    }
}
