package com.milerel.hiku.app.ble

/** BB line with its timestamp */
data class BbLineEntry(
    val ts: Long,         // timestamp
    val msg: String,      // display text
    val deviceId: String = "",  // device this BB came from
)
