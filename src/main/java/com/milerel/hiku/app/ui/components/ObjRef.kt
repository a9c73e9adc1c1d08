/*
 * Bundles a required position index with nullable uvIndex and normalIndex.
 */
package com.milerel.hiku.app.ui.components

internal data class ObjRef(val positionIndex: Int, val uvIndex: Int?, val normalIndex: Int?)
