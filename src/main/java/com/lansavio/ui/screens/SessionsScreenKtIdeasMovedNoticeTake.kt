package com.lansavio.ui.screens

import android.app.KeyguardManager
import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Takes the moved-ideas count once the keyguard is unlocked and stores it if there is one.
internal fun ideasMovedNoticeTake(
    keyguard: KeyguardManager?,
    context: Context,
    movedDelegate: MutableState<Int?>,
): suspend CoroutineScope.() -> Unit = {
    val moved = takeOnceUnlocked(
        { keyguard != null && keyguard.isKeyguardLocked },
        { IdeasNotice.takeMoved(context) },
    )
    if (moved != null) {
        // A null take leaves any earlier value in place. A null keyguard makes the lock check
        // false.
        movedDelegate.value = moved
    }
}
