package com.milerel.hiku.app.ui.screens

/** Light bar animation types. */
private enum class LightBarAnim { SOLID, STROBE, BREATHE, DIFFUSE, TWO_FAST_ONE_SLOW, FAST_STROBE }
