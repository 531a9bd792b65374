/*
 * Clears the view's keep-screen-on flag when the Compose effect that set it leaves composition.
 */
package com.lansavio.ui.screens

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDispose(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
