package com.milerel.hiku.app.device

/** Sliders an effect does not use (EffectMeta.disabled). */
enum class DisabledControl { SPEED, LENGTH, DIRECTION }
