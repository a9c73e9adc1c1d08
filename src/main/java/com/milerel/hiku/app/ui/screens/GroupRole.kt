/*
 * Names the two group roles, Master and Helper, as enum constants.
 */
package com.milerel.hiku.app.ui.screens

enum class GroupRole { Master, Helper }
