/*
 * Cleans up when the lifecycle stops or the effect leaves composition: the preference listener
 * comes off the same prefs it was registered on, and any job in the shared ref is cancelled.
 */
package com.lansavio.ui.screens

import android.content.SharedPreferences

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

class IdeasMovedNoticeStopOrDisposeEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val taking: Ref.ObjectRef<Job?>,
) : LifecycleStopOrDisposeEffectResult {

    override fun runStopOrDisposeEffect() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        // The ref is read at cleanup time, so a job stored after construction is still cancelled;
        // null means no job is running.
        val element = taking.element
        if (element != null) {
            element.cancel()
        }
    }
}
