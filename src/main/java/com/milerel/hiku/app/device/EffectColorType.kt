/*
 * Lists the effect color types and how many palette colors each one keeps.
 */
package com.milerel.hiku.app.device

enum class EffectColorType(val colorCount: Int) {
    SINGLE(1), DUAL(2), TRIPLE(3), PENTA(5), RAINBOW(7)
}
