package com.milerel.hiku.app.ui.screens

/** Light bar animation types (the second row: those BreakContentScreen.4.kt's light bar draws). */
internal enum class LightBarAnim { SOLID, STROBE, BREATHE, DIFFUSE, TWO_FAST_ONE_SLOW, FAST_STROBE,
    Crawl, Breathe, Fill, Spark }
