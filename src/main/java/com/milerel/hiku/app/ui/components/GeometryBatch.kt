/*
 * Pairs one material with the flat vertex array drawn with it.
 */
package com.milerel.hiku.app.ui.components

internal data class GeometryBatch(
    val material: ProductMaterial,
    val vertices: FloatArray,
)
