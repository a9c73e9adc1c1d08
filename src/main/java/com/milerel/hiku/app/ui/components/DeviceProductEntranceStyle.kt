/*
 * Two named styles for how a device product makes its entrance.
 */
package com.milerel.hiku.app.ui.components

enum class DeviceProductEntranceStyle {
    STANDARD,
    SHOWCASE,
}
