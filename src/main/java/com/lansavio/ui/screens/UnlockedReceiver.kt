package com.lansavio.ui.screens

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

/** Refreshes the keyguard state whenever the receiver fires. */
class UnlockedReceiver(private val context: Context, private val keyguardLocked: MutableState<Boolean>) : BroadcastReceiver() {
    /**
     * Reads through the captured context, not receiverContext, and ignores the intent, so any
     * delivered broadcast refreshes the state.
     */
    override fun onReceive(receiverContext: Context, intent: Intent) {
        keyguardLocked.value = isKeyguardLocked(context)
    }
}

/** Whether the phone shows its lock screen now. */
internal fun isKeyguardLocked(context: Context): Boolean =
    context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
