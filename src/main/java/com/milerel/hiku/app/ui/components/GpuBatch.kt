/*
 * Groups a material with an integer vertex buffer id and vertex count.
 */
package com.milerel.hiku.app.ui.components

internal data class GpuBatch(val material: ProductMaterial, val vertexBuffer: Int, val vertexCount: Int)
