/*
 * Unregisters the unlock receiver when the Compose effect is disposed; the same receiver must
 * already be registered on this context, or Android throws.
 */
package com.lansavio.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class MainScreenUnregisterReceiver(private val context: Context, private val unlocked: UnlockedReceiver) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(unlocked)
    }
}
