/*
 * The display theme choice: follow the system setting, or always light or dark.
 */
package com.milerel.hiku.app

enum class AppearanceMode { SYSTEM, LIGHT, DARK }
