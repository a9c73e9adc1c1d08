/*
 * Adapts a per-effect key function into a lookup by index over a fixed effect list.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.device.EffectMeta

private class SubModeStripKeyLookup(private val key: (EffectMeta) -> Any, private val items: List<EffectMeta>) :
    (Int) -> Any {
    override fun invoke(idx: Int): Any =
        key(items[idx])
}
