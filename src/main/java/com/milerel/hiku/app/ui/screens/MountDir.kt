/*
 * Immutable value holding a code, two degree angles, two text keys and a flag.
 */
package com.milerel.hiku.app.ui.screens

internal data class MountDir(
  val code: Int,
  val labelKey: String,
  val angleDeg: Double,
  val arrowRotDeg: Double,
  val descKey: String,
  val needPush: Boolean
)
