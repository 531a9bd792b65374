package com.lansavio.ui

import android.os.SystemClock
import androidx.lifecycle.SavedStateHandle
import com.lansavio.ui.screens.NothingSaidNotice

/**
 * Takes the "nothing said" notice from this handle once, using the
 * elapsed-realtime clock and the given lock check.
 */
internal suspend fun SavedStateHandle.takeNothingSaidOnce(isLocked: () -> Boolean): Boolean =
    NothingSaidNotice.takeOnceSeen(this, SystemClock::elapsedRealtime, isLocked)
