/*
 * Horizontal placement choices for the product view: centered, leading, trailing.
 */
package com.milerel.hiku.app.ui.components

enum class DeviceProductHorizontalAlignment {
    CENTER, LEADING, TRAILING
}
