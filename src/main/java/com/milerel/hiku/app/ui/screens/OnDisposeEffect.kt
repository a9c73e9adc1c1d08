/*
 * A Compose disposable-effect result whose dispose call does nothing.
 */
package com.milerel.hiku.app.ui.screens

private class OnDisposeEffect : androidx.compose.runtime.DisposableEffectResult {
                override fun dispose() {
                }
            }
