package com.milerel.hiku.app.ui.screens

/** A dot drawn in the update header: position, radius and alpha. */
data class UpdateHeaderDot(val x: Double, val y: Double, val radius: Double, val alpha: Double)
