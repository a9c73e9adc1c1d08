/*
 * Holds a device product's geometry batches and its horizontal extent from minX to maxX.
 */
package com.milerel.hiku.app.ui.components

internal data class DeviceProductGeometry(
    val batches: List<GeometryBatch>,
    val minX: Float,
    val maxX: Float,
)
