/*
 * Holds a color as a float array plus a roughness value.
 */
package com.milerel.hiku.app.ui.components

internal data class MaterialAppearance(val color: FloatArray, val roughness: Float)
