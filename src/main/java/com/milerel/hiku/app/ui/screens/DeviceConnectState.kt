/*
 * Lists the three connection states a device screen can show.
 */
package com.milerel.hiku.app.ui.screens

enum class DeviceConnectState { Connecting, Connected, Failed }
